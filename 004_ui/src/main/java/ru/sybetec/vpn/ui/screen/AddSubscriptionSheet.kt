/*
 * Shows a bottom sheet that collects a subscription or server link and hands the trimmed text to
 * onSubmit. The typed link lives in local remembered state: the optional paste button overwrites
 * it, and the submit button reads it. The caller owns the error and busy state through errorText
 * and busy, and reacts to closing through onDismiss. compactLayout switches the wording, field
 * height, line mode, icons and extra captions.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.SybetecButton
import ru.sybetec.vpn.design.component.SybetecOutlineButton
import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.theme.Sybetec

/**
 * "Добавить подписку" sheet — text area for the subscription URL, an optional
 * clipboard-paste button, and a submit button, shown in a `ModalBottomSheet`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddSubscriptionSheet(
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
    modifier: Modifier = Modifier,
    clipboardText: (() -> String?)? = null,
    errorText: String? = null,
    busy: Boolean = false,
    compactLayout: Boolean = false,
) {
    val c = Sybetec.colors
    // The link is kept only inside this sheet and starts empty each time it enters composition;
    // the caller sees it only when submit is pressed.
    var url by remember { mutableStateOf("") }
    // skipPartiallyExpanded = true makes the sheet open straight to full height rather than
    // stopping at a half-expanded state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        sheetState = sheetState,
        containerColor = c.surface,
        contentColor = c.fg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text("Добавить подписку", style = Sybetec.type.headline, color = c.fg)
            // The subtitle wording depends on compactLayout; both texts describe the same input.
            Text(
                if (compactLayout) {
                    "Подключите выбранного вами провайдера или собственный сервер."
                } else {
                    "Вставьте ссылку подписки от вашего провайдера или ссылку на собственный сервер."
                },
                style = Sybetec.type.bodySmall,
                color = c.fgDim,
            )
            // The teal caption above the field appears only in the compact layout.
            if (compactLayout) {
                Text("ССЫЛКА ПОДПИСКИ ИЛИ СЕРВЕРА", style = Sybetec.type.label, color = c.teal)
            }

            SelectionContainer {
                // In the compact layout the field is a single line at least 56.dp tall; otherwise
                // it wraps up to 4 lines and is at least 96.dp tall. The error styling and the red
                // supporting text appear only when errorText is non-null, so an empty string still
                // counts as an error.
                OutlinedTextField(
                    value = url,
                    onValueChange = { url = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = if (compactLayout) 56.dp else 96.dp),
                    placeholder = {
                        Text("https://… или tt://?…", style = Sybetec.type.mono, color = c.fgMuted)
                    },
                    textStyle = Sybetec.type.mono,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    singleLine = compactLayout,
                    maxLines = if (compactLayout) 1 else 4,
                    isError = errorText != null,
                    supportingText = errorText?.let { { Text(it, color = c.danger) } },
                    shape = Sybetec.shapes.input,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = c.ink2,
                        unfocusedContainerColor = c.ink2,
                        errorContainerColor = c.ink2,
                        focusedIndicatorColor = c.teal,
                        unfocusedIndicatorColor = c.hairline,
                    ),
                )
            }

            // Top alignment keeps both buttons level even if their heights differ.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (clipboardText != null) {
                    SybetecOutlineButton(
                        text = "Из буфера",
                        onClick = {
                            clipboardText()?.takeIf { it.isNotBlank() }?.let { url = it.trim() }
                        },
                        leadingIcon = if (compactLayout) SybetecIcons.clipboard else null,
                    )
                }
                SybetecButton(
                    text = if (busy) "Добавляем…" else "Добавить",
                    onClick = { onSubmit(url.trim()) },
                    enabled = !busy && url.isNotBlank(),
                    leadingIcon = if (compactLayout) SybetecIcons.plus else null,
                    modifier = Modifier.weight(1f),
                )
            }

            // This disclaimer line is shown only in the compact layout.
            if (compactLayout) {
                Text(
                    "SYBETEC APP не продаёт доступ и не предоставляет серверы.",
                    style = Sybetec.type.bodySmall,
                    color = c.fgMuted,
                )
            }
        }
    }
}
