/*
 * Gives two ways to get a map from permission name to granted state through one suspending request
 * call. ByActivityResultLauncher parks the caller's continuation in a shared slot, launches the
 * launcher, and resumes the caller when the launcher's callback delivers the result. Its onCreate
 * must run as a lifecycle observer before any request, because that is where the launcher is
 * assigned. CoroutinePermissionRequester only reads the current grant states on the main thread.
 */
package kr.co.sysavan.sspermission

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.f_2
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import c.b_2
import java.lang.ref.WeakReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

sealed class PermissionRequester {

    abstract suspend fun request(permissions: ArrayList<String>): Map<String, Boolean>

    class ByActivityResultLauncher(
        private val registry: f_2
    ) : PermissionRequester(), DefaultLifecycleObserver {

        private lateinit var launcher: ActivityResultLauncher<Array<String>>

        companion object {

            // Kept in the companion, so one slot serves every instance; request fills it and the
            // callback empties it, and a later request replaces one still waiting.
            private var pendingContinuation: Continuation<Map<String, Boolean>>? = null

        }

        // Calling this before onCreate has assigned launcher throws
        // UninitializedPropertyAccessException, since the property is lateinit.
        override suspend fun request(permissions: ArrayList<String>): Map<String, Boolean> = suspendCoroutine {
            pendingContinuation = it
            launcher.launch(permissions.toTypedArray())
        }

        override fun onCreate(owner: LifecycleOwner) {
            launcher = registry.c(owner, b_2()) { result ->
                pendingContinuation?.also {
                    // Cleared before resuming, so a second callback finds null and does nothing; a
                    // continuation may be resumed only once.
                    pendingContinuation = null
                }?.resume(result)
            }
        }

    }

    class CoroutinePermissionRequester private constructor() : PermissionRequester() {

        companion object {
            private var instanceRef: WeakReference<CoroutinePermissionRequester?> = WeakReference(null)
        }

        /**
         * An empty list returns an empty map without switching threads; otherwise [CAMERA] gives
         * {CAMERA=true} when that permission is already granted.
         */
        override suspend fun request(permissions: ArrayList<String>): Map<String, Boolean> = if (permissions.isEmpty()) {
            emptyMap()
        } else {
            withContext(Dispatchers.Main) {
                instanceRef = WeakReference(this@CoroutinePermissionRequester)
                permissions.associateWith { SSPermissionManager.isGranted(it) }
            }
        }

    }

}
