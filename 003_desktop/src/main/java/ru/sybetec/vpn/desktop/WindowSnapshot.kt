/*
 * Renders the app's Compose UI off-screen into PNG files, using fixed demo state and empty action
 * handlers. main chooses one of three jobs from its first argument: startup-settings variants,
 * store artwork, or, by default, three window sections plus four routing-screen viewports. Each
 * job builds an ImageComposeScene, wraps its content in SybetecTheme so that Sybetec.colors and
 * Sybetec.type resolve, renders one frame, encodes it as PNG and closes the scene in a finally
 * block. A scene's pixel size is its dp size times the first Density argument, and the optional
 * second argument scales only sp text.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Properties
import javax.imageio.ImageIO
import org.jetbrains.skia.EncodedImageFormat
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.core.model.NodeLabel
import ru.sybetec.vpn.design.icon.BrandMark
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecTheme
import ru.sybetec.vpn.ui.AppActions
import ru.sybetec.vpn.ui.SybetecApp
import ru.sybetec.vpn.ui.nav.Navigator
import ru.sybetec.vpn.ui.nav.Route
import ru.sybetec.vpn.ui.screen.AboutActions
import ru.sybetec.vpn.ui.screen.HomeActions
import ru.sybetec.vpn.ui.screen.LogsActions
import ru.sybetec.vpn.ui.screen.RoutingActions
import ru.sybetec.vpn.ui.screen.RoutingScreen
import ru.sybetec.vpn.ui.screen.ServersActions
import ru.sybetec.vpn.ui.screen.SettingsActions
import ru.sybetec.vpn.ui.screen.SettingsScreen
import ru.sybetec.vpn.ui.screen.SubscriptionsActions
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.HelperStateUi
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.ServerUi
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState
import ru.sybetec.vpn.ui.state.SubscriptionUi
import ru.sybetec.vpn.ui.state.SubscriptionsUiState
import ru.sybetec.vpn.ui.state.TunnelPhase

/**
 * Routing screen in its loaded Manual-mode state over the ink background, with empty routing
 * handlers and an empty back callback; Sybetec.colors needs a SybetecTheme around it, which
 * ThemedSnapshot provides.
 */
@Composable
private fun SnapshotContent() {
    Box(Modifier.fillMaxSize().background(Sybetec.colors.ink)) {
        // The addresses come from reserved example and documentation ranges. geoReady and editedByUser are
        // both true so the screen renders its loaded, edited state.
        val state = RoutingUiState(
            geoReady = true, mode = RoutingMode.Manual,
            directDomains = "domain:ru", directIps = "geoip:ru", proxyDomains = "full:example.org",
            proxyIps = "203.0.113.0/24", blockDomains = "full:blocked.example",
            ruleOrderLabel = "Блокировка → VPN → Напрямую",
            sourceLabel = "Правила выбранной подписки: Проверочный профиль",
            hasProviderRouting = true,
            editedByUser = true,
        )

        RoutingScreen(state, noop.routing, {})
    }
}

@Composable
private fun ThemedSnapshot() { SybetecTheme(darkTheme = true) { SnapshotContent() } }

/**
 * Brand mark filling whatever box its caller gives it, so the parent's size alone sets the mark's
 * size.
 */
@Composable
private fun BrandMarkImage() {
    Image(
        painter = rememberVectorPainter(BrandMark.vector(true, true)),
        contentDescription = "SYBETEC APP",
        modifier = Modifier.fillMaxSize(),
    )
}

/** The full-bleed brand mark at a fixed size, for store artwork. */
@Composable
private fun SybetecLogoMark(size: Dp) { Box(Modifier.size(size)) { BrandMarkImage() } }

/**
 * Header banner on the ink background: a three-line text column and a 280 dp brand mark.
 * SpaceBetween pushes the column to the left edge and the mark to the right, both inside the 64 dp
 * padding.
 */
@Composable
private fun HeaderRow() {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Sybetec.colors.ink)
            .padding(64.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("SYBETEC APP", color = Sybetec.colors.fg, style = Sybetec.type.headline.copy(fontSize = 64.sp))
            Spacer(Modifier.height(20.dp))
            Text(
                text = "Клиент для\nVPN-подписок",
                color = Sybetec.colors.teal,
                style = Sybetec.type.headline.copy(fontSize = 32.sp),
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = "Ваши подписки. Ваши правила.",
                color = Sybetec.colors.fgDim,
                style = Sybetec.type.body,
            )
        }
        Image(
            painter = rememberVectorPainter(BrandMark.vector(false)),
            contentDescription = "",
            modifier = Modifier.size(280.dp),
        )
    }
}

@Composable
private fun ThemedHeader() { SybetecTheme(darkTheme = true) { HeaderRow() } }

