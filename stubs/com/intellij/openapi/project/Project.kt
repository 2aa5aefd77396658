// Stands in for the IntelliJ platform interface com.intellij.openapi.project.Project.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer

/** A project: project services (one instance each, made with this project or no argument) live and die with it. */
class Project(val name: String = "default") : Disposable {
  private val services = ServiceContainer(this, this)

  fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  override fun dispose() {}

  override fun toString() = "Project($name)"
}
