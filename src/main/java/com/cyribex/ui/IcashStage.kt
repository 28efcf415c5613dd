package com.cyribex.ui

import androidx.compose.runtime.Composable

@Composable
internal fun IcashStage(state: MainUiState, viewModel: MainViewModel) {
}
