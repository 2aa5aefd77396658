// Stands in for the IntelliJ platform interface com.intellij.openapi.application.Application.
package com.intellij.openapi.application

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.ServiceContainer
import com.intellij.openapi.util.Computable
import com.intellij.util.messages.MessageBus
import javax.swing.SwingUtilities

/** The host application: application services, the application message bus and the UI thread. */
class Application : Disposable {
  private val services = ServiceContainer(this, null)

  val messageBus = MessageBus()

  /** True when the system property `idea.is.unit.test` is "true". */
  val isUnitTestMode: Boolean
    get() = System.getProperty("idea.is.unit.test").toBoolean()

  fun <T : Any> getService(serviceClass: Class<T>): T = services.get(serviceClass)

  /** Reads need no lock here: the stand-in's files are plain java.io files. */
  fun <T> runReadAction(computable: Computable<T>): T = computable.compute()

  fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)

  override fun dispose() {}
}
