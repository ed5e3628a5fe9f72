/*
 * Runs native image jobs (upscaling, depth analysis and point selection) and manages two model
 * files, passing the app context to ImageHdNative or to the model stores. A native job reports
 * through a completion callback: a non-null path goes to success, otherwise fail gets a message. A
 * model file is built by appending data chunks at offsets, then committing it with the expected
 * size and sha. Each ByJs function turns a JSON options object or UTSCallback into typed options
 * or lambdas and calls the matching typed function.
 */
package uts.sdk.modules.imgcompressImageHd

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import vip.milkidc.imgcompress.imagehd.DepthModelStore
import vip.milkidc.imgcompress.imagehd.ImageHdNative
import vip.milkidc.imgcompress.imagehd.PointModelStore

/**
 * 执行图片超分，输入原图路径，输出放大后图片路径。
 */
fun enhanceImage(options: EnhanceImageOptions) {
	// The !! throws a NullPointerException if there is no app context. Every function here that
	// needs the context does the same.
	val context = UTSAndroid.getAppContext()!!
	// toInt() drops any fraction of the scale, so 2.5 is sent as 2.
	ImageHdNative.enhance(
		context, options.inputPath, options.model, options.scale.toInt(), options.format,
		{ progress -> options.progress?.invoke(progress) },
		{ resultPath, error ->
			if (resultPath != null) {
				options.success?.invoke(resultPath)
			} else {
				// If the native side gives no error text, a fixed message is used instead, so fail
				// always gets a non-null string.
				options.fail?.invoke(error ?: "图片处理失败，请降低倍数后重试")
			}
		}
	)
}

/**
 * 取消当前正在执行的图片超分。
 */
fun cancelEnhance() {
	// Cancellation takes no job handle or options. It is a plain call on ImageHdNative.
	ImageHdNative.cancel()
}

/**
 * 返回当前设备是否可用图片超分。
 */
fun isEnhanceAvailable(): Boolean {
	return ImageHdNative.isAvailable()
}

/**
 * 查询光影分析模型状态。
 */
fun getDepthModelState(): String {
	val context = UTSAndroid.getAppContext()!!
	return DepthModelStore.state(context)
}

/**
 * 追加光影分析模型的一个数据分片。
 */
fun appendDepthModelChunk(name: String, offset: Number, data: String): Boolean {
	val context = UTSAndroid.getAppContext()!!
	// The Number offset is converted to Long before it reaches the store.
	return DepthModelStore.append(context, name, offset.toLong(), data)
}

/**
 * 按 size 和 sha 提交光影分析模型文件，结果通过 complete 回调。
 */
fun commitDepthModel(name: String, size: Number, sha: String, complete: (success: Boolean) -> Unit) {
	val context = UTSAndroid.getAppContext()!!
	// complete runs synchronously with the store's Boolean result, before commitDepthModel
	// returns.
	complete(DepthModelStore.commit(context, name, size.toLong(), sha))
}

/**
 * 对照片做光影分析，返回结果文件路径。
 */
fun analyzeDepth(options: EnhanceImageOptions) {
	val context = UTSAndroid.getAppContext()!!
	// Only inputPath and the callbacks are used here. The model, scale and format fields of the
	// options are ignored.
	ImageHdNative.depth(
		context, options.inputPath,
		{ progress -> options.progress?.invoke(progress) },
		{ resultPath, error ->
			if (resultPath != null) {
				options.success?.invoke(resultPath)
			} else {
				// The fallback message is used only when the native side gives no error text.
				options.fail?.invoke(error ?: "光影分析未完成，请重试")
			}
		}
	)
}

/**
 * 查询点选分割模型状态。
 */
fun getPointModelState(): String {
	val context = UTSAndroid.getAppContext()!!
	return PointModelStore.state(context)
}

/**
 * 追加点选分割模型分片。
 */
fun appendPointModelChunk(name: String, offset: Number, data: String): Boolean {
	val context = UTSAndroid.getAppContext()!!
	return PointModelStore.append(context, name, offset.toLong(), data)
}

/**
 * 按 size 和 sha 提交点选分割模型文件，结果通过 complete 回调。
 */
