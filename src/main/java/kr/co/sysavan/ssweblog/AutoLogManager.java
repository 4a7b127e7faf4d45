/*
 * Tracks text-to-speech playback time in shared preferences and reports it as a "tts" event, along
 * with a one-time "ubid" event and a throttled "start_app" event. accumulateTtsTime adds the time
 * since ttsStartTime to the stored "tts_sum". It then either sends the sum at once or queues an
 * AutoLogTTSWorker, tagged "ssweblog.sendtts", to run ten minutes later on a connected network.
 * Callback e cancels that queued work, restarts the clock and drops a sum last saved over ten
 * minutes ago, while f banks the elapsed time. sendTtsLog finishes through resetTtsState, which
 * zeroes both stored values.
 */
package kr.co.sysavan.ssweblog;

import android.content.SharedPreferences;

import androidx.lifecycle.c_2;
import androidx.lifecycle.m_2;

import collections.EmptyMap;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kr.co.sysavan.sscore.AppHolder;
import kr.co.sysavan.sscore.Logger;
import kr.co.sysavan.sscore.SSCore;
import kr.co.sysavan.sscore.TimeKeeper;
import kr.co.sysavan.sscore.UserPreferences;

import stdlib.Pair;

import util.KotlinUtils;

import work.Constraints;
import work.NetworkType;
import work.OneTimeWorkRequest;

import workimpl.WorkManagerImpl;

import worktasks.TaskExecutor;

import workutils.CancelWorkByTagRunnable;

public final class AutoLogManager implements c_2 {
    public static final AutoLogManager INSTANCE = new AutoLogManager();
    /**
     * 600 seconds, used both as the worker's initial delay and as the age after which e discards a
     * stored sum.
     */
    public static final long TTS_FLUSH_DELAY_SECONDS = TimeUnit.MINUTES.toSeconds(10);
    /**
     * Start of the chunk not yet added to tts_sum, in epoch millis; e sets it, and each enabled
     * accumulateTtsTime call moves it forward.
     */
    public static long ttsStartTime;

    private AutoLogManager() {}

    public static void accumulateTtsTime(boolean flush) {
        if (!SSWebLog.ttsLogEnabled) {
            return;
        }
        long now = System.currentTimeMillis();
        SharedPreferences savedPrefs = SSWebLog.getPrefs();
        long chunkTime = now - ttsStartTime;
        long totalTime = savedPrefs.getLong("tts_sum", 0) + chunkTime;
        // The clock moves forward before the threshold check, so a chunk that leaves the total at
        // 1000 ms or less is dropped, not carried over. Example: stored 4000 plus chunk 2500 gives
        // 6500, which is saved.
        ttsStartTime = now;
        if ((totalTime <= 1000L)) return;

        SharedPreferences prefs = SSWebLog.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();

        // tts_last_time records when the sum was last saved; e compares it against the ten-minute
        // window.
        editor.putLong("tts_last_time", now);
        editor.putLong("tts_sum", totalTime);
        editor.apply();

        if (flush) {
            // Immediate send: sendTtsLog reads back the sum just applied, then zeroes it.
            sendTtsLog();
        } else {
            // Send the stored time later, once a network connection is available
            Constraints.Builder constraintsBuilder = new Constraints.Builder();
            constraintsBuilder.requiredNetworkType = NetworkType.CONNECTED;
            Constraints constraints = new Constraints(constraintsBuilder);
            OneTimeWorkRequest.Builder totalDiff = new OneTimeWorkRequest.Builder(AutoLogTTSWorker.class);
            totalDiff.workSpec.constraints = constraints;
            totalDiff.tags.add("ssweblog.sendtts");
            long totalDelay = TTS_FLUSH_DELAY_SECONDS;
            totalDiff.workSpec.initialDelay = TimeUnit.SECONDS.toMillis(totalDelay);
            // Rejects a delay that, added to the current time, would pass Long.MAX_VALUE.
            if (Long.MAX_VALUE - System.currentTimeMillis() <= totalDiff.workSpec.initialDelay) {
                throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!");
            }
            WorkManagerImpl workManager = WorkManagerImpl.getInstance(AppHolder.getApplication());
            OneTimeWorkRequest build = totalDiff.build();
            List list = Collections.singletonList(build);
            // Queued as a one-element list; e cancels it by the same tag, so a resumed session
            // keeps adding to the stored sum instead of it being sent.
            workManager.enqueue(list);
            String msg = "reserved TTS Work";
            Logger.debug(SSWebLog.logger, msg);
        }
    }

