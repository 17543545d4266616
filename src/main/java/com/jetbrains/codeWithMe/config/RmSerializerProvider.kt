/*
 * Supplies RmSerializerObject as the kotlinx.serialization serializer for RmModel values.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

internal object RmSerializerProvider {
  fun getSerializer(): KSerializer<RmModel> = RmSerializerObject
}
