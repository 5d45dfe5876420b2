/*
 * Maps Global objects to rows of a two-column key-value table whose primary key is the caller's
 * globalKey. bindValues writes GLOBAL_KEY and GLOBAL_VALUE to bind indexes 1 and 2, and readEntity
 * reads them from cursor offsets 0 and 1. That order is fixed by the Properties ordinals and the
 * CREATE TABLE text, so these must change together. Each key maps to at most one stored value.
 */
package com.lanmenix.entity;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Table GLOBAL: one row per global key.
 */
public class GlobalDao extends AbstractDao<Global, String> {
    public static final String TABLENAME = "GLOBAL";

    /**
     * GlobalKey, ordinal 0, is the primary key. GlobalValue, ordinal 1, is plain text.
     */
    public static class Properties {
        public static final Property GlobalKey = new Property(0, String.class, "globalKey", true, "GLOBAL_KEY");
        public static final Property GlobalValue = new Property(1, String.class, "globalValue", false, "GLOBAL_VALUE");
    }

    public GlobalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // GLOBAL_VALUE may be NULL, so a key can exist with no value, while GLOBAL_KEY rejects
        // NULL and duplicates.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"GLOBAL\" (\"GLOBAL_KEY\" TEXT PRIMARY KEY NOT NULL, \"GLOBAL_VALUE\" TEXT)");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, Global entity) {
        // Nulls are left unbound: the statement's bindings are cleared before each insert.
        if (entity.getGlobalKey() != null) {
            stmt.bindString(1, entity.getGlobalKey());
        }
        if (entity.getGlobalValue() != null) {
            stmt.bindString(2, entity.getGlobalValue());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Global entity) {
        // Reuses the DatabaseStatement overload so null handling is the same for both statement
        // types.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block.
        return cursor.getString(offset);
    }

    @Override
    protected Global readEntity(Cursor cursor, int offset) {
        Global entity = new Global();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, Global entity, int offset) {
        // A NULL GLOBAL_VALUE comes back as a null value rather than an empty string.
        entity.setGlobalKey(cursor.getString(offset));
        entity.setGlobalValue(cursor.getString(offset + 1));
    }

    @Override
    protected String updateKeyAfterInsert(Global entity, long rowId) {
        // The key is the string the caller set, so the row id is discarded.
        return entity.getGlobalKey();
    }

    @Override
    protected String getKey(Global entity) {
        return entity == null ? null : entity.getGlobalKey();
    }

    @Override
    protected boolean hasKey(Global entity) {
        // save() updates when the key is set and inserts otherwise.
        return entity.getGlobalKey() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Allows an existing key's value to be overwritten through update().
        return true;
    }
}
