// Stand-in for the UTS runtime's JSON, Map, Math, console, parseFloat and the JavaScript-like
// operators on Number and String that the modules import. JSON text is read and written by
// fastjson2; parse<T> builds UTSArray and UTSObject classes through their constructors.
package io.dcloud.uts

import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.typeOf

object JSON {
	fun stringify(value: Any?): String? = com.alibaba.fastjson2.JSON.toJSONString(value)

	/** Null when the text is no JSON of that type. */
	inline fun <reified T> parse(text: String): T? =
		try {
			convert(com.alibaba.fastjson2.JSON.parse(text), typeOf<T>()) as T?
		} catch (e: Exception) {
			null
		}

	fun convert(value: Any?, type: KType): Any? {
		val kind = type.classifier as? KClass<*> ?: return value
		if (value == null) return null
		if (kind.isSubclassOf(UTSArray::class)) {
			val items = value as List<*>
			val itemType = type.arguments.firstOrNull()?.type
			return UTSArray<Any?>().apply { for (item in items) add(if (itemType == null) item else convert(item, itemType)) }
		}
		if (kind.isSubclassOf(UTSObject::class) && value is kotlin.collections.Map<*, *>) {
			val constructor = kind.primaryConstructor ?: return kind.java.getDeclaredConstructor().newInstance()
			val arguments = constructor.parameters
				.filter { value.containsKey(it.name) || !it.isOptional }
				.associateWith { convert(value[it.name], it.type) }
			return constructor.callBy(arguments)
		}
		if (kind == Number::class || kind.isSubclassOf(Number::class)) return value as Number
		if (kind == String::class) return value as String
		return value
	}
}

open class Map<K, V>(entries: Iterable<Iterable<Any?>>? = null) : LinkedHashMap<K, V>() {
	init {
		@Suppress("UNCHECKED_CAST")
		entries?.forEach { pair -> val (key, value) = pair.toList(); put(key as K, value as V) }
	}
}

object Math {
	val PI: Number = kotlin.math.PI
	fun cos(x: Number): Number = kotlin.math.cos(x.toDouble())
	fun sqrt(x: Number): Number = kotlin.math.sqrt(x.toDouble())
	fun floor(x: Number): Number = kotlin.math.floor(x.toDouble())
}

/** Prints each line as the host's console shows it. */
object console {
	fun log(vararg args: Any?) = print("log", args)
	fun error(vararg args: Any?) = print("error", args)
	private fun print(level: String, args: Array<out Any?>) =
		println("[console.$level] " + args.joinToString(" ") { it.toString() })
}

/** The leading number of the text, or NaN, as in JavaScript. */
fun parseFloat(text: String): Number =
	Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?").find(text.trim())?.value?.toDouble() ?: Double.NaN

private fun integral(x: Number) = x is Int || x is Long || x is Short || x is Byte

/** Integers stay integers while the result fits; otherwise the result is a Double. */
private fun arithmetic(a: Number, b: Number, exact: (Long, Long) -> Long, real: (Double, Double) -> Double): Number {
	if (integral(a) && integral(b)) {
		try {
			val result = exact(a.toLong(), b.toLong())
			return if (result in Int.MIN_VALUE..Int.MAX_VALUE) result.toInt() else result
		} catch (e: ArithmeticException) {
		}
	}
	return real(a.toDouble(), b.toDouble())
}

operator fun Number.plus(other: Number): Number = arithmetic(this, other, java.lang.Math::addExact) { a, b -> a + b }
operator fun Number.minus(other: Number): Number = arithmetic(this, other, java.lang.Math::subtractExact) { a, b -> a - b }
operator fun Number.times(other: Number): Number = arithmetic(this, other, java.lang.Math::multiplyExact) { a, b -> a * b }
operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()
operator fun Number.compareTo(other: Number): Int =
	if (integral(this) && integral(other)) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

fun String.toLowerCase(): String = lowercase()

/** Indexes as in JavaScript: out-of-range bounds are clamped and swapped bounds exchanged. */
fun String.substring(start: Number, end: Number? = null): String {
	val from = start.toInt().coerceIn(0, length)
	val to = (end?.toInt() ?: length).coerceIn(0, length)
	return subSequence(minOf(from, to), maxOf(from, to)).toString()
}
