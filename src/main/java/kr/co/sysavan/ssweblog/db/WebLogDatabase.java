/*
 * Room database type for web-log events: it exposes the event DAO and a shared instance that
 * WebLogDatabaseFactory builds lazily, under synchronization, on first access.
 */
package kr.co.sysavan.ssweblog.db;

import dao.WebLogEventDao;

import room.RoomDatabase;

import stdlib.SynchronizedLazy;

public abstract class WebLogDatabase extends RoomDatabase {
    public static final SynchronizedLazy lazyDatabase;

    static {
        SynchronizedLazy lazy = new SynchronizedLazy(WebLogDatabaseFactory.INSTANCE);
        lazyDatabase = lazy;
    }

    public abstract WebLogEventDao eventDao();
}
