// Stand-in for the host IDE platform's API-status annotations.
package org.jetbrains.annotations

object ApiStatus {
  @Retention(AnnotationRetention.BINARY)
  annotation class Internal
}
