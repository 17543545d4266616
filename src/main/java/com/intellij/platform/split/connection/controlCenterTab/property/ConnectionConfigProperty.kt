package com.intellij.platform.split.connection.controlCenterTab.property

/** A widget setting that can be put back to its default. */
interface ConnectionConfigProperty<T> {
  val isDefault: Boolean

  fun reset()
}
