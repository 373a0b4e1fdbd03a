package ru.sybetec.vpn.design.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

// Accessor functions for all resources.
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf<String, DrawableResource>() }

// Accessor functions for all resources.
public val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf<String, StringResource>() }

// Accessor functions for all resources.
public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf<String, StringArrayResource>() }

// Accessor functions for all resources.
public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf<String, PluralStringResource>() }

// Accessor functions for all resources.
public val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf<String, FontResource>() }