// Снимки окна приложения в PNG: по умолчанию — разделы окна и экран маршрутизации,
// с флагом --startup-settings — настройки запуска, с --google-play — графика для магазина.
fun main(args: Array<String>) {
    // Both flag modes read the output directory from args[1], so a flag must be followed by at
    // least one more argument; --google-play also needs a version file in args[2].
    if (args.firstOrNull() == "--startup-settings") {
        startupSettingsArtwork(File(args[1]))
        return
    }
    if (args.firstOrNull() == "--google-play") {
        playStoreArtwork(
            outDir = File(args[1]),
            versionFile = File(args[2]),
        )
        return
    }
    // With no arguments, the images go to build/window relative to the working directory; mkdirs
    // creates any missing parent folders.
    val outDir = File(args.firstOrNull() ?: "build/window").apply { mkdirs() }
    val sections = listOf("home" to Route.Home, "servers" to Route.Servers, "more" to Route.More)
    // index + 1 numbers the files in list order: 1-macos-home.png, 2-macos-servers.png,
    // 3-macos-more.png.
    sections.forEachIndexed { index, (name, route) ->
        val scene = ImageComposeScene(width = 1040, height = 1760, density = Density(2f)) {
            SybetecTheme(darkTheme = true) {
                Box(
                    modifier = Modifier.fillMaxSize().background(color = Sybetec.colors.ink),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Board(route = route)
                }
            }
        }
        val out = File(outDir, "${index + 1}-macos-$name.png")
        // The finally block closes the scene even when encoding or writing throws, so each loop
        // pass releases its scene before the next one is built.
        try {
            out.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        } finally {
            scene.close()
        }
        println("написано: ${out.absolutePath}")
    }
    // The loop destructures each RoutingViewport by position, so its components must come in the
    // order name, width, height, scale.
    for ((name, width, height, scale) in listOf(
        RoutingViewport("routing-phone", 375, 812, 1f),
        RoutingViewport("routing-large-text", 375, 812, 1.5f),
        RoutingViewport("routing-full", 375, 2200, 1f),
        RoutingViewport("routing-wide", 812, 375, 1f),
    )) {
        // Width and height are doubled to match density 2, so the UI still lays out at the listed
        // dp size; routing-phone becomes 750 × 1624 px at 375 × 812 dp. The scale becomes the font
        // scale, so routing-large-text keeps the phone layout and draws text 1.5 times larger.
        val scene = ImageComposeScene(width = width * 2, height = height * 2, density = Density(2f, scale)) {
            SybetecTheme(darkTheme = true) {
                Box(
                    modifier = Modifier.fillMaxSize().background(color = Sybetec.colors.ink),
                    contentAlignment = Alignment.TopStart,
                ) {
                    SybetecApp(
                        home = HomeUiState(phase = TunnelPhase.Connected, selectedServer = demo.first(), hasSubscriptions = true),
                        servers = ServersUiState(servers = demo, selectedId = demo.first().id),
                        subscriptions = SubscriptionsUiState(),
                        actions = noop,
                        navigator = Navigator(Route.More).apply { push(Route.Routing) },
                        routing = RoutingUiState(),
                        settings = SettingsUiState(appVersion = "1.1.3"),
                    )
                }
            }
        }
        try {
            val out = File(outDir, "$name.png")
            out.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        } finally {
            scene.close()
        }
    }
}

/**
 * Shared demo server list. node uses the raw label as the id, so labels must stay distinct to keep
 * ids unique, and the first entry is the one shown as selected.
 */
private val demo = listOf(
    node("🇳🇱 Нидерланды VIP🔥", "Reality"),
    node("🇪🇺 ЕВРОПА (АВТОБАЛАНС)", "Reality"),
    node("🇫🇮 ФИНЛЯНДИЯ", "Reality"),
    node("🇩🇪 ГЕРМАНИЯ", "Reality"),
    node("🇬🇧 🫖 ВЕЛИКОБРИТАНИЯ 👑", "XHTTP"),
    node("🇺🇸 США", null),
)

/**
 * NodeLabel.parse splits the raw label into a display name and a country code. The protocol is
 * always VLESS here, and a null transport is passed through unchanged.
 */
private fun node(raw: String, transport: String?): ServerUi {
    val parsed = NodeLabel.parse(raw)
    return ServerUi(
        id = raw,
        name = parsed.displayName,
        countryCode = parsed.countryCode,
        protocol = "VLESS",
        transport = transport,
    )
}

/**
 * Renders the whole app on one tab with a connected home state and fixed traffic figures.
 */
