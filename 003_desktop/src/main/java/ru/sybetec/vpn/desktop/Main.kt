/*
 * Desktop entry point that starts the tunnel client. On Windows it first makes sure only one copy
 * runs. It then builds the view model with its storage, HTTP client, tunnel controller and geo
 * store, and runs a Compose application with a tray icon and a main window. Windows re-launches,
 * macOS Dock clicks, opened links and system quit requests are all routed into the window-showing
 * path or the single quit path. These paths share four MutableState holders: quitting, window
 * visibility, the AWT window reference and the quit error. The quitting flag blocks showing the
 * window and disables tray items while the VPN is being stopped.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okio.FileSystem
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.subscription.DeviceIdentity
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.design.icon.BrandMark
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecTheme
import ru.sybetec.vpn.desktop.startup.DesktopStartup
import ru.sybetec.vpn.desktop.startup.MacLoginItems
import ru.sybetec.vpn.desktop.startup.WindowsLoginItems
import ru.sybetec.vpn.desktop.startup.WindowsSingleInstance
import ru.sybetec.vpn.desktop.storage.CatalogFileSettings
import ru.sybetec.vpn.desktop.update.DesktopUpdates
import ru.sybetec.vpn.desktop.update.WindowsUpdater
import ru.sybetec.vpn.ui.SybetecApp
import ru.sybetec.vpn.ui.SybetecViewModel
import ru.sybetec.vpn.ui.AppActions
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.state.TunnelPhase
import java.awt.Desktop
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Window as AwtWindow
import java.awt.desktop.AppReopenedListener
import java.io.File
import java.util.prefs.Preferences
import javax.swing.JOptionPane

/** Версия приложения: из Info.plist, затем из jpackage, иначе запасное значение. */
private val APP_VERSION: String by lazy {
    // Evaluated once, on first access. The bundle key wins, then the jpackage property, and only
    // when both are missing is "1.0.0" used.
    AppBundle.infoString("CFBundleShortVersionString")
        ?: System.getProperty("jpackage.app-version") ?: "1.0.0"
}

// Флаг «это Windows» - для платформенных ветвлений ниже.
internal val isWindows = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)

/**
 * Starts the process: sets the home directory for sandboxed runs, applies the Windows
 * single-instance rule, runs the Compose application and releases the instance lock on every way
 * out.
 */
fun main(args: Array<String>) {
    // Inside a sandbox container, user.home is replaced by HOME before anything reads it, so
    // appDataDirectory and every file path derived from it resolve under that HOME.
    if (System.getenv("APP_SANDBOX_CONTAINER_ID") != null) {
        System.getenv("HOME")?.let { System.setProperty("user.home", it) }
    }
    // На Windows работает одна копия: повторный запуск активирует уже открытое окно
    // (и передаёт ссылку) и завершается.
    val instance = if (isWindows) {
        try {
            // A null result means another copy was found and activated, so this process returns
            // without building any UI.
            WindowsSingleInstance.acquireOrActivate(File(appDataDirectory(), "instance").toPath(), args)
                ?: return
        } catch (e: Exception) {
            // If the running copy can't be reached, the user is told and this process exits
            // instead of starting a second copy.
            JOptionPane.showMessageDialog(
                null,
                "Не удалось открыть уже запущенное окно SYBETEC APP. " +
                    "Повторите попытку или завершите приложение через значок в трее.",
                "SYBETEC APP",
                JOptionPane.ERROR_MESSAGE,
            )
            return
        }
    } else null
    // The hook closes the instance lock if the JVM is stopped without passing through the finally
    // block below. Errors from a second close are swallowed.
    val shutdownInstance = Thread { runCatching { instance?.close() } }
    // The hook is registered only when a lock exists, so macOS never gets one.
    if (instance != null) Runtime.getRuntime().addShutdownHook(shutdownInstance)
    try {
        runApplication(args, instance)
    } finally {
        // Normal exit path: the lock is closed here and the hook is dropped. removeShutdownHook
        // throws IllegalStateException once the JVM is already shutting down, which runCatching
        // absorbs.
        instance?.close()
        if (instance != null) {
            runCatching { Runtime.getRuntime().removeShutdownHook(shutdownInstance) }
        }
    }
}

