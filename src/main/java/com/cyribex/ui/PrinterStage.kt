package com.cyribex.ui

import androidx.compose.runtime.Composable

@Composable
internal fun PrinterStage(state: MainUiState, viewModel: MainViewModel) {
}
