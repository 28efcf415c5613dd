/*
 * Renders the iCash credential form from credentialsDraft and, once a session exists, the
 * connected summary and the store list. Every field edit goes straight to a view model update
 * method. Connect, Clear saved, refresh and store selection are view model calls too, so the
 * screen itself holds only the secret key visibility toggle. The selected store row is the one
 * whose id equals session.selectedStoreId.
 */
package com.cyribex.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.cyribex.R

/**
 * The iCash login form; once connected, the session summary and the store choice.
 */
@Composable
internal fun IcashStage(state: MainUiState, viewModel: MainViewModel) {
    val draft = state.credentialsDraft
    // rememberSaveable keeps the visibility choice across configuration changes, and the key
    // starts hidden.
    var secretVisible by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A null contentDescription marks the logo as decorative for accessibility services.
        Image(painter = painterResource(R.drawable.icash_logo), contentDescription = null)
        Text(stringResource(R.string.icash_login_hint))
        FormTextField(draft.apiKey, viewModel::updateApiKey, stringResource(R.string.label_api_key), tag = "api_key")
        // FormTextField has no visual transformation or trailing icon, so the masked secret key
        // field is built directly here.
        OutlinedTextField(
            value = draft.secretKey,
            onValueChange = viewModel::updateSecretKey,
            label = { Text(stringResource(R.string.label_secret_key)) },
            singleLine = true,
            visualTransformation = if (secretVisible) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                IconButton(onClick = { secretVisible = !secretVisible }, modifier = Modifier.testTag("secret_key_visibility")) {
                    // The icon is the same whether the key is shown or hidden, and it has no
                    // content description.
                    Icon(painter = painterResource(R.drawable.ic_visibility_24), contentDescription = null)
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("secret_key"),
        )
        // Warehouse and user ids only get the number keyboard, and the drafts are strings, so
        // typed text is passed on as it is.
        FormTextField(
            draft.warehouseId, viewModel::updateWarehouseId, stringResource(R.string.label_warehouse_id),
            tag = "warehouse_id", numeric = true,
        )
        FormTextField(draft.userId, viewModel::updateUserId, stringResource(R.string.label_user_id), tag = "user_id", numeric = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Connect is disabled while loading, so a second tap cannot start another connect
            // while one is in progress. Clear saved stays enabled at all times.
            Button(onClick = viewModel::connectIcash, enabled = !state.isLoading, modifier = Modifier.testTag("connect")) {
                Text(stringResource(R.string.button_connect))
            }
            OutlinedButton(onClick = viewModel::disconnectIcash, modifier = Modifier.testTag("clear_saved")) {
                Text(stringResource(R.string.button_clear_saved))
            }
        }
        state.session?.let { session ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // userId is converted to a string before formatting, while warehouseCode is passed
                // as it is.
                Text(
                    text = stringResource(R.string.connected_session_summary, session.warehouseCode, session.userId.toString()),
                    modifier = Modifier.weight(1f),
                )
                // Refresh is also disabled while loading.
                IconButton(onClick = viewModel::refreshStores, enabled = !state.isLoading, modifier = Modifier.testTag("refresh_stores")) {
                    Icon(imageVector = Icons.Filled.Refresh, contentDescription = null)
                }
            }
            // Each row is selectable as a whole with the radio button role. The RadioButton's
            // onClick is null, so a tap is handled by the row and reaches selectStore once.
            state.stores.forEach { store ->
                val selected = store.id == session.selectedStoreId
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(selected = selected, role = Role.RadioButton, onClick = { viewModel.selectStore(store.id) })
                        .testTag("store:${store.id}"),
                ) {
                    RadioButton(selected = selected, onClick = null)
                    Text(store.name)
                }
            }
        }
    }
}
