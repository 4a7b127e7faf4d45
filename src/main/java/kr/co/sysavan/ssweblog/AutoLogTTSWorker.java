/*
 * Background job queued by AutoLogManager.accumulateTtsTime: a sends the stored TTS total through
 * sendTtsLog, which also zeroes it, and always returns a new ListenableWorker.a_2.c_2.
 */
package kr.co.sysavan.ssweblog;

import android.content.Context;

import androidx.work.CoroutineWorker;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

public final class AutoLogTTSWorker extends CoroutineWorker {
    @Override
    public final ListenableWorker.a_2.c_2 a() {
        AutoLogManager.sendTtsLog();
        ListenableWorker.a_2.c_2 success = new ListenableWorker.a_2.c_2();
        return success;
    }

    public AutoLogTTSWorker(Context appContext, WorkerParameters workerParams) {
        super(appContext, workerParams);
    }
}