@Composable
private fun Board(route: Route) {
    val navigator = Navigator().apply {
        // Any route other than Home is cast to Route.Primary, so passing a non-primary route
        // throws ClassCastException; main passes only Home, Servers and More.
        if (route != Route.Home) selectTab(route as Route.Primary)
    }
    val home = demo.first()
    SybetecApp(
        home = HomeUiState(
            phase = TunnelPhase.Connected,
            selectedServer = home,
            hasSubscriptions = true,
            downloadRate = "3,4 МБ/с",
            uploadRate = "24,1 МБ/с",
            uptime = "00:42:18",
        ),
        servers = ServersUiState(servers = demo, selectedId = demo.first().id),
        subscriptions = SubscriptionsUiState(),
        actions = noop,
        navigator = navigator,
        settings = SettingsUiState(
            coreVersion = "sing-box 1.14.2 · TrustTunnel 1.1.11 · Xray 26.9.9",
            appVersion = "1.1.3",
            helper = HelperStateUi.Ready,
        ),
    )
}

// Пустые обработчики для снимков: рендер не реагирует на действия.
private val noop = AppActions(
    home = object : HomeActions {
        override fun onToggleConnection() {}

        override fun onOpenServers() {}

        override fun onAddSubscription() {}

        override fun onDismissAnnounce() {}
    },
    servers = object : ServersActions {
        override fun onSelect(id: String) {}
    },
    subscriptions = object : SubscriptionsActions {
        override fun onAdd() {}

        override fun onRefresh(id: String) {}

        override fun onOpen(id: String) {}

        override fun onDelete(id: String) {}
    },
    routing = object : RoutingActions {
        override fun onModeChange(mode: RoutingMode) {}

        override fun onDirectDomainsChange(value: String) {}

        override fun onDirectIpsChange(value: String) {}

        override fun onUpdateGeo() {}
    },
    settings = object : SettingsActions {
        override fun onThemeChange(dark: Boolean) {}

        override fun onAutoRefreshChange(hours: Int) {}

        override fun onResetHwid() {}

        override fun onUserAgentChange(value: String) {}
    },
    logs = object : LogsActions {
        override fun onCopy() {}

        override fun onClear() {}
    },
    about = object : AboutActions {
        override fun onOpenUrl(url: String) {}
    },
)

/**
 * Writes startup-<name>.png for four settings-screen variants into outDir. Each scene is width × 2
 * by 1760 px at density 2, which is width by 880 dp, so the large-text variant lays out in 375 dp
 * with text scaled 1.4 times.
 */
private fun startupSettingsArtwork(outDir: File) {
    outDir.mkdirs()
    val variants = listOf(
        StartupViewport("dark", dark = true, width = 520, scale = 1f),
        StartupViewport("light", dark = false, width = 520, scale = 1f),
        StartupViewport("large-text", dark = true, width = 375, scale = 1.4f),
        StartupViewport("approval", dark = true, width = 520, scale = 1f),
    )
    for (variant in variants) {
        // The approval state is keyed to the variant's name string, so renaming "approval" would
        // render that variant without the approval message.
        val requiresApproval = variant.name == "approval"
        val scene = ImageComposeScene(
            width = variant.width * 2,
            height = 1_760,
            density = Density(2f, variant.scale),
        ) {
            SybetecTheme(darkTheme = variant.dark) {
                Box(
                    modifier = Modifier.fillMaxSize().background(color = Sybetec.colors.ink),
                    contentAlignment = Alignment.TopStart,
                ) {
                    SettingsScreen(
                        state = SettingsUiState(
                            launchAtLogin = true,
                            startupNeedsApproval = requiresApproval,
                            startupMessage = if (requiresApproval) {
                                "Разрешите запуск SYBETEC APP в системных настройках входа."
                            } else {
                                // Only the approval variant gets a startup message; the other
                                // three pass null.
                                null
                            },
                            lastConnectedServerLabel = "Финляндия 1",
                            darkTheme = variant.dark,
                            appVersion = "1.1.19",
                        ),
                        actions = noop.settings,
                        onBack = {},
                    )
                }
            }
        }
        try {
            val output = File(outDir, "startup-${variant.name}.png")
            // Output is written straight as RGBA PNG, without the opaque conversion that
            // saveArtwork applies.
            output.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        } finally {
            scene.close()
        }
    }
}

/**
 * Produces store images: four app screens, a transparent 512 px icon, and a 1024 × 500 feature
 * banner, each saved through saveArtwork, which also closes its scene.
 */