fun commitPointModel(name: String, size: Number, sha: String, complete: (success: Boolean) -> Unit) {
	val context = UTSAndroid.getAppContext()!!
	complete(PointModelStore.commit(context, name, size.toLong(), sha))
}

/**
 * 点选分割，输出结果文件路径。
 */
fun selectPhotoObject(options: SelectObjectOptions) {
	val context = UTSAndroid.getAppContext()!!
	// The Number coordinates are converted to Float for the native call.
	ImageHdNative.select(
		context, options.inputPath, options.x.toFloat(), options.y.toFloat(),
		{ progress -> options.progress?.invoke(progress) },
		{ resultPath, _ ->
			if (resultPath != null) {
				options.success?.invoke(resultPath)
			} else {
				// Any native error text is discarded, so fail always gets this fixed message.
				options.fail?.invoke("物体识别未完成，请重试")
			}
		}
	)
}

/**
 * 执行图片超分，输入原图路径，输出放大后图片路径。
 */
fun enhanceImageByJs(options: EnhanceImageOptionsJSONObject) {
	// Reading an unset lateinit field throws UninitializedPropertyAccessException. Each callback
	// is forwarded only if the JS side supplied it.
	enhanceImage(EnhanceImageOptions(options.inputPath, options.model, options.scale, options.format, { progress -> 
		options.progress?.invoke(progress);
	}, { path -> 
		options.success?.invoke(path);
	}, { message -> 
		options.fail?.invoke(message);
	})
	)
}

/**
 * 取消当前正在执行的图片超分。
 */
fun cancelEnhanceByJs() {
	cancelEnhance()
}

/**
 * 返回当前设备是否可用图片超分。
 */
fun isEnhanceAvailableByJs(): Boolean {
	return isEnhanceAvailable()
}

/**
 * 查询光影分析模型状态。
 */
fun getDepthModelStateByJs(): String {
	return getDepthModelState()
}

/**
 * 追加光影分析模型的一个数据分片。
 */
fun appendDepthModelChunkByJs(name: String, offset: Number, data: String): Boolean {
	return appendDepthModelChunk(name, offset, data)
}

/**
 * 按 size 和 sha 提交光影分析模型文件，结果通过 complete 回调。
 */
fun commitDepthModelByJs(name: String, size: Number, sha: String, complete: UTSCallback) {
	// The typed Boolean result is handed to the UTSCallback unchanged.
	commitDepthModel(name, size, sha, { success -> 
		complete.invoke(success)
	})
}

/**
 * 对照片做光影分析，返回结果文件路径。
 */
fun analyzeDepthByJs(options: EnhanceImageOptionsJSONObject) {
	// The model, scale and format fields must still be set, because building the options reads
	// them even though analyzeDepth ignores them.
	analyzeDepth(EnhanceImageOptions(options.inputPath, options.model, options.scale, options.format, { progress -> 
		options.progress?.invoke(progress);
	}, { path -> 
		options.success?.invoke(path);
	}, { message -> 
		options.fail?.invoke(message);
	})
	)
}

/**
 * 查询点选分割模型状态。
 */
fun getPointModelStateByJs(): String {
	return getPointModelState()
}

/**
 * 追加点选分割模型分片。
 */
fun appendPointModelChunkByJs(name: String, offset: Number, data: String): Boolean {
	return appendPointModelChunk(name, offset, data)
}

/**
 * 按 size 和 sha 提交点选分割模型文件，结果通过 complete 回调。
 */
fun commitPointModelByJs(name: String, size: Number, sha: String, complete: UTSCallback) {
	commitPointModel(name, size, sha, { success -> 
		complete.invoke(success)
	})
}

/**
 * 点选分割，输出结果文件路径。
 */
fun selectPhotoObjectByJs(options: SelectObjectOptionsJSONObject) {
	// Coordinates pass through as Number and are converted only inside selectPhotoObject.
	selectPhotoObject(SelectObjectOptions(options.inputPath, options.x, options.y, { progress -> 
		options.progress?.invoke(progress);
	}, { path -> 
		options.success?.invoke(path);
	}, { message -> 
		options.fail?.invoke(message);
	})
	)
}
