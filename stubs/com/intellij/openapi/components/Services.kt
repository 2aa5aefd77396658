// Stands in for the IntelliJ platform's com.intellij.openapi.components.service<T>() (application level).
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
