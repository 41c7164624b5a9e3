/*
 * Declares the share options a caller passes in, once with Kotlin function callbacks and once with
 * UTSCallback objects for calls from the JS side, plus the failure record that is handed to fail.
 */
package uts.sdk.modules.limeShare

import io.dcloud.uts.UTSCallback

open class ShareOption(
	open var type: String,
	open var title: String? = null,
	open var summary: String? = null,
	open var path: String? = null,
	open var imageUrl: String? = null,
	open var success: ((res: Any) -> Unit)? = null,
	open var fail: ((res: ShareFail) -> Unit)? = null,
	open var complete: ((res: Any) -> Unit)? = null,
)

// js端使用
open class ShareOptionJSONObject(
	open var type: String,
	open var title: String? = null,
	open var summary: String? = null,
	open var path: String? = null,
	open var imageUrl: String? = null,
	open var success: UTSCallback? = null,
	open var fail: UTSCallback? = null,
	open var complete: UTSCallback? = null,
):Any()

interface ShareFail {
	val errSubject: String
	val errCode: Number
	val errMsg: String
}

/**
 * errMsg is looked up once from MyAPIErrors by the given code, and is an empty string when the
 * code has no entry.
 */
class ShareFailImpl(override val errCode: Number) : ShareFail {
	override val errSubject = UniErrorSubject
	override val errMsg = MyAPIErrors[errCode] ?: ""
}
