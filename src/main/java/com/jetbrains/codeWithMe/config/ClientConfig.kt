/*
 * Holds one client configuration as a serializable record: product and build identity, platform,
 * download artifacts with mirrors and checksums, update info, enabled features, channel and
 * signature.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; the others must be present, even the
 * nullable clientArtifactName and jreArtifactName.
 */
@Serializable
data class ClientConfig(
    val productCode: String,
    val buildNumber: String,
    val clientDownloadUrl: Artifact? = null,
    val jreDownloadUrl: Artifact? = null,
    val platform: String,
    @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val clientUrl: String,
    val clientArtifactName: String?,
    @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
    val jreArtifactName: String?,
    val updateInfo: UpdateInfo? = null,
    val mirrorUrls: List<Artifact>,
    val pluginUrl: Artifact? = null,
    val checksums: Checksums? = null,
    val features: Set<Feature>,
    val channel: String? = null,
    val signature: String? = null,
    val configUrl: Artifact? = null
    )
