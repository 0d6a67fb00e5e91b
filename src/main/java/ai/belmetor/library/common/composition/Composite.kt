package ai.belmetor.library.common.composition

/**
 * A node that may wrap a further node, walked by [any].
 */
interface Composite<T> {
    fun child(): T?
}
