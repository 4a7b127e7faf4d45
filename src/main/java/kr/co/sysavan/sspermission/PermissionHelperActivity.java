/*
 * Runs a short-lived activity that takes no touch input and closes itself. onCreate adds
 * FLAG_NOT_TOUCHABLE to the window, then launches a coroutine on the scope returned by
 * n_2.b(this). The coroutine's body calls finish(), so the activity ends on the coroutine's first
 * run. The permission-result callback first forwards to the superclass, then reads the shared
 * pending request in PermissionRequester.PendingRequest.current.
 */
package kr.co.sysavan.sspermission;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.lifecycle.n_2;

import appcompat.CompatActivity;

import com.google.android.gms.internal.ads.xe;

import continuations.Continuation;

import coroutines.DebugMetadata;
import coroutines.SuspendLambda;

import functions.Function2;

import stdlib.Unit;

import util.KotlinUtils;

public final class PermissionHelperActivity extends CompatActivity {

    public static final int IDLE_STATE = 0b0000;

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SSPermissionManager manager = SSPermissionManager.INSTANCE;
        if (PermissionRequester.PendingRequest.current.get() != null) {
            throw null;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches pass to the windows behind, so taps are not captured while this activity is
        // briefly on screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        // The coroutine is created with a null continuation and handed to KotlinUtils.launch,
        // which starts it on the scope from n_2.b(this).
        KotlinUtils.launch(n_2.b(this), null, new FinishActivityCoroutine(null), 3);
    }

    // Closes the helper activity as soon as the coroutine runs.
    @DebugMetadata(c = "kr.co.sysavan.sspermission.PermissionHelperActivity$onCreate$1", f = "PermissionHelperActivity.kt", l = {28}, m = "invokeSuspend")
    final class FinishActivityCoroutine extends SuspendLambda implements Function2 {
        @Override
        public final Object invoke(Object scope, Object continuation) {
            // create builds a fresh instance bound to the given continuation, and that instance's
            // invokeSuspend runs straight away with Unit as its input.
            return ((FinishActivityCoroutine) (Object) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }

        FinishActivityCoroutine(Continuation<? super FinishActivityCoroutine> continuation) {
            super(2, (Continuation) continuation);
        }

        @Override
        public final Continuation<Unit> create(Object obj, Continuation<?> continuation) {
            return (Continuation<Unit>) (Continuation) new FinishActivityCoroutine((Continuation) continuation);
        }

        @Override
        public final Object invokeSuspend(Object result) {
            xe.i(result);
            // This is an inner class, so finish() closes the enclosing PermissionHelperActivity.
            finish();
            return Unit.INSTANCE;
        }
    }
}
