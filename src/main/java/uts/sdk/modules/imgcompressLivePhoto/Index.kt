/*
 * Exposes photo-library operations: picking live photos, combining an image and a video into a
 * live photo, and exporting or importing an archive. Each operation creates a LivePhotoNative for
 * the current uni activity and starts the native call. The completion callback disposes that
 * object before forwarding to the caller's success or fail. Picking and exporting register an app
 * activity-result listener that passes only their own request code to the native object and then
 * unregisters itself. The ByJs variants turn uni-app callback objects into Kotlin lambdas.
 */
package uts.sdk.modules.imgcompressLivePhoto

import android.app.Activity
import android.content.Intent
import android.os.Build
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uA
import vip.jinshengyuan.imgcompress.livephoto.LivePhotoNative

/**
 * 申请读取相册权限；已授予时回调 success,否则 fail
 */
fun requestPhotoReadAccess(
	activity: Activity,
	native: LivePhotoNative,
	success: () -> Unit,
	fail: () -> Unit
) {
	// The grant and deny callbacks both call finish, so this flag makes sure only one outcome is
	// ever reported.
	var done = false
	// 两个权限回调都只处理一次，以实际读取权限为准
	fun finish() {
		if (done) return
		done = true
		// The result comes from re-checking actual read access, not from which permission callback
		// fired.
		if (native.hasLivePhotoReadAccess()) {
			success()
		} else {
			fail()
		}
	}
	// READ_MEDIA_IMAGES is used only when both the device and the app target are API 33 or higher.
	// For example, an app targeting 32 on an API 34 device asks for READ_EXTERNAL_STORAGE plus the
	// user-selected permission.
	val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
		_uA("android.permission.READ_MEDIA_IMAGES")
	} else {
		_uA("android.permission.READ_EXTERNAL_STORAGE")
	}
	// On API 34 and higher the user-selected media permission is added to whichever base
	// permission was chosen.
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		permissions.push("android.permission.READ_MEDIA_VISUAL_USER_SELECTED")
	}
	UTSAndroid.requestSystemPermission(
		activity,
		permissions,
		{ _, _ -> finish() },
		{ _, _ -> finish() }
	)
}

/**
 * 选择动态照片
 * @param options 选择参数封装
 */
fun pickLivePhotos(options: PickLivePhotosOptions) {
	val activity = UTSAndroid.getUniActivity()!!
	val lpn = LivePhotoNative(activity)
	// Only an explicit true turns on live-only mode; both null and false mean unrestricted
	// picking.
	val onlyLive = options.onlyLivePhotos == true

	fun launchPicker() {
		// In this branch the listener ignores other request codes and unregisters after forwarding
		// the first 7420 result.
		if (!onlyLive) {
			UTSAndroid.onAppActivityResult { requestCode: Int, resultCode: Int, data: Intent? ->
				if (requestCode == 7420) {
					UTSAndroid.offAppActivityResult()
					lpn.onActivityResult(requestCode, resultCode, data)
				}
			}
		}
		// When selectionLimit is null the limit defaults to 1000.
		lpn.pick(
			onlyLive,
			options.selectionLimit?.toInt() ?: 1000,
			{
				// The picker re-requests read access through this callback and is reloaded
				// whichever way the request ends.
				reloadLivePickerAfterPermission(activity, lpn)
			},
			{ json: String?, err: String? ->
				lpn.dispose()
				// An error string wins over json; a null json or a null parse result gives the
				// success callback an empty array.
				if (err != null) {
					options.fail?.invoke(err)
				} else {
					val cb = options.success
					if (cb != null) {
						cb(JSON.parse<UTSArray<LivePhotoItem>>(json ?: "[]") ?: UTSArray())
					}
				}
			}
		)
	}

	// Access is requested up front only in live-only mode. On denial lpn is disposed, fail gets a
	// fixed message, and the picker never opens.
	if (onlyLive && !lpn.hasLivePhotoReadAccess()) {
		requestPhotoReadAccess(activity, lpn, { launchPicker() }, {
			lpn.dispose()
			options.fail?.invoke("请允许访问相册后选择动态照片")
		})
	} else {
		launchPicker()
	}
}

/**
 * 申请相册权限后重新加载动态照片选择器
 */
private fun reloadLivePickerAfterPermission(activity: Activity, lpn: LivePhotoNative) {
	requestPhotoReadAccess(activity, lpn, {
		lpn.reloadLivePicker()
	}, {
		lpn.reloadLivePicker()
	})
}

