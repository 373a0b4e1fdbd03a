/*
 * Renders the update prompt as a Material 3 AlertDialog driven by one UpdateUi snapshot, with
 * every button wired to a callback on UpdateActions. The stage picks both the status line and the
 * single confirm action, while mandatory and stage together decide whether the dialog can be
 * closed. Beyond a remembered progress lambda the composable keeps no state, so the caller moves
 * it between stages by passing a new UpdateUi.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import ru.sybetec.vpn.design.component.SybetecButton
import ru.sybetec.vpn.design.component.SybetecOutlineButton
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.state.UpdateStage
import ru.sybetec.vpn.ui.state.UpdateUi

/**
 * Update dialog: a title, the changelog from [UpdateUi.notes], a stage-specific
 * status line, and a confirm button that depends on the current [UpdateStage].
 */
@Composable
fun UpdateSheet(update: UpdateUi, actions: UpdateActions) {
    val c = Sybetec.colors
    // The prompt can't be dismissed for a forced update or while downloading;
    // in that case the "Later" button is omitted below.
    val dismissible = !update.mandatory && update.stage != UpdateStage.Downloading
    // Closing by tapping outside is disabled in every case, and onDismissRequest checks
    // dismissible again, so a back press or stray dismiss request on a forced or downloading
    // prompt is ignored.
    AlertDialog(
        onDismissRequest = { if (dismissible) actions.onLater() },
        title = {
            Text(
                text = if (update.mandatory) "Нужно обновление"
                       else "Доступна версия ${update.versionName}",
                color = c.fg,
                style = Sybetec.type.title,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Mandatory updates also switch the title above, so this line adds the reason
                // rather than repeating the version offer.
                if (update.mandatory) {
                    Text(
                        "Версия ${update.versionName} обязательна: текущая больше не работает как нужно.",
                        color = c.fgDim,
                        style = Sybetec.type.bodySmall,
                    )
                }

                // An empty notes list hides the "What's new" header as well, so no heading is
                // shown with nothing under it.
                if (update.notes.isNotEmpty()) {
                    Text("Что нового", color = c.fg, style = Sybetec.type.label)
                    update.notes.forEach { note ->
                        Text("• $note", color = c.fgDim, style = Sybetec.type.bodySmall)
                    }
                }

                when (update.stage) {
                    UpdateStage.Downloading -> {
                        // The lambda form of the indicator reads progress when it draws; keying
                        // remember on update creates a new lambda for each new snapshot, so it
                        // never reads a stale update.
                        val progress = remember(update) { { update.progress } }
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                            color = c.teal,
                            trackColor = c.hairline,
                        )
                        // The percentage is truncated, not rounded: progress 0.456 shows 45, and
                        // 0.999 shows 99 until progress reaches 1.0.
                        Text(
                            "Загружается ${(update.progress * 100).toInt()}% из ${update.sizeLabel}",
                            color = c.fgMuted,
                            style = Sybetec.type.bodySmall,
                        )
                    }
                    // Only text is shown here; the matching confirm button below opens the install
                    // permission screen.
                    UpdateStage.Permission -> {
                        Text(
                            "Android просит разрешить этому приложению устанавливать обновления. Включите «Разрешить из этого источника» и вернитесь — установка продолжится.",
                            color = c.warn,
                            style = Sybetec.type.bodySmall,
                        )
                    }
                    // A null error message falls back to a generic failure text.
                    UpdateStage.Error -> {
                        Text(
                            update.error ?: "Не удалось обновить",
                            color = c.danger,
                            style = Sybetec.type.bodySmall,
                        )
                    }
                    else -> {
                        // Offer and Ready reach this branch and show only the download size.
                        Text("Размер ${update.sizeLabel}", color = c.fgMuted, style = Sybetec.type.bodySmall)
                    }
                }
            }
        },
        confirmButton = {
            when (update.stage) {
                // While downloading, cancel is the only way out, because dismissible is false for
                // this stage even for optional updates.
                UpdateStage.Downloading ->
                    SybetecOutlineButton(
                        text = "Отменить",
                        onClick = actions::onCancelDownload,
                    )
                UpdateStage.Permission ->
                    SybetecButton(
                        text = "Разрешить",
                        onClick = actions::onOpenInstallPermission,
                    )
                // Ready, Error and Offer all call onUpdate; at this level only the label differs
                // between them.
                UpdateStage.Ready ->
                    SybetecButton(
                        text = "Установить",
                        onClick = actions::onUpdate,
                    )
                UpdateStage.Error ->
                    SybetecButton(
                        text = "Повторить",
                        onClick = actions::onUpdate,
                    )
                UpdateStage.Offer ->
                    SybetecButton(
                        text = "Обновить",
                        onClick = actions::onUpdate,
                    )
            }
        },
        dismissButton = if (dismissible) {{
            // Uses the same dismissible condition as the back-press setting, so the button and
            // back press are always enabled together.
            SybetecOutlineButton(
                text = "Позже",
                onClick = actions::onLater,
            )
        }} else null,
        containerColor = c.surface,
        properties = DialogProperties(
            dismissOnBackPress = dismissible,
            dismissOnClickOutside = false,
        ),
    )
}
