// Stand-in for the host IDE platform: a project handle.
package com.intellij.openapi.project

interface Project {
  val name: String
}
