/*
 * Inline list helpers: filter copies matching elements, in order, into a new ArrayList and leaves
 * the input unchanged.
 */
package ai.cyrifen.sdk.core

public inline fun <T> filter(items: List<T>, predicate: (T) -> Boolean): List<T> {
  val result = ArrayList<T>()
  for (element in items) {
    if (predicate(element)) result.add(element)
  }
  return result
}
public inline fun <T> forEach(items: List<T>, action: (T) -> Unit): Unit {
  for (element in items) action(element)
}
