/*
 * Finds the repository's stubs/ folder by walking up from the working directory to the first
 * folder with a stubs/panel directory.
 */
package ru.sybetec.vpn.desktop

import java.nio.file.Files
import java.nio.file.Path

/** The repository's stubs/ folder with the host stand-ins; Maven runs the tests in the repository root. */
internal val stubs: Path by lazy {
    generateSequence(Path.of("").toAbsolutePath()) { it.parent }
        .map { it.resolve("stubs") }.firstOrNull { Files.isDirectory(it.resolve("panel")) }
        ?: error("stubs/ not found above ${Path.of("").toAbsolutePath()}")
}