private fun runApplication(
    args: Array<String>,
    singleInstance: WindowsSingleInstance?,
) = application {
    // remember keeps a single view model, and with it a single HTTP client and tunnel controller,
    // across recompositions of the application scope.
    val model = remember { buildViewModel() }
    // Настройки автозапуска хранятся в отдельном узле Preferences.
    val startup = remember {
        DesktopStartup(
            settings = PreferencesSettings(Preferences.userRoot().node("ru/sybetec/vpn/startup")),
            loginItems = if (isWindows) {
                // Windows registers the installed launcher as the login item. Every other platform
                // uses the MacLoginItems object.
                WindowsLoginItems(WindowsLoginItems.installedLauncher())
            } else {
                MacLoginItems
            },
        )
    }
    // Collected as state so the settings screen below recomposes when startup data changes.
    val startupState by startup.state.collectAsState()
    val startupScope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // Автоподключение при запуске, затем обновление состояния автозапуска.
        launchStartup(startup, args, model)
    }
    // Ссылка импорта из аргументов запуска передаётся модели один раз.
    remember {
        // Runs only on first composition. Only the first argument recognised as an import link is
        // passed on, and with no such argument nothing happens.
        args.firstOrNull { WindowsSingleInstance.isImportLink(it) }?.let(model::consumeLink)
    }
    // Диагностика туннельных модулей macOS, печатается один раз при старте.
    remember {
        // Runs once, on macOS only. The two environment switches act only when set to exactly "1".
        if (!isWindows) {
            if (AppBundle.isAppStoreBuild) {
                println("режим App Store: туннель через расширение, модуль ${if (TunnelBridge.available) "загружен" else "недоступен"}")
            } else {
                println(
                    "служба: мост ${if (HelperBridge.available) "загружен" else "недоступен"}, " +
                        "приложение ${if (HelperBridge.runningInsideApp()) "опознано" else "не опознано"}, " +
                        "статус ${HelperBridge.status()}",
                )
                if (System.getenv("SYBETEC_DIAGNOSE_HELPER") == "1") HelperBridge.diagnose()
                if (System.getenv("SYBETEC_UNREGISTER_HELPER") == "1")
                    // Prints the value returned by unregister.
                    println("снимаю службу: ${HelperBridge.unregister()}")
            }
        }
    }

    val tunnel by model.home.collectAsState()
    // Window, quitting and error flags are held in MutableState objects rather than plain vars
    // because they are handed to action objects and top-level functions that must read and write
    // the same values the composition observes.
    val windowVisibleState = remember { mutableStateOf(true) }
    var windowVisible by windowVisibleState
    // Keyed on windowVisible, so the effect restarts and syncUiVisible runs on every visibility
    // change, including the initial true.
    LaunchedEffect(windowVisible) { syncUiVisible(model, windowVisibleState) }
    val quittingState = remember { mutableStateOf(false) }
    val quitting by quittingState
    val quitErrorState = remember { mutableStateOf<String?>(null) }
    var quitError by quitErrorState
    val shutdownScope = rememberCoroutineScope()
    // Initial window size is 520 by 880 dp.
    val winState = rememberWindowState(width = 520.dp, height = 880.dp)
    val windowReferenceState = remember { mutableStateOf<AwtWindow?>(null) }
    var windowReference by windowReferenceState
    // Показ окна и единый выход: showWindow и quitApplication ниже.
    val showWindow = remember { ShowWindowAction(winState, quittingState, windowVisibleState, windowReferenceState) }
    // Built once with this ApplicationScope, so every caller gets the same object: the tray item,
    // the retry button and the macOS quit handler.
    val quit = remember { QuitAction(singleInstance, shutdownScope, quittingState, windowVisibleState, model, this, quitErrorState) }

    // Повторный запуск на Windows активирует это окно и передаёт ссылку импорта.
    DisposableEffect(Unit) {
        // Activations arrive off the UI thread, so the work is posted to the AWT event queue. A
        // null link means a plain re-launch, which only raises the window. While quitting, the
        // whole activation is ignored.
        singleInstance?.onActivation { imported ->
            EventQueue.invokeLater {
                if (!quitting) {
                    imported?.let(model::consumeLink)
                    showWindow()
                }
            }
        }
        // The handler is cleared so activations after disposal do not reach this
        // composition.
        SingleInstanceDisposable(singleInstance)
    }

    // macOS: клик по значку в Dock и открытие ссылок приложения показывают окно.
    DisposableEffect(Unit) {
        // getDesktop throws on platforms without desktop support. The value then becomes null and
        // the macOS hooks below are skipped.
        val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
        val reopen = AppReopenedListener { showWindow() }
        // Registration is wrapped because addAppEventListener may throw where the event is
        // unsupported.
        if (!isWindows) runCatching {
            desktop?.addAppEventListener(reopen)
        }
        // The URI handler is installed only when the platform reports APP_OPEN_URI support. Each
        // URI is turned into a string link for the model before the window is raised.
        if (!isWindows && desktop != null && desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            desktop.setOpenURIHandler { event ->
                EventQueue.invokeLater {
                    model.consumeLink(event.uri.toString())
                    showWindow()
                }
            }
        }
        ReopenListenerDisposable(this, desktop, reopen)
    }

    // Системный выход macOS (⌘Q, меню Dock) отменяется и идёт через тот же quit(),
    // чтобы туннель был остановлен до завершения.
    DisposableEffect(Unit) {
        val desktop = runCatching { Desktop.getDesktop() }.getOrNull()
        if (!isWindows && desktop != null && desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // Cancelling the system quit keeps the JVM alive until quit() has stopped the tunnel
            // and exits on its own.
            desktop.setQuitHandler { _, response ->
                response.cancelQuit()
                EventQueue.invokeLater { quit() }
            }
        }
        QuitHandlerDisposable(desktop)
    }

    val trayState = rememberTrayState()
    val connected = tunnel.phase == TunnelPhase.Connected
    // Обновления привязаны к жизни приложения, а не к видимости окна; перезапуск идёт через quit().
    val updates = remember {
        // Created and started once for the application's lifetime. The quit object it receives is
        // built from the same state holders as quit, so a restart for an update also goes through
        // the quitting flag.
        DesktopUpdates(
            updater = WindowsUpdater(APP_VERSION, File(appDataDirectory(), "updates")),
            installedVersion = APP_VERSION,
            quit = UpdatesQuitAction(singleInstance, shutdownScope, quittingState, windowVisibleState, model, this, quitErrorState),
        ).also { it.start() }
    }

    // Chooses the tray icon. A Connected phase that still carries a status label is shown as
    // Connecting: phase Connected with a non-null label gives the Connecting icon, and only
    // Connected with a null label gives Connected.
    val trayStatus = when (tunnel.phase) {
        TunnelPhase.Connected -> if (tunnel.statusLabel != null)
            TunnelStatus.Connecting else TunnelStatus.Connected
        TunnelPhase.Connecting -> TunnelStatus.Connecting
        TunnelPhase.Failed -> TunnelStatus.Failed
        TunnelPhase.Disconnected -> TunnelStatus.Disconnected
    }

    // The tooltip prefers the status label, then the connected text. All three menu items are
    // disabled while quitting is true.
    Tray(
        icon = TrayPainter(trayStatus),
        state = trayState,
        tooltip = tunnel.statusLabel?.let { "SYBETEC APP \u2014 $it" }
            ?: if (connected) "SYBETEC APP \u2014 подключено" else "SYBETEC APP",
        onAction = showWindow,
        menu = {
            Item("Открыть", enabled = !quitting, onClick = ShowWindowFromMenuAction(winState, quittingState, windowVisibleState, windowReferenceState))
            Item(if (connected) "Отключить" else "Подключить",
                enabled = !quitting,
                onClick = { model.homeActions.onToggleConnection() })
            Separator()
            Item("Выйти", enabled = !quitting, onClick = quit)
        },
    )
    // Фирменный знак в заголовке окна - только на Windows.
    val windowIcon = if (isWindows) rememberVectorPainter(remember { BrandMark.vector(true) }) else null
    // Closing the window only hides it. The application keeps running in the tray, and the process
    // ends only through quit.
    Window(
        onCloseRequest = { windowVisible = false },
        state = winState,
        visible = windowVisible,
        title = "SYBETEC APP",
        icon = windowIcon,
    ) {
        // Stores the AWT window after each successful composition, so showWindow can deiconify and
        // raise the real frame.
        SideEffect { windowReference = window }
        // Активация окна обновляет состояние автозапуска.
        DisposableEffect(window) {
            // The listener is tied to this window instance. When the window changes or leaves
            // composition, the effect is disposed together with the listener.
            val listener = StartupWindowListener(startupScope, startup)
            window.addWindowListener(listener)
            WindowListenerDisposable(this@Window, listener)
        }
        // Если выход не подтвердил остановку VPN, показываем причину и даём повторить.
        quitError?.let { message ->
            AlertDialog(
                onDismissRequest = { quitError = null },
                confirmButton = {
                    TextButton(onClick = {
                        quitError = null
                        quit()
                    }) { Text("Повторить") }
                },
                title = { Text("SYBETEC APP") },
                text = { Text(message) },
            )
        }
        // The screen states are collected with lifecycle awareness.
        val homeState by model.home.collectAsStateWithLifecycle()
        val listState by model.servers.collectAsStateWithLifecycle()
        val subscriptionsState by model.subscriptions.collectAsStateWithLifecycle()
        val routingState by model.routing.collectAsStateWithLifecycle()
        val settingsState by model.settings.collectAsStateWithLifecycle()
        val logsState by model.logs.collectAsStateWithLifecycle()
        val updateState by updates.window.collectAsStateWithLifecycle()
        // Kept as a State object so DesktopSettingsActions can read the current check status
        // later, not a snapshot from this composition.
        val updateCheckState = updates.check.collectAsStateWithLifecycle()
        val updateCheck by updateCheckState
        // The theme follows the darkTheme setting from the model's settings state.
        SybetecTheme(settingsState.darkTheme) {
            // Тёмный фон на всё окно, содержимое не шире 560dp по центру.
            Box(
                Modifier.fillMaxSize().background(Sybetec.colors.ink),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Content is capped at 560 dp wide inside the full-size background.
                Box(Modifier.widthIn(max = 560.dp).fillMaxSize()) {
                    // Rebuilt on each recomposition of this block. Settings actions combine the
                    // model, startup and update objects, while the other groups come straight from
                    // the model.
                    val actions = AppActions(
                        home = model.homeActions,
                        servers = model.serverActions,
                        subscriptions = model.subscriptionActions,
                        routing = model.routingActions,
                        settings = DesktopSettingsActions(model, startupScope, startup, updates, updateCheckState),
                        logs = model.logsActions,
                        about = model.aboutActions,
                        apps = model.appsActions,
                        onSubmitSubscription = AddSubscriptionRef(model),
                        onImportSubscription = AddSubscriptionWithCallbackRef(model),
                        clipboardText = ReadClipboardRef(model),
                        onAcceptPrivacy = AcceptPrivacyRef(model),
                        update = updates,
                    )
                    // The model's settings are overlaid with startup and update-check data.
                    // Startup is offered on Windows or when os.name starts with "Mac".
                    val shell = settingsState.copy(
                        startupSupported = isWindows || System.getProperty("os.name").startsWith("Mac", ignoreCase = true),
                        launchAtLogin = startupState.launchAtLogin,
                        launchAtLoginAvailable = startupState.available,
                        autoConnectOnLaunch = startupState.autoConnect,
                        startupBusy = startupState.busy,
                        startupNeedsApproval = startupState.needsApproval,
                        startupMessage = startupState.message,
                        updatesSupported = updateCheck.supported,
                        checkingUpdates = updateCheck.checking,
                        updateStatus = updateCheck.status,
                    )
                    // Renders the shared UI from the collected states, the merged settings and the
                    // action set.
                    SybetecApp(
                        homeState,
                        listState,
                        subscriptionsState,
                        actions,
                        routing = routingState,
                        settings = shell,
                        logs = logsState,
                        supportUrl = model.supportUrl,
                        update = updateState,
                    )
                }
            }
        }
    }
}

