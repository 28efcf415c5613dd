/*
 * Wraps Material 3 text and menu components into the small form controls that the stage screens
 * share, each tagged for UI tests. Values are not held here: the caller passes the current text
 * and gets changes through callbacks. The only exception is DropdownField, which keeps its own
 * open or closed state.
 */
package com.cyribex.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType

/**
 * Small controls shared by the stage screens.
 */
@Composable
internal fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text = text, style = MaterialTheme.typography.titleMedium, modifier = modifier)
}

/**
 * One-line text field; numeric fields get the number keyboard. tag is the test tag.
 */
@Composable
internal fun FormTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    numeric: Boolean = false,
) {
    // The field shows only the value the caller passes, so typed text is kept only if
    // onValueChange writes it back into state. The number keyboard is a hint and does not filter
    // input, so non-numeric text can still reach onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (numeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = modifier.testTag(tag),
    )
}

/**
 * Read-only field that opens a menu of options; optionText gives the text shown for an option and
 * for the selected value. The menu items carry the test tag "$tag:option".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun <T> DropdownField(
    selectedText: String,
    options: List<T>,
    optionText: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    tag: String,
    label: String? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
) {
    // The open state is remembered only across recompositions and is not saved, so the menu starts
    // closed whenever the composable re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // With an empty onValueChange and readOnly set, the text changes only through a menu
        // choice. The PrimaryNotEditable anchor lets a tap on the field open the menu.
        OutlinedTextField(
            value = selectedText,
            onValueChange = {},
            readOnly = true,
            singleLine = true,
            label = label?.let { { Text(it) } },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .testTag(tag),
        )
        // Dismissing closes the menu without calling onSelect.
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Every item gets the same test tag, so tests tell items apart by their text or
            // position.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(optionText(option)) },
                    onClick = {
                        expanded = false
                        onSelect(option)
                    },
                    modifier = Modifier.testTag("$tag:option"),
                )
            }
        }
    }
}
