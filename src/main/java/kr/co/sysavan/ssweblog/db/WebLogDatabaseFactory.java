/*
 * Supplies the value for WebLogDatabase.lazyDatabase. Each invoke builds a new Room database named
 * "ssweblog_db" on the application context, so callers share one instance by going through the
 * lazy holder.
 */
package kr.co.sysavan.ssweblog.db;

import android.app.Application;

import functions.Function0;

import kr.co.sysavan.sscore.AppHolder;

import lambdas.Lambda;

import room.RoomDatabase;

public final class WebLogDatabaseFactory extends Lambda implements Function0 {
    public static final WebLogDatabaseFactory INSTANCE = new WebLogDatabaseFactory();

    public WebLogDatabaseFactory() {
        super(0);
    }

    @Override
    public final Object invoke() {
        Application application = AppHolder.getApplication();
        // No migrations or other builder options are set before build.
        Object o = new RoomDatabase.Builder(application, WebLogDatabase.class, "ssweblog_db").build();
        return (WebLogDatabase) o;
    }

}