/** Показывает главное окно: снимает скрытие, восстанавливает из сворота и выводит на передний план. */
internal fun showWindow(
    winState: WindowState,
    quittingState: MutableState<Boolean>,
    windowVisibleState: MutableState<Boolean>,
    windowReferenceState: MutableState<AwtWindow?>,
) {
    // The delegates are read inside the posted block, so the quitting flag is checked when the
    // event queue runs the task, not when showWindow is called.
    val quitting by quittingState
    var windowVisible by windowVisibleState
    val windowReference by windowReferenceState
    EventQueue.invokeLater {
        // Once quitting is set, every show request is dropped, so a shutdown in progress can't
        // bring the window back.
        if (quitting) return@invokeLater
        windowVisible = true
        winState.isMinimized = false
        windowReference?.let { window ->
            if (window is Frame) window.extendedState = window.extendedState and Frame.ICONIFIED.inv()
            window.isVisible = true
            // toFront and requestFocus run after isVisible, so the window is shown before it is
            // raised and focused.
            window.toFront()
            window.requestFocus()
        }
    }
}

/** Единый выход: скрывает окно, дожидается остановки VPN и только затем завершает приложение.
 *  При неудаче окно возвращается и показывается сообщение об ошибке. */
internal fun quitApplication(
    singleInstance: WindowsSingleInstance?,
    shutdownScope: CoroutineScope,
    quittingState: MutableState<Boolean>,
    windowVisibleState: MutableState<Boolean>,
    model: SybetecViewModel,
    application: ApplicationScope,
    quitErrorState: MutableState<String?>,
) {
    // All three flags go through the shared holders, so the tray, the window and the dialog react
    // to changes made here.
    var quitting by quittingState
    var windowVisible by windowVisibleState
    var quitError by quitErrorState
    // Re-entrancy guard: a second quit request while one is pending returns at once.
    if (quitting) return
    quitting = true
    // Windows re-launches are blocked during shutdown so they can't reopen the window.
    singleInstance?.setActivationsEnabled(false)
    windowVisible = false
    // The coroutine runs in the application-level scope passed in, not in the window's scope.
    shutdownScope.launch {
        // exitApplication is reached only if shutdownAndWait returns normally. Any exception is
        // treated as an unconfirmed stop.
        runCatching { model.shutdownAndWait() }
            .onSuccess { application.exitApplication() }
            .onFailure {
                // On failure every flag is rolled back and activations are re-enabled. The message
                // makes the window show the AlertDialog, whose retry button calls quit again.
                quitting = false
                singleInstance?.setActivationsEnabled(true)
                windowVisible = true
                quitError = "Не удалось подтвердить остановку VPN. Повторите отключение."
            }
    }
}

