/*
 * Builds an empty array with a reference array's runtime element type, and rejects a toIndex past
 * the size.
 */
package app.arrays

fun <T> newArrayLike(reference: Array<T>, size: Int) = java.lang.reflect.Array.newInstance(reference::class.java.getComponentType(), size) as Array<T>
fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}
