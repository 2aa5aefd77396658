// Stands in for the IntelliJ platform class com.intellij.openapi.util.Disposer: a tree of disposables.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.Collections
import java.util.IdentityHashMap

/** Disposing a parent disposes its children first (latest registered first); each is disposed once. */
object Disposer {
  private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()
  private val parents = IdentityHashMap<Disposable, Disposable>()
  private val disposed: MutableSet<Disposable> = Collections.newSetFromMap(java.util.WeakHashMap())

  @JvmStatic
  fun register(parent: Disposable, child: Disposable) {
    synchronized(this) {
      parents.remove(child)?.let { children[it]?.remove(child) }
      children.getOrPut(parent) { mutableListOf() }.add(child)
      parents[child] = parent
    }
  }

  /** A new, empty disposable to parent others (a lambda would be one shared instance). */
  @JvmStatic
  fun newDisposable(): Disposable =
    object : Disposable {
      override fun dispose() {}
    }

  @JvmStatic
  fun isDisposed(disposable: Disposable): Boolean = synchronized(this) { disposable in disposed }

  @JvmStatic
  fun dispose(disposable: Disposable) {
    val kids =
      synchronized(this) {
        if (!disposed.add(disposable)) return
        parents.remove(disposable)?.let { children[it]?.remove(disposable) }
        children.remove(disposable).orEmpty().reversed()
      }
    kids.forEach { dispose(it) }
    disposable.dispose()
  }
}