/** Каталог данных приложения: macOS `~/Library/Application Support/SYBETEC VPN` или Windows `%LOCALAPPDATA%/SYBETEC APP`. */
private fun appDataDirectory(): File {
    // On Windows, LOCALAPPDATA is used, falling back to the home directory when it isn't set.
    // macOS uses a different folder name under Application Support.
    val dir = if (isWindows) {
        File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "SYBETEC APP")
    } else {
        File(System.getProperty("user.home"), "Library/Application Support/SYBETEC VPN")
    }
    // The result of mkdirs is ignored, and the directory is returned even if it couldn't be
    // created. Each caller triggers this check again.
    dir.mkdirs()
    return dir
}

/**
 * Wires the view model's dependencies from one data directory. The same HTTP client serves both
 * the subscription fetcher and the geo store.
 */
private fun buildViewModel(): SybetecViewModel {
    val dir = appDataDirectory()
    // Settings live under their own Preferences node, separate from the startup node used above.
    val settings = PreferencesSettings(Preferences.userRoot().node("ru/sybetec/vpn"))
    // Каталог подписок - в файле storage/catalog.json.
    val store = SubscriptionStore(
        CatalogFileSettings(settings, File(dir, "storage/catalog.json").toPath()),
    )
    val client = HttpClient(Java) {
        // Connecting may take 10 s, a silent socket 30 s, and a whole request up to 120 s.
        install(HttpTimeout) { requestTimeoutMillis = 120_000; connectTimeoutMillis = 10_000; socketTimeoutMillis = 30_000 }
    }
    // The device identity sent with subscription requests takes its hwid from the store. A missing
    // os.version becomes an empty string.
    val fetcher = SubscriptionFetcher(
        client,
        DeviceIdentity(
            hwid = store.hwid(),
            os = if (isWindows) "Windows" else "macOS",
            osVersion = System.getProperty("os.version").orEmpty(),
            model = if (isWindows) "PC" else "Mac",
            appVersion = APP_VERSION,
        ),
    )
    // The order matters: Windows is checked first, then an App Store build, and only then the
    // helper-based macOS controller.
    val controller: TunnelController = if (isWindows) {
        WindowsTunnelController()
    } else if (AppBundle.isAppStoreBuild) {
        // Сборка App Store: туннель через системное расширение.
        AppStoreTunnelController()
    } else {
        // The controller gets the same geo directory that GeoAssetStore writes into.
        MacTunnelController(File(dir, "engine"), File(dir, "geo"))
    }
    val services = DesktopPlatform(appVersion = APP_VERSION)
    // geo/ - каталог записи для файлов геоданных.
    val geoAssets = GeoAssetStore(client = client, fileSystem = FileSystem.SYSTEM, directory = File(dir, "geo").absolutePath)
    return SybetecViewModel(
        store = store,
        fetcher = fetcher,
        tunnel = controller,
        platform = services,
        geo = geoAssets,
        clock = { System.currentTimeMillis() / 1000 },
    )
}