fun exportLivePhotoArchive(path: String, success: () -> Unit, fail: (String) -> Unit) {
	val activity = UTSAndroid.getUniActivity()!!
	val lpn = LivePhotoNative(activity)
	UTSAndroid.onAppActivityResult { requestCode: Int, resultCode: Int, data: Intent? ->
		if (requestCode == 7422) {
			UTSAndroid.offAppActivityResult()
			lpn.onActivityResult(requestCode, resultCode, data)
		}
	}
	lpn.exportArchive(path) { ok, err ->
		lpn.dispose()
		// If the native side reports failure without a message, a default text is used.
		if (ok) success() else fail(err ?: "保存备份文件失败")
	}
}

/**
 * 将图片与视频拼合为动态照片
 */
fun restoreLivePhoto(options: RestoreLivePhotoOptions) {
	val activity = UTSAndroid.getUniActivity()!!
	fun doRestore() {
		val lpn = LivePhotoNative(activity)
		// A null coverTime is sent as -1.0.
		lpn.restore(
			options.image,
			options.video,
			(options.coverTime ?: -1).toDouble()
		) { ok, err ->
			lpn.dispose()
			if (ok) {
				options.success?.invoke()
			} else {
				options.fail?.invoke(err ?: "照片恢复失败")
			}
		}
	}

	// Below API 29 the write permission must be granted first, and doRestore runs only from the
	// granted callback.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
		UTSAndroid.requestSystemPermission(activity, _uA(
			"android.permission.WRITE_EXTERNAL_STORAGE"
		), { granted, _ ->
			if (granted) {
				doRestore()
			} else {
				options.fail?.invoke("请允许保存到相册后重试")
			}
		}, { _, denied ->
			if (denied.indexOf("android.permission.WRITE_EXTERNAL_STORAGE") < 0) {
				options.fail?.invoke("请允许保存到相册后重试")
			}
		})
		// Returning here makes sure doRestore waits for the permission result instead of also
		// running right away.
		return
	}

	doRestore()
}

/**
 * 读取备份文件
 */
fun importLivePhotoArchive(uri: String, success: (String) -> Unit, fail: (String) -> Unit) {
	val activity = UTSAndroid.getUniActivity()!!
	val lpn = LivePhotoNative(activity)
	lpn.importArchive(uri) { json, err ->
		lpn.dispose()
		// Success depends only on json being non-null; err is read only when json is null.
		if (json != null) {
			success(json)
		} else {
			fail(err ?: "读取备份文件失败")
		}
	}
}

/**
 * 选择动态照片（uni-app 可调用）
 */
fun pickLivePhotosByJs(options: PickLivePhotosOptionsJSONObject) {
	pickLivePhotos(PickLivePhotosOptions(
		onlyLivePhotos = options.onlyLivePhotos,
		selectionLimit = options.selectionLimit,
		success = { paths: UTSArray<LivePhotoItem> ->
			options.success?.invoke(paths)
		},
		fail = { err: String ->
			options.fail?.invoke(err)
		}
	))
}

/**
 * 保存备份文件（uni-app 可调用）
 */
fun exportLivePhotoArchiveByJs(path: String, success: UTSCallback, fail: UTSCallback) {
	// 复用回调上已缓存的函数对象，没有时创建并缓存
	if (success.fnJS == null) {
		success.fnJS = fun() { success.invoke() }
	}
	if (fail.fnJS == null) {
		fail.fnJS = fun(message: String) { fail.invoke(message) }
	}
	// Both casts assume that any fnJS cached earlier has the same arity as the one created above.
	exportLivePhotoArchive(path, success.fnJS as () -> Unit, fail.fnJS as (String) -> Unit)
}

/**
 * 将图片与视频拼合为动态照片（uni-app 可调用）
 */
fun restoreLivePhotoByJs(options: RestoreLivePhotoOptionsJSONObject) {
	// Each wrapper calls the JS callback only when it is present, so a missing callback does
	// nothing.
	restoreLivePhoto(RestoreLivePhotoOptions(
		image = options.image,
		video = options.video,
		origin = options.origin,
		coverTime = options.coverTime,
		showSaveButton = { options.showSaveButton?.invoke() },
		hideSaveButton = { options.hideSaveButton?.invoke() },
		success = { options.success?.invoke() },
		fail = { err: String -> options.fail?.invoke(err) }
	))
}

/**
 * 读取备份文件（uni-app 可调用）
 */
fun importLivePhotoArchiveByJs(uri: String, success: UTSCallback, fail: UTSCallback) {
	// 复用回调上已缓存的函数对象，没有时创建并缓存
	if (success.fnJS == null) {
		success.fnJS = fun(path: String) { success.invoke(path) }
	}
	if (fail.fnJS == null) {
		fail.fnJS = fun(message: String) { fail.invoke(message) }
	}
	importLivePhotoArchive(uri, success.fnJS as (String) -> Unit, fail.fnJS as (String) -> Unit)
}
