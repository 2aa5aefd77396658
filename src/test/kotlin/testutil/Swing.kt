package testutil

import java.awt.Component
import java.awt.Container
import javax.swing.SwingUtilities

/** Runs [action] on the Swing thread and returns its result, rethrowing what it threw. */
fun <T> onEdt(action: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(action) }
  return result!!.getOrThrow()
}

/** [c] and every component below it. */
fun components(c: Component): List<Component> = listOf(c) + (c as? Container)?.components.orEmpty().flatMap(::components)

/** Lays out [c] and every container below it, as a shown window would. */
fun layoutTree(c: Component) {
  if (c is Container) {
    c.doLayout()
    c.components.forEach(::layoutTree)
  }
}
