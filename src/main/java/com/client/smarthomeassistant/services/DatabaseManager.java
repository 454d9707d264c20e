/*
 * Caches server entities in a SQLite table keyed by entity_id, with each row storing the whole
 * entity as Gson JSON. getInstance must run first because it creates the shared helper bound to
 * the application context; the static getEntityById returns null until then. Writes go through Put
 * as upserts, either one at a time or in a single transaction for a full list. Reads parse rows
 * back with CommonUtil.inflate.
 */
package com.client.smarthomeassistant.services;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local copy of the server's entities: one row per entity_id holding the entity as JSON. Used from
 * the UI thread, the login task and the websocket thread, so every access is synchronized.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DB_NAME = "entities.db";
    private static final int DB_VERSION = 1;
    private static DatabaseManager mInstance;
    private final Context App_Context;

    private DatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        App_Context = context;
    }

    /**
     * One instance per application (a new application, as in each test, gets a new one).
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        Context App = context.getApplicationContext();
        // The instance is replaced whenever the application context differs by identity, so a new
        // application never reuses a helper tied to the old one.
        if (mInstance == null || mInstance.App_Context != App)
            mInstance = new DatabaseManager(App);
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE entities (entity_id TEXT PRIMARY KEY, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Null when the entity is unknown or no instance exists yet.
     */
    public static Entity getEntityById(String id) {
        DatabaseManager Db;
        // Only the read of mInstance holds the class lock; Get_Entity then locks the instance, so
        // the two locks are never held together.
        synchronized (DatabaseManager.class) {
            Db = mInstance;
        }
        if (Db == null || id == null)
            return null;
        return Db.Get_Entity(id);
    }

    private synchronized Entity Get_Entity(String id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM entities WHERE entity_id = ?", new String[]{id})) {
            // A stored row that fails to parse also yields null.
            return c.moveToFirst() ? CommonUtil.inflate(c.getString(0), Entity.class) : null;
        }
    }

    public synchronized List<Entity> getAutomations() {
        List<Entity> list = new ArrayList<>();
        // The automation.% pattern matches ids that start with that domain. Rows that fail to
        // parse add null entries to the list.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT json FROM entities WHERE entity_id LIKE ? ORDER BY entity_id", new String[]{"automation.%"})) {
            while (c.moveToNext())
                list.add(CommonUtil.inflate(c.getString(0), Entity.class));
        }
        return list;
    }

    public synchronized void clear() {
        getWritableDatabase().delete("entities", null, null);
    }

    public synchronized void updateTables(List<Entity> entities) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers the whole list. If any Put throws, endTransaction runs without
        // setTransactionSuccessful, and none of the rows are kept.
        db.beginTransaction();
        try {
            for (Entity e : entities)
                Put(db, e.entityId, e);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized void updateEntity(String id, Entity entity) {
        Put(getWritableDatabase(), id, entity);
    }

    private void Put(SQLiteDatabase db, String id, Entity entity) {
        ContentValues v = new ContentValues();
        v.put("entity_id", id);
        v.put("json", CommonUtil.GSON.toJson(entity));
        // CONFLICT_REPLACE on the entity_id primary key makes the insert an upsert, so writing the
        // same id twice leaves one row.
        db.insertWithOnConflict("entities", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
