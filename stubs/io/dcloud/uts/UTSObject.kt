// Stand-in for the UTS runtime's object types: UTSObject (typed objects), UTSJSONObject (loose
// JSON objects, whose fields the host fills), UTSCallback (a JavaScript function), UTSError and
// the JsonNotNull marker.
package io.dcloud.uts

open class UTSObject {
	override fun toString(): String = JSON.stringify(this) ?: super.toString()
}

open class UTSJSONObject : UTSObject()

abstract class UTSCallback {
	/** The typed Kotlin function that a module caches for this callback. */
	var fnJS: Any? = null

	abstract operator fun invoke(vararg args: Any?): Any?
}

open class UTSError(message: String) : Exception(message)

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull
