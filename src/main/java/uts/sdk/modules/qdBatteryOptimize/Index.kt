/*
 * Checks whether the app is exempt from Android battery optimizations and asks the user to grant
 * that exemption, returning each answer as a Boolean promise. checkBatteryOptimizeStatus reads the
 * exemption status for the app's package from PowerManager. requestIgnoreBatteryOptimization opens
 * the system request screen, then re-runs that check when the matching activity result arrives.
 * The ByJs functions convert both promises to Deferred.
 */
package uts.sdk.modules.qdBatteryOptimize

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

/**
 * Identifies this module's request among all app activity results.
 */
val REQUEST_CODE = 0x5526

val checkBatteryOptimizeStatus = fun(): UTSPromise<Boolean> {
  return UTSPromise<Boolean> { resolve, _reject ->
    val context = UTSAndroid.getAppContext() as Context
    val activity = UTSAndroid.getUniActivity() as Activity

    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    val isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())

    resolve(isIgnoringBatteryOptimizations)
  }
}

val requestIgnoreBatteryOptimization = fun(): UTSPromise<Boolean> {
    return UTSPromise<Boolean> { resolve, _reject ->
        lateinit var listener: (Int, Int, Intent?) -> Unit
        listener = { requestCode, resultCode, data ->
            if (requestCode == REQUEST_CODE) {
                // Removed on the first matching result, so each request resolves once.
                UTSAndroid.offAppActivityResult(listener)
                // 再次检查电池优化白名单状态
                checkBatteryOptimizeStatus().then({
                    // The status is read afresh instead of trusting resultCode, so true means the
                    // exemption is actually in effect.
                    resolve(it)
                })
            }
        }
        // The listener is registered before the screen opens, so the result cannot arrive
        // unobserved.
        UTSAndroid.onAppActivityResult(listener)
        val activity = UTSAndroid.getUniActivity() as Activity
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        // The "package:" URI points the request screen at this app.
        intent.data = Uri.parse("package:" + activity.packageName);
        activity.startActivityForResult(intent, REQUEST_CODE)
    }
}



// 检查电池优化白名单状态
suspend fun checkBatteryOptimizeStatusByJs(): Deferred<Boolean> {
  return checkBatteryOptimizeStatus().toDeferred()
}

// 请求加入电池优化白名单
suspend fun requestIgnoreBatteryOptimizationByJs(): Deferred<Boolean> {
  return requestIgnoreBatteryOptimization().toDeferred()
}
