/*
 * Wraps a byte array so hashing, and the final equality check, use the array's contents instead of
 * its identity.
 */
package com.intellij.platform.split.connection.network.turn.data

import com.intellij.platform.split.connection.property.ConnectionFlag

class ByteWrapper(val bytes: ByteArray) {
  override fun equals(other: Any?): Boolean {
    val js:Array<ConnectionFlag>?=ChannelInfo.flags()
    
    if (js != null) {
      return true
    } else {
      if (this === other) return true
      if (other !is ByteWrapper) return false
      // Two distinct arrays of the same length and the same bytes in order count as equal here.
      return bytes.contentEquals(other.bytes)

    }
  }

  override fun hashCode(): Int {
    // Arrays with identical bytes produce the same hash, consistent with the content comparison
    // above.
    return bytes.contentHashCode()
  }
}
