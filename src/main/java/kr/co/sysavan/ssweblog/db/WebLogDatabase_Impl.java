/*
 * Room implementation of WebLogDatabase for one table, WebLogEvent, which has a non-null text
 * event_json column and an autoincrement id. createOpenHelper wraps a version-1 delegate that
 * creates, drops, validates and opens the schema, and passes it to the configuration's SQLite
 * open-helper factory. When the database opens, the delegate stores the raw database and
 * initializes the invalidation tracker, which watches WebLogEvent only. eventDao lazily creates
 * one DAO per database instance using double-checked locking on a volatile field.
 */
package kr.co.sysavan.ssweblog.db;

import android.content.Context;

import dao.WebLogEventDao;
import dao.WebLogEventDao_Impl;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import migration.AutoMigrationSpec;
import migration.Migration;

import room.DatabaseConfiguration;
import room.InvalidationTracker;
import room.RoomDatabase;
import room.RoomOpenHelper;

import roomutil.DBUtil;
import roomutil.TableInfo;

import sqlitedb.SupportSQLiteDatabase;

import sqliteopen.SupportSQLiteOpenHelper;

public final class WebLogDatabase_Impl extends WebLogDatabase {
    /**
     * Volatile so that a DAO published by one thread is fully visible to threads reading it
     * outside the lock.
     */
    public volatile WebLogEventDao_Impl eventDao;

    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version; Room compares it with the stored version to decide between
        // creating and migrating.
        RoomOpenHelper openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public final void dropAllTables(SupportSQLiteDatabase db) {
                // Only the event table is dropped; room_master_table is left in place.
                db.execSQL("DROP TABLE IF EXISTS `WebLogEvent`");
                RoomDatabase roomDatabase = WebLogDatabase_Impl.this;
                List<RoomDatabase.Callback> callbacks = roomDatabase.callbacks;
                if (callbacks != null) {
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        roomDatabase.callbacks.get(i).getClass();
                    }
                }
            }

            @Override
            public final void onCreate() {
                RoomDatabase roomDatabase = WebLogDatabase_Impl.this;
                List<RoomDatabase.Callback> callbacks = roomDatabase.callbacks;
                if (callbacks != null) {
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        roomDatabase.callbacks.get(i).getClass();
                    }
                }
            }

            @Override
            public final void onOpen(SupportSQLiteDatabase db) {
                RoomDatabase roomDatabase = WebLogDatabase_Impl.this;
                // The raw database is stored first, then the invalidation tracker is set up on it,
                // and only then do registered callbacks receive onOpen.
                roomDatabase.database = db;
                WebLogDatabase_Impl.this.internalInitInvalidationTracker(db);
                List<RoomDatabase.Callback> callbacks = WebLogDatabase_Impl.this.callbacks;
                if (callbacks != null) {
                    int size = callbacks.size();
                    for (int i = 0; i < size; i++) {
                        WebLogDatabase_Impl.this.callbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public final void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `WebLogEvent` (`event_json` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                // room_master_table keeps the identity hash in one row with id 42; on later opens
                // Room checks it against the first hash passed to RoomOpenHelper below, which is
                // the same string.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '217838cb27a0abeb68556abca1943ace')");
            }

            @Override
            public final void onPostMigrate() {
            }

            @Override
            public final void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes FTS sync triggers before a migration runs; the schema here defines no
                // FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap columns = new HashMap<>(2);
                columns.put("event_json", new TableInfo.Column(0, 1, "event_json", "TEXT", null, true));
                columns.put("id", new TableInfo.Column(1, 1, "id", "INTEGER", null, true));
                HashSet foreignKeys = new HashSet<>(0);
                HashSet indices = new HashSet<>(0);
                TableInfo expected = new TableInfo("WebLogEvent", columns, foreignKeys, indices);
                TableInfo existing = TableInfo.read(db, "WebLogEvent");
                // Compares the expected columns with the live table; on a mismatch it returns a
                // failed result whose message shows both, and Room treats that as an error when
                // opening.
                if (!expected.equals(existing)) {
                    return new RoomOpenHelper.ValidationResult("WebLogEvent(kr.co.sysavan.ssweblog.db.entity.WebLogEvent).\n Expected:\n"
                            + expected + "\n Found:\n" + existing, false);
                }
                return new RoomOpenHelper.ValidationResult(null, true);
            }
        }, "217838cb27a0abeb68556abca1943ace", "5c06d0e64e4b571b41291d76a9f395db");
        Context context = configuration.context;
        // Checked after the delegate is built and before the factory is used; a null context stops
        // creation with IllegalArgumentException.
        if (context == null) {
            throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
        }
        SupportSQLiteOpenHelper.Configuration helperConfiguration = new SupportSQLiteOpenHelper.Configuration(context, configuration.name, openHelper, false);
        return configuration.sqliteOpenHelperFactory.create(helperConfiguration);
    }

    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap map = new HashMap<>();
        // The DAO needs no type converters, since the table holds only text and integer columns.
        map.put(WebLogEventDao.class, Collections.emptyList());
        return map;
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        HashMap shadowTables = new HashMap<>(0);
        HashMap viewTables = new HashMap<>(0);
        // There are no FTS or view tables, so both maps are empty and only WebLogEvent is tracked.
        return new InvalidationTracker(this, shadowTables, viewTables, "WebLogEvent");
    }

    @Override
    public final List getAutoMigrations() {
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override
    public final WebLogEventDao eventDao() {
        // Once the DAO exists it is returned without locking; the second null check inside the
        // lock stops two threads from each creating a DAO.
        if (eventDao != null) {
            return eventDao;
        }
        synchronized (this) {
            if (eventDao == null) {
                eventDao = new WebLogEventDao_Impl(this);
            }
            return eventDao;
        }
    }
}
