/*
 * Holds product metadata that kotlinx.serialization decodes into one immutable value: product
 * code, name, build, feature platforms, and optional participant plugins and client and JRE URLs.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable
import kotlin.DeprecationLevel

/**
 * Because plugins, clientUrl and jreUrl have null defaults, input without them still decodes. The
 * url and updateUrl fields remain required, but their ERROR-level deprecation makes any Kotlin
 * reference to them fail to compile.
 */
@Serializable
data class ProductInfo(
  val productCode: String,
  val name: String,
  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleClientUrl defines a unique ID for client")
  val url: String,
  val buildNumber: String?,
  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
  val updateUrl: String?,
  val platforms: Set<Feature>,
  val plugins: List<Participant>? = null,
  val clientUrl: String? = null,
  val jreUrl: String? = null,
)
