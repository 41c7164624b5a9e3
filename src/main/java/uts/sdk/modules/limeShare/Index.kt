/*
 * Shares text or a local file through Android's system chooser. Options are checked first, and
 * each failure is reported to the fail and then the complete callback. For image, video and file
 * types, getResourcePath turns the given path into an absolute file path, returning null for
 * remote URLs, inline SVG and data URIs, and the file must exist before an ACTION_SEND intent is
 * built. The ByJs functions forward to these two functions; shareWithSystemByJs also rewraps a
 * JSON-object option's callbacks into a ShareOption.
 */
package uts.sdk.modules.limeShare

import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.substring
import java.io.File

val UniErrorSubject = "lime-share"

/**
 * Maps each error code to its user-facing message; shareWithSystem raises codes 9010001 to
 * 9010004.
 */
val MyAPIErrors = Map<Number, String>(_uA(
  _uA(9010001, "分享失败：类型不对"),
  _uA(9010002, "分享失败：缺少文件路径"),
  _uA(9010003, "分享失败：文件路径不正确"),
  _uA(9010004, "分享失败：文本内容为空"),
  _uA(-1, "当前不支持"),
))

fun getResourcePath(path : String) : String? {
  // These forms have no local file, so null is returned, which shareWithSystem reports as 9010003.
  if (path.startsWith("http") || path.startsWith("<svg") || path.startsWith("data:image/"))
      return null
    if (path.startsWith("file://"))
      return path.substring(7)
    if (path.startsWith("unifile://"))
      return UTSAndroid.convert2AbsFullPath(path)
    return UTSAndroid.convert2AbsFullPath(path)
}

fun shareWithSystem(options: ShareOption) {
  val uniActivity = UTSAndroid.getUniActivity()!! // 获取Activity实例
  var intent = Intent(Intent.ACTION_SEND)
  // The type is checked before anything else, so an unknown type fails with 9010001 even when
  // summary or path is set.
  if (_uA("image", "video", "file", "text").includes(options.type) == false) {
    val result = ShareFailImpl(9010001)
    options.fail?.invoke(result)
    options.complete?.invoke(result)
    return
  }
  if (options.type == "text") {
    // A text share needs a non-empty summary; path and imageUrl are not read for text.
    if (options.summary == null || options.summary == "") {
      val result = ShareFailImpl(9010004)
      options.fail?.invoke(result)
      options.complete?.invoke(result)
      return
    }
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, options.summary);
  } else {
    // When both are set, path wins over imageUrl.
    val path = options.path ?: options.imageUrl
    if (path == null) {
      val result = ShareFailImpl(9010002)
      options.fail?.invoke(result)
      options.complete?.invoke(result)
      return
    }
    val resourcePath = getResourcePath(path)
    if (resourcePath == null) {
      val result = ShareFailImpl(9010003)
      options.fail?.invoke(result)
      options.complete?.invoke(result)
      return
    }
    var file = File(resourcePath)
    // A path that resolves but names no existing file gets the same 9010003 code as one that
    // cannot be resolved.
    if(!file.exists()) {
      val result = ShareFailImpl(9010003)
      options.fail?.invoke(result)
      options.complete?.invoke(result)
      return
    }
    if (options.type == "image") {
      intent.setType("image/*")
    } else if (options.type == "video") {
      intent.setType("video/*");
    } else {
      intent.setType("*/*");
    }
    // The file reaches the receiving app as a file-provider URI rather than a raw path.
    intent.putExtra(Intent.EXTRA_STREAM, UTSAndroid.getFileProviderUri(file))
  }
  uniActivity.startActivity(
    Intent.createChooser(
      intent,
      options.title ?: "分享到"
    )
  ) // 调用系统分享页面
  // Success is reported as soon as the chooser starts; the user's choice, or a cancel, is not
  // observed.
  options.success?.invoke("分享成功")
  options.complete?.invoke("分享成功")

}


fun getResourcePathByJs(path : String) : String? {
  return getResourcePath(path)
}

fun shareWithSystemByJs(options: ShareOptionJSONObject) {
  return shareWithSystem(
    ShareOption(
      type = options.type,
      title = options.title,
      summary = options.summary,
      path = options.path,
      imageUrl = options.imageUrl,
      success = { res: Any ->
        options.success?.invoke(res)
      },
      fail = { res: ShareFail ->
        options.fail?.invoke(res)
      },
      complete = { res: Any ->
        options.complete?.invoke(res)
      }
    )
  )
}
