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
 * Table USER_DATA: one row per account value, keyed by account number plus value name.
 */
public class UserDataDao extends AbstractDao<UserData, String> {
    public static final String TABLENAME = "USER_DATA";

    public static class Properties {
        public static final Property Key = new Property(0, String.class, "key", true, "KEY");
        public static final Property Value = new Property(1, String.class, "value", false, "VALUE");
    }

    public UserDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"USER_DATA\" (\"KEY\" TEXT PRIMARY KEY NOT NULL, \"VALUE\" TEXT)");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, UserData entity) {
        // Nulls are left unbound: the statement's bindings are cleared before each insert.
        if (entity.getKey() != null) {
            stmt.bindString(1, entity.getKey());
        }
        if (entity.getValue() != null) {
            stmt.bindString(2, entity.getValue());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, UserData entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset);
    }

    @Override
    protected UserData readEntity(Cursor cursor, int offset) {
        UserData entity = new UserData();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, UserData entity, int offset) {
        entity.setKey(cursor.getString(offset));
        entity.setValue(cursor.getString(offset + 1));
    }

    @Override
    protected String updateKeyAfterInsert(UserData entity, long rowId) {
        return entity.getKey();
    }

    @Override
    protected String getKey(UserData entity) {
        return entity == null ? null : entity.getKey();
    }

    @Override
    protected boolean hasKey(UserData entity) {
        return entity.getKey() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