    @Override
    public final void e(m_2 owner) {
        // "ubid" is logged only while sent_ubid is false, and the flag is set right after logging;
        // this class only ever sets it, never clears it.
        if (SSWebLog.ubidLogEnabled && !SSWebLog.getPrefs().getBoolean("sent_ubid", false)) {
            String str = "ubid";
            Map params = EmptyMap.INSTANCE;
            SSWebLog.log(str, params);
            SharedPreferences prefs = SSWebLog.getPrefs();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("sent_ubid", true);
            editor.apply();
        }

        if (SSWebLog.startAppLogEnabled) {
            String userType;
            // Reads paid_user under the UserPreferences class lock. A missing value defaults to
            // "free" and a null becomes an empty string; only "paid" marks a paid user.
            synchronized (UserPreferences.class) {
                String key = "paid_user".toLowerCase(Locale.ROOT);
                userType = ((SharedPreferences) UserPreferences.lazyPrefs.getValue()).getString(key, "free");
                if (userType == null) {
                    userType = "";
                }
            }
            boolean isPaidUser = "paid".equals(userType);
            TimeKeeper sessionTracker = SSWebLog.startAppTime;
            // Logs "start_app" at most once every ten minutes
            if (System.currentTimeMillis() - sessionTracker.lastTime > 600.0F * 1000) {
                String pu = isPaidUser ? "y" : "n";

                String str = "start_app";
                Pair pair = new Pair("pu", pu);
                Map params = KotlinUtils.mapOf(pair);
                SSWebLog.log(str, params);
                sessionTracker.lastTime = System.currentTimeMillis();
            }
        }

        if (SSWebLog.ttsLogEnabled) {
            WorkManagerImpl tmp;
            tmp = WorkManagerImpl.getInstance(AppHolder.getApplication());
            CancelWorkByTagRunnable cancelWork = new CancelWorkByTagRunnable(tmp, "ssweblog.sendtts", true);
            ((TaskExecutor) tmp.taskExecutor).executeOnBackgroundThread(cancelWork);
            ttsStartTime = System.currentTimeMillis();
            long lastSaved = SSWebLog.getPrefs().getLong("tts_last_time", 0L);
            // A sum last saved more than 600 seconds ago is discarded. One saved nine minutes ago
            // stays, and the next accumulateTtsTime adds to it.
            if (System.currentTimeMillis() - lastSaved > TimeUnit.SECONDS.toMillis(TTS_FLUSH_DELAY_SECONDS)) {
                resetTtsState();
            }
        }
    }

    @Override
    public final void f(m_2 owner) {
        // Banks the time since ttsStartTime and leaves the send to the delayed worker.
        accumulateTtsTime(false);
    }

    public static void sendTtsLog() {
        long sumLong = SSWebLog.getPrefs().getLong("tts_sum", 0);
        if (sumLong > 0) {
            // Integer division drops partial seconds, so 6500 ms becomes 6 s.
            long timeInSeconds = sumLong / 1000;
            Logger logger = SSWebLog.logger;
            // Totals of a day or more are not sent
            if (timeInSeconds < TimeUnit.HOURS.toSeconds(24)) {
                Logger.info(logger, "logTTS: " + timeInSeconds + "s");
                String fromTo = SSWebLog.getLogSource();
                Map timeValue = KotlinUtils.mapOf(new Pair("stime", timeInSeconds));
                String str = "tts";
                boolean flag = false;
                boolean isSilent = false;
                SSWebLog.logEvent(str, fromTo, flag, timeValue, isSilent);
            } else if (timeInSeconds >= TimeUnit.HOURS.toSeconds(24)) {
                String msg = "ignored logTTS. time is too large. " + timeInSeconds + "s";
                Logger.DefaultImpls.log(logger, Logger.Level.Warning, msg, null);
            }
        }
        // The reset runs whether or not anything was sent, so oversized totals are discarded too.
        resetTtsState();
    }

    public static void resetTtsState() {
        SharedPreferences prefs = SSWebLog.getPrefs();
        SharedPreferences.Editor editor = prefs.edit();
        long ts = 0L;
        editor.putLong("tts_last_time", ts);
        editor.putLong("tts_sum", ts);
        editor.apply();
    }

    static {
        // Runs when the class initializes, such as on first access to INSTANCE. It registers the
        // handler that feeds app-state booleans into accumulateTtsTime.
        SSCore.appStateListeners.add(AutoLogToggleHandler.INSTANCE);
    }

    @Override
    public final void a(m_2 owner) {
    }

    @Override
    public final void onDestroy() {
    }

    @Override
    public final void b(m_2 owner) {
    }

    @Override
    public final void d(m_2 owner) {
    }
}
