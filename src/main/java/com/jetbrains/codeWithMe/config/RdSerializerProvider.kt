/*
 * Supplies RdSerializerObject as the kotlinx.serialization serializer for RdModel values.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

internal object RdSerializerProvider {
  fun getSerializer(): KSerializer<RdModel> = RdSerializerObject
}
