/*
 * Walks a chain of Composite nodes through child(), stopping at the first node the condition
 * accepts.
 */
package ai.belmetor.library.common.composition

internal fun Composite<*>.any(condition: (value: Any) -> Boolean): Boolean {
    var node: Any? = this
    while (node != null) {
        if (condition(node)) return true
        node = node.nextChild()
    }
    return false
}

internal fun Any.nextChild(): Any? = (this as? Composite<*>)?.child()

internal fun Any?.validate(condition: (Any) -> Boolean): Boolean {
    // A null receiver yields false without calling the condition.
    return this?.run(condition) == true
}
