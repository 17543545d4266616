/*
 * Holds one connection's configuration as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable
import java.net.URI

/**
 * Properties with defaults may be absent when decoding, while name, both URIs, features and
 * participants must be present; both URIs pass through UriSerializer.
 */
@Serializable
data class ConnectionSettings(
  val name: String,
  val token: String? = null,
  @Serializable(with = UriSerializer::class) val serverUri: URI,
  @Serializable(with = UriSerializer::class) val clientUri: URI,
  val settings: ClientSettings? = null,
  val features: Set<Feature>,
  val projectId: String? = null,
  val participants: List<Participant>,
  val port: Int? = null,
  val extras: Artifact? = null
)
