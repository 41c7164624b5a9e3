/*
 * Runs FFprobe media probing and FFmpeg commands asynchronously and reports results through
 * callbacks. FFmpegAsync keeps the id of the session it last started in sessionId and cancels that
 * session before starting another. The ByJs functions pass JS-side arguments on to the Kotlin
 * entry points.
 */
package uts.sdk.modules.rmuuFfmpeg

import com.arthenica.ffmpegkit.FFmpegKit
import com.arthenica.ffmpegkit.FFmpegKitConfig
import com.arthenica.ffmpegkit.FFprobeKit
import io.dcloud.uts.numberEquals
import io.dcloud.uts.UTSCallback

// 获取视频信息
val getMediaInformation = fun(file:String, success: UTSCallback, err: UTSCallback) {
	FFprobeKit.getMediaInformationAsync(
		file,
		{ session ->
			val data = session.getMediaInformation()
			if(data == null){
				err.invoke("获取失败")
				return@getMediaInformationAsync
			}
			success.invoke(data)
		}
	);
}


/**
 * @param {IParams} options 执行ffmpeg命令，会先取消上一次的会话
 * @property {String} cmd ffmpeg 命令
 * @property [success] 命令执行完成回调
 * @property [statistics] 统计信息回调
 */

var sessionId: Number = 0
fun FFmpegAsync(options: IParams) {
	// Zero means no session has been started yet.
	if(!numberEquals(sessionId, 0)){
		FFmpegKit.cancel(sessionId.toLong());
	}
	var session = FFmpegKit.executeAsync(
		options.cmd,
		{ session ->
			options.success?.invoke(session)
		}
	)
	// Stored so the next call can cancel this session.
	sessionId = session.getSessionId()
	if(options.statistics != null){
		// Registered on the shared config, not on the session; a null statistics leaves any
		// earlier registration in place.
		FFmpegKitConfig.enableStatisticsCallback{ statistics ->
			options.statistics?.invoke(statistics)
		}
	}
}


// js端使用
open class IParamsJSONObject (
	open var cmd: String,
	open var success: UTSCallback? = null,
	open var statistics: UTSCallback? = null
):Any()


fun FFmpegAsyncByJs(options: IParamsJSONObject) {
	/**
	 * The statistics lambda is never null, so JS calls always register a statistics callback.
	 */
	FFmpegAsync(IParams(
		cmd=options.cmd,
		success= {res ->
			options.success?.invoke(res)
		},
		statistics ={res ->
			options.statistics?.invoke(res)
		}))
}
fun getMediaInformationByJs(file:String, success: UTSCallback, err: UTSCallback) {
	getMediaInformation(file, success, err)
}


open class IParams(
	/* ffmpeg 命令*/
	open var cmd: String? = null,
	/* 命令执行完成回调，异步*/
	open var success: ((res: Any) -> Unit)? = null,
	/* 统计信息回调*/
	open var statistics: ((res: Any) -> Unit)? = null,
)
