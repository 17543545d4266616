/*
 * Holds connection settings as a data value that kotlinx.serialization can encode and decode.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Only host is required, and any optional field left out when constructing or decoding becomes
 * null.
 */
@Serializable
public data class ConnectionInfo(
  public  val host: String,
 public   val user: String? = null,
 public   val password: String? = null,
 public   val domain: String? = null,
  public  val path: String? = null,
 public   val token: String? = null,
    
    )