private fun playStoreArtwork(outDir: File, versionFile: File) {
    outDir.mkdirs()
    // The version file is read as Java properties; it must hold a versionName key, or the !! in
    // the settings state throws once the scene composes.
    val properties = Properties().apply { versionFile.inputStream().use { load(it) } }
    val versionName = properties.getProperty("versionName")
    val servers = listOf(
        ServerUi("sample-nl", "Нидерланды", "NL", "VLESS", "Reality"),
        ServerUi("sample-fi", "Финляндия", "FI", "VLESS", "XHTTP"),
        ServerUi("sample-de", "Германия", "DE", "Hysteria2", null),
    )
    listOf(
        "01-home" to Route.Home,
        "02-servers" to Route.Servers,
        "03-routing" to Route.Routing,
        "04-subscriptions" to Route.Subscriptions,
    ).forEach { (name, route) ->
        val scene = ImageComposeScene(width = 1_080, height = 1_920, density = Density(3f)) {
            SybetecTheme(darkTheme = true) {
                // A primary route becomes the navigator's root; any other route is pushed on top
                // of the More tab so it opens as a sub-screen there.
                val navigator = Navigator(if (route is Route.Primary) route else Route.More).apply {
                    if (route !is Route.Primary) push(route)
                }
                SybetecApp(
                    home = HomeUiState(phase = TunnelPhase.Connected, selectedServer = servers.first(), hasSubscriptions = true),
                    servers = ServersUiState(servers = servers, selectedId = servers.first().id),
                    subscriptions = SubscriptionsUiState(
                        subscriptions = listOf(
                            SubscriptionUi("sample", "Пример подписки", "provider.example", 3, null, null, null, "Обновлена"),
                        ),
                    ),
                    actions = noop,
                    navigator = navigator,
                    routing = RoutingUiState(),
                    settings = SettingsUiState(
                        coreVersion = "sing-box-lx 1.14.3-lx.23 · TrustTunnel 1.1.11",
                        appVersion = versionName!!,
                        killSwitchAvailable = true,
                        helper = HelperStateUi.NotInstalled,
                    ),
                )
            }
        }
        saveArtwork(scene, File(outDir, "$name.png"))
    }
    // At density 1, 512 dp equals 512 px, so the mark fills the whole scene; preserveAlpha keeps
    // its transparent background.
    saveArtwork(ImageComposeScene(512, 512, Density(1f)) { SybetecLogoMark(size = 512.dp) }, File(outDir, "icon-512.png"), preserveAlpha = true)
    saveArtwork(
        // Sybetec.colors is only provided inside SybetecTheme.
        ImageComposeScene(1_024, 500, Density(1f)) { SybetecTheme(darkTheme = true) {
            Box(
                modifier = Modifier.size(width = 1_024.dp, height = 500.dp).background(Sybetec.colors.ink),
                contentAlignment = Alignment.CenterStart,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 52.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(28.dp),
                ) {
                    // A 142 dp mark beside the text column, spaced 28 dp from it, all inside 52 dp
                    // of horizontal padding.
                    SybetecLogoMark(size = 142.dp)
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("SYBETEC APP", color = Sybetec.colors.fgDim, fontWeight = FontWeight.Bold, fontSize = 48.sp)
                        Text("СВОБОДНЫЙ ИНТЕРНЕТ", color = Sybetec.colors.fgDim, fontWeight = FontWeight.Bold, fontSize = 22.sp, letterSpacing = 2.3.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                            // Each chip label gets its own rounded, padded box, and the chips sit
                            // 9 dp apart in one row.
                            listOf("VLESS", "Reality", "Hysteria2", "RU ⇄ обход").forEach { chip ->
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Sybetec.colors.ink3)
                                        .padding(horizontal = 9.dp, vertical = 6.dp),
                                ) { Text(chip, color = Sybetec.colors.fgDim, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
                            }
                        }
                    }
                }
            }
        } },
        File(outDir, "feature-1024x500.png"),
    )
}

/**
 * Takes ownership of the scene and closes it in finally, so a caller must not use the scene after
 * passing it here.
 */
private fun saveArtwork(scene: ImageComposeScene, output: File, preserveAlpha: Boolean = false) {
    try {
        val png = scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes
        if (preserveAlpha) {
            output.writeBytes(png)
        } else {
            // Без preserveAlpha изображение перерисовывается в непрозрачный RGB.
            val source = ImageIO.read(ByteArrayInputStream(png))
            // A new TYPE_INT_RGB image starts with every pixel black and has no alpha channel, so
            // drawing onto it blends the source's transparent pixels over black.
            val opaque = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
            val graphics = opaque.createGraphics()
            graphics.drawImage(source, 0, 0, null)
            graphics.dispose()
            // ImageIO.write returns false rather than throwing when no writer fits, and that
            // result is ignored here.
            ImageIO.write(opaque, "png", output)
        }
        println("Google Play artwork: ${output.absolutePath}")
    } finally {
        scene.close()
    }
}
