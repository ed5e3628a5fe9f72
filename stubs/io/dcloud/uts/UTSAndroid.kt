// Stand-in for the uni-app UTS runtime's UTSAndroid: the host (example/run or a test) sets the page
// activity, forwards its activity and permission results, and the modules reach Android through it.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object UTSAndroid {
	/** The page activity that the host runs. */
	var hostActivity: Activity? = null
	/** The application context, when the host has no activity yet. */
	var hostContext: Context? = null
	private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()
	private val permissionRequests = HashMap<Int, (Array<out String>, IntArray) -> Unit>()
	private var nextPermissionRequest = 0x5500

	fun getUniActivity(): Activity? = hostActivity

	@get:JvmName("appContextProperty")
	val appContext: Context?
		get() = hostActivity?.applicationContext ?: hostContext

	fun getAppContext(): Context? = appContext

	fun onAppActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
		resultListeners.add(callback)
	}

	/** Without a callback every listener is removed. */
	fun offAppActivityResult(callback: ((Int, Int, Intent?) -> Unit)? = null) {
		if (callback == null) resultListeners.clear() else resultListeners.remove(callback)
	}

	/** Called by the host activity's onActivityResult. */
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		for (listener in ArrayList(resultListeners)) listener(requestCode, resultCode, data)
	}

	/**
	 * Asks Android for the permissions not yet granted; grant gets (all granted, granted list) when
	 * any is granted, deny gets (false, denied list) when any is denied.
	 */
	fun requestSystemPermission(
		activity: Activity,
		permissions: UTSArray<String>,
		grant: (allRight: Boolean, granted: UTSArray<String>) -> Unit,
		deny: (doNotAskAgain: Boolean, denied: UTSArray<String>) -> Unit
	) {
		fun answer(results: (String) -> Boolean) {
			val granted = UTSArray<String>()
			val denied = UTSArray<String>()
			for (permission in permissions) (if (results(permission)) granted else denied).add(permission)
			if (granted.size > 0) grant(denied.size == 0, granted)
			if (denied.size > 0) deny(false, denied)
		}
		val missing = permissions.filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
		if (missing.isEmpty()) {
			answer { true }
			return
		}
		val requestCode = nextPermissionRequest++
		permissionRequests[requestCode] = { names, results ->
			answer { permission ->
				val index = names.indexOf(permission)
				if (index < 0) activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
				else results[index] == PackageManager.PERMISSION_GRANTED
			}
		}
		activity.requestPermissions(missing.toTypedArray(), requestCode)
	}

	/** Called by the host activity's onRequestPermissionsResult. */
	fun dispatchPermissionResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
		permissionRequests.remove(requestCode)?.invoke(permissions, grantResults)
	}

	/** Absolute paths stay; others are read from the app's resource folder, the working folder here. */
	fun getResourcePath(path: String): String =
		if (path.startsWith("/")) path else File(System.getProperty("user.dir"), path).absolutePath

	private val main = UTSTaskDispatcher(null)
	private val io = UTSTaskDispatcher(Executors.newCachedThreadPool { Thread(it, "uts-io").apply { isDaemon = true } })

	fun getDispatcher(name: String?): UTSTaskDispatcher = if (name == "main") main else io

	/** Tasks started on the io dispatcher and not yet finished. */
	fun pendingTasks(): Int = io.running.get()
}

class UTSTaskDispatcher(private val executor: java.util.concurrent.Executor?) {
	internal val running = AtomicInteger()

	fun async(task: () -> Unit) {
		if (executor == null) {
			Handler(Looper.getMainLooper()).post(task)
			return
		}
		running.incrementAndGet()
		executor.execute {
			try {
				task()
			} finally {
				running.decrementAndGet()
			}
		}
	}
}
