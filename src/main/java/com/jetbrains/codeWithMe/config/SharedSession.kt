/*
 * Holds a serializable session record that links a from and a to artifact, with a kind, optional
 * display text and optional extra attributes.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Only id, name, kind, from and to have no defaults, so decoding fails if any is missing; every
 * other field may be left out.
 */
@Serializable
data class SharedSession (
  val id: String,

  val name: String,
  val kind: SessionKind,
  val title: String? = null,
  val subtitle: String? = null,

  val from: Artifact,
  val to: Artifact,

  val enabled: Boolean = false,

  val items: List<Artifact>? = null,

  val parent: Artifact? = null,
  val owner: Checksums? = null,
  val flags: Set<Feature>? = null,
  val active: Boolean? = null,
  val tag: String? = null,
  val metadata: Map<String, String>? = null,
  val comment: String? = null,
  val visible: Boolean? = null,

)
