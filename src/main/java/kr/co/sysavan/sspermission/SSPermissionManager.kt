/*
 * Checks whether the app holds a permission, and when one is denied offers a dialog that sends the
 * user to the system settings for this app. After the user picks the settings button, the
 * suspending call waits until the whole process has been paused and then started again, which is
 * taken to mean the user came back. A startup initializer exposes the singleton after SSCore's
 * initializer. Dialog and lifecycle work run on the main dispatcher.
 */
package kr.co.sysavan.sspermission

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.Initializer
import com.ixdedex.katalksketch.googlemarket.R
import compat.getPackageInfoCompat
import dialog.DialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.appctx
import q.a_2
import kotlin.coroutines.resume

object SSPermissionManager {

    /**
     * Read once, on first access, from the package info; a null array from the package manager
     * becomes an empty one.
     */
    private val requestedPermissions: Array<String> by lazy {
        getPackageInfoCompat(
            appctx.packageManager,
            appctx.packageName,
            PackageManager.GET_PERMISSIONS
        ).requestedPermissions
            ?: emptyArray()
    }

    fun isGranted(permission: String): Boolean =
        a_2.checkSelfPermission(appctx, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Yields true once awaitDialog returned true and the app has returned to the foreground; any
     * other dialog result yields false at once.
     */
    suspend fun showMoveToSystemSettingsAlert(activity: Activity?): Boolean = withContext(Dispatchers.Main) {
        val dialog = DialogBuilder(activity)
        dialog.builder.setMessage(R.string.sspermission_denied_message)

        dialog.positiveButtonText = dialog.builder.context.getString(R.string.sspermission_denied_go_setting)
        dialog.positiveButtonListener = { true }

        dialog.negativeButtonText = dialog.builder.context.getString(R.string.sspermission_denied_finish)
        dialog.negativeButtonListener = { false }

        dialog.builder.setCancelable(false)

        if (dialog.awaitDialog(true)) {
            // if true === go setting
            suspendCancellableCoroutine<Unit> {
                // Process-wide lifecycle, so leaving for the settings screen pauses it and coming
                // back starts it again, whichever activity is shown.
                val lifeCycle = ProcessLifecycleOwner.get().lifecycle
                val comeBackObserver = object : DefaultLifecycleObserver {
                    // Guards against a start with no pause before it: adding the observer to an
                    // already started lifecycle replays onStart, which would otherwise resume
                    // straight away.
                    private var paused = false

                    override fun onStart(owner: LifecycleOwner) {
                        if (paused) {
                            it.resume(Unit)
                            // Removed after resuming so a later pause/start cycle cannot resume
                            // the same continuation twice.
                            lifeCycle.removeObserver(this)
                        }
                    }

                    override fun onPause(owner: LifecycleOwner) {
                        paused = true
                    }
                }

                lifeCycle.addObserver(comeBackObserver)
                // Drops the observer if the waiting coroutine is cancelled, so it does not outlive
                // the call.
                it.invokeOnCancellation {
                    lifeCycle.removeObserver(comeBackObserver)
                }

                // If the app details screen cannot be opened, the general application list is
                // tried; with a null activity or both launches failing, the wait simply continues
                // until the process is next paused and started.
                try {
                    activity?.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:${appctx.packageName}"))
                    )
                } catch (exception: Throwable) {
                    try {
                        activity?.startActivity(
                            Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                        )
                    } catch (ignored: Throwable) {
                        // no settings screen could be opened
                    }
                }
            }
            true
        } else {
            false
        }
    }

    /**
     * Lets androidx.startup provide the manager only after SSCore's initializer, which the
     * dependencies list puts first; create does no work beyond returning the singleton.
     */
    internal class AndroidXStartUpInitializer : Initializer<SSPermissionManager> {

        override fun create(context: Context): SSPermissionManager {
            return SSPermissionManager
        }

        override fun dependencies(): List<Class<out Initializer<*>>> =
            listOf(SSCore.AndroidXStartUpInitializer::class.java)

    }

}
