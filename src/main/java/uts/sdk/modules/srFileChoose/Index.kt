/*
 * Opens the Android system file picker and reports the chosen file through the callbacks of a
 * ChooseFileOptions object. chooseFileFromModule starts the picker with request code 100, then
 * registers an app-wide activity-result listener. When a RESULT_OK result with that code arrives,
 * it queries the content resolver for the display name and size, builds a ChooseFileResult with
 * the URI string as path, and calls success, then complete. chooseFileFromModuleByJs adapts a
 * JSON-style options object by forwarding each callback.
 */
package uts.sdk.modules.srFileChoose

import android.app.Activity
import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.plus
import java.io.InputStream

val ChooseFileErrors: Map<Number, String> = Map(
  _uA(_uA(9010001, "custom error mseeage1"), _uA(9010002, "custom error mseeage2"))
)

// 用来存储回调函数
val callbackMap: Map<Number, ChooseFileOptions> = Map()

// 打开系统文件选择器
val chooseFileFromModule = fun(options: ChooseFileOptions) {

  // 获取 uniActivity 实例
  val uniActivity = UTSAndroid.getUniActivity() as Activity

  // 创建文件选择的 Intent
  val intent = Intent().apply {
    action = Intent.ACTION_GET_CONTENT
    type = "*/*"
    addCategory(Intent.CATEGORY_OPENABLE)
  }

  // 启动文件选择 Activity
  uniActivity.startActivityForResult(intent, 100);

  // 注册 Activity 结果回调，而不是使用 registerForActivityResult
  UTSAndroid.onAppActivityResult { requestCode, resultCode, resultData ->
    // resultCode: Activity.RESULT_OK - 成功 | 其他 - 取消或失败
    // resultData: 返回对象，若回调结果为成功，则包含文件信息
    // 判断请求码是否为我们定义的 100
    if (requestCode == 100) {
      // 判断回调结果是否成功
      if (resultCode == Activity.RESULT_OK) {
        // 获取返回的文件 URI
        val uri = resultData?.data;
        // 如果选择了文件
        if (uri != null) {
          console.log("Selected File URI:" + uri.toString())
          // Any exception during the lookup is logged and reported through fail and complete
          // (errCode 9010002).
          try {
            // 获取文件的名字和大小
            val context = UTSAndroid.getUniActivity()!! // 获取 UniActivity 作为 Context
            val resolver = context.contentResolver!!
            // The projection lists only _display_name, and getColumnIndex returns -1 for any
            // column the cursor lacks.
            val cursor = resolver.query(uri, arrayListOf("_display_name").toTypedArray(), null, null, null)

            // These values are kept when the cursor is null or empty.
            var name: String = ""
            var size: Number = 0

            if (cursor != null && cursor.moveToFirst()) {
              // 获取文件名索引
              val nameIndex = cursor.getColumnIndex("_display_name")
              // 获取文件大小索引
              val sizeIndex = cursor.getColumnIndex("_size")

              // 获取文件名
              name = nameIndex.let { cursor.getString(it) }

              // 获取文件大小，如果 sizeIndex 为 -1（表示没有该列），则尝试通过其他方式获取
              if (sizeIndex != -1) {
                // 如果有 _size 列
                size = sizeIndex.let { cursor.getLong(it) }
              } else {
                // 如果没有 _size 列，尝试通过 InputStream 计算文件大小
                var inputStream: InputStream? = null
                // Counts the bytes by reading the whole stream. For example, a 2,500-byte file
                // reads 1024, 1024 and 452 bytes, then -1, giving 2500.
                try {
                  inputStream = resolver.openInputStream(uri)!!
                  var totalBytesRead: Number = 0
                  val buffer = ByteArray(1024)
                  var bytesRead: Int
                  while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    totalBytesRead += bytesRead
                  }
                  size = totalBytesRead // 计算出文件大小
                } catch (e: Throwable) {
                  // On a read failure, size stays at 0 because the assignment after the loop is
                  // never reached.
                  console.error("Failed to calculate file size via InputStream:", e)
                } finally {
                  inputStream?.close()
                }
              }

              console.log("File Size:" + size + " bytes")
              console.log("File Name:" + name)
            }
            cursor?.close()

            // 创建返回的文件选择结果
            val result = ChooseFileResult(
              files = null,
              size = size,
              path = uri.toString(), // 使用 URI 的字符串表示
              name = name
            )

            // 调用成功回调
            options.success?.invoke(result)

            // 在调用完所有结果逻辑后，调用 complete 回调
            options.complete?.invoke(result)
          } catch (error: Throwable) {
            // 处理文件读取错误
            console.error("File Read Error:" + error)
            val err = object : ChooseFileFail { override var errCode: Number = 9010002 }
            options.fail?.invoke(err)
            options.complete?.invoke(err)
          }
        }
      } else {
        // A cancel is reported through fail and complete (errCode 9010001), and the listener is
        // still removed below.
        console.log("User canceled or failed")
        val err = object : ChooseFileFail { override var errCode: Number = 9010001 }
        options.fail?.invoke(err)
        options.complete?.invoke(err)
      }
    }
    // 在回调完成后，注销监听器（防止多次回调）
    UTSAndroid.offAppActivityResult();
  }

}

// 打开系统文件选择器
fun chooseFileFromModuleByJs(options: ChooseFileOptionsJSONObject) {
  // Each JSON callback is optional, so ?.invoke skips any that are absent.
  chooseFileFromModule(
    ChooseFileOptions(
      success = { res: ChooseFileResult ->
        options.success?.invoke(res)
      },
      fail = { err: ChooseFileFail ->
        options.fail?.invoke(err)
      },
      complete = { res ->
        options.complete?.invoke(res)
      }
    )
  )
}
