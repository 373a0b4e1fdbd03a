/*
 * Keeps the update screen state and the update-check status in step with a Windows updater. Calls
 * begin at start, which clears old files and polls hourly; checkNow stores an offer and may open
 * the window; the UpdateActions callbacks then download, install or dismiss that stored offer. All
 * coroutines run on the Swing dispatcher, so state flows are written from the UI thread, while
 * disk checks and installs switch to the IO dispatcher.
 */
package ru.sybetec.vpn.desktop.update

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.swing.Swing
import ru.sybetec.vpn.core.update.UpdateOffer
import ru.sybetec.vpn.ui.screen.UpdateActions
import ru.sybetec.vpn.ui.state.UpdateStage
import ru.sybetec.vpn.ui.state.UpdateUi

/**
 * Connects the generic Windows [WindowsUpdater] to the shared update screen state.
 */
class DesktopUpdates(
    private val updater: WindowsUpdater,
    private val installedVersion: String,
    private val quit: () -> Unit,
) : UpdateActions {
    /**
     * SupervisorJob keeps a failed child from cancelling the polling loop or other jobs in the
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    private val _window = MutableStateFlow<UpdateUi?>(null)
    val window: StateFlow<UpdateUi?> = _window.asStateFlow()
    private val _check = MutableStateFlow(UpdateCheckState(supported = updater.supported))
    val check: StateFlow<UpdateCheckState> = _check.asStateFlow()
    /**
     * Holds the last check result and is replaced on every check, including with null when the
     * check fails.
     */
    private var offer: UpdateOffer? = null
    private var download: Job? = null
    private var checking: Job? = null

    /** Starts cleanup and the hourly polling loop. */
    fun start() {
        // On an unsupported updater nothing is cleaned or polled, and checkNow also returns at
        // once.
        if (!updater.supported) return
        updater.cleanup()
        scope.launch {
            while (isActive) {
                if (updater.dueForCheck()) checkNow(manual = false)
                // Waits 3,600,000 ms; a due check only runs on these wake-ups, so a check can come
                // up to an hour after it falls due.
                delay(1 * 60 * 60 * 1_000L)
            }
        }
    }

    /** Checks immediately, respecting a user's earlier skip only for automatic requests. */
    fun checkNow(manual: Boolean) {
        // Only one check runs at a time, and no check starts while a download is active, so offer
        // is not replaced under it.
        if (!updater.supported || checking?.isActive == true || download?.isActive == true) return
        _check.value = _check.value.copy(checking = true, status = null)
        checking = scope.launch {
            val result = runCatching { updater.check() }
            val found = result.getOrNull()
            offer = found
            _check.value = _check.value.copy(
                checking = false,
                status = if (result.isFailure) {
                    // A failed automatic check clears the status instead of showing an error.
                    if (manual) "Не удалось проверить: ${result.exceptionOrNull()?.message}" else null
                } else if (found == null) {
                    "Установлена последняя версия $installedVersion"
                } else {
                    "Доступна версия ${found.versionName}"
                },
            )
            // Closes any open update window when no update is offered.
            if (found == null) {
                _window.value = null
                return@launch
            }
            // A skip set through onLater hides only automatic offers; a manual check shows the
            // window anyway.
            if (manual || !updater.skipped(found)) {
                updater.cleanup(found)
                _window.value = UpdateUi(
                    versionName = found.versionName,
                    notes = found.notes,
                    mandatory = found.mandatory,
                    sizeLabel = WindowsUpdater.formatSize(found.size),
                    stage = if (isDownloaded(found)) UpdateStage.Ready else UpdateStage.Offer,
                )
            }
        }
    }

    // Downloads the update while reporting progress, then installs it.
    private suspend fun downloadAndInstall(target: UpdateOffer) {
        // Every update uses ?.copy, so if the window was closed meanwhile it stays null and
        // progress is dropped.
        _window.value = _window.value?.copy(stage = UpdateStage.Downloading, progress = 0f, error = null)
        runCatching {
            updater.download(target) { progress ->
                _window.value = _window.value?.copy(progress = progress)
            }
        }.onSuccess {
            _window.value = _window.value?.copy(stage = UpdateStage.Ready, progress = 1f)
            install(target)
        }.onFailure { failure ->
            _window.value = if (failure is CancellationException) {
                _window.value?.copy(stage = UpdateStage.Offer, progress = 0f)
            } else {
                _window.value?.copy(stage = UpdateStage.Error, error = failure.message)
            }
        }
    }

    private suspend fun isDownloaded(target: UpdateOffer): Boolean = withContext(Dispatchers.IO) {
        updater.downloaded(target) != null
    }

    private suspend fun install(target: UpdateOffer) {
        runCatching {
            withContext(Dispatchers.IO) {
                updater.install(target)
            }
        }.onSuccess {
            // The app quits only after install returns without throwing; a failure shows the Error
            // stage.
            quit()
        }.onFailure { failure ->
            _window.value = _window.value?.copy(stage = UpdateStage.Error, error = failure.message)
        }
    }

    override fun onUpdate() {
        // Does nothing until a check has stored an offer, and ignores repeat presses while a
        // download runs.
        val target = offer ?: return
        if (download?.isActive == true) return
        download = scope.launch {
            if (isDownloaded(target)) install(target) else downloadAndInstall(target)
        }
    }

    override fun onLater() {
        // Marks the current offer as skipped so automatic checks stop showing it.
        offer?.let(updater::skip)
        _window.value = null
    }

    override fun onCancelDownload() {
        download?.cancel()
    }

    override fun onOpenInstallPermission() = Unit
}
