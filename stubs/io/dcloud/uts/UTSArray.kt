// Stand-in for the UTS runtime's array type and its builders (_uA, utsArrayOf): a JavaScript-like
// array over ArrayList.
package io.dcloud.uts

open class UTSArray<T>() : ArrayList<T>() {
	val length: Int
		get() = size

	operator fun get(index: Number): T = super.get(index.toInt())

	fun push(vararg items: T): Int {
		addAll(items)
		return size
	}

	/** Removes and returns the first item, or null when empty. */
	fun shift(): T? = if (isEmpty()) null else removeAt(0)

	/** Negative bounds count from the end, as in JavaScript. */
	fun slice(start: Number = 0, end: Number? = null): UTSArray<T> {
		fun bound(value: Int) = if (value < 0) maxOf(0, size + value) else minOf(value, size)
		val from = bound(start.toInt())
		val to = bound(end?.toInt() ?: size)
		val result = UTSArray<T>()
		if (from < to) result.addAll(subList(from, to))
		return result
	}

	fun sort(compare: (a: T, b: T) -> Number): UTSArray<T> {
		sortWith { a, b -> compare(a, b).toDouble().let { if (it < 0) -1 else if (it > 0) 1 else 0 } }
		return this
	}
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = _uA(*items)
