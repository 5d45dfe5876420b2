/*
 * Maps ReqResult objects to rows of a two-column table keyed by the caller-supplied requestId.
 * Each requestId therefore holds a single RESULT text. bindValues writes REQUEST_ID and RESULT to
 * bind indexes 1 and 2, and readEntity reads them back from cursor offsets 0 and 1. The order
 * follows the Properties ordinals and the CREATE TABLE text, and all of these must agree.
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
 * Table REQ_RESULT: the last reply of each request, keyed by its action name.
 */
public class ReqResultDao extends AbstractDao<ReqResult, String> {
    public static final String TABLENAME = "REQ_RESULT";

    /**
     * RequestId, ordinal 0, is the primary key. Result, ordinal 1, holds the text.
     */
    public static class Properties {
        public static final Property RequestId = new Property(0, String.class, "requestId", true, "REQUEST_ID");
        public static final Property Result = new Property(1, String.class, "result", false, "RESULT");
    }

    public ReqResultDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // A second insert with the same REQUEST_ID violates the primary key, so replacing a stored
        // result takes an update or an insert-or-replace.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"REQ_RESULT\" (\"REQUEST_ID\" TEXT PRIMARY KEY NOT NULL, \"RESULT\" TEXT)");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, ReqResult entity) {
        // Nulls are left unbound: the statement's bindings are cleared before each insert.
        if (entity.getRequestId() != null) {
            stmt.bindString(1, entity.getRequestId());
        }
        if (entity.getResult() != null) {
            stmt.bindString(2, entity.getResult());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ReqResult entity) {
        // Wraps the platform statement so the null checks in the other overload cover both write
        // paths.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // Reads only the key, at the first column of this entity's block.
        return cursor.getString(offset);
    }

    @Override
    protected ReqResult readEntity(Cursor cursor, int offset) {
        ReqResult entity = new ReqResult();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, ReqResult entity, int offset) {
        // The offset lets the same reads work when these columns follow other columns in a joined
        // cursor.
        entity.setRequestId(cursor.getString(offset));
        entity.setResult(cursor.getString(offset + 1));
    }

    @Override
    protected String updateKeyAfterInsert(ReqResult entity, long rowId) {
        // requestId is set by the caller, so the row id from the insert is not used.
        return entity.getRequestId();
    }

    @Override
    protected String getKey(ReqResult entity) {
        return entity == null ? null : entity.getRequestId();
    }

    @Override
    protected boolean hasKey(ReqResult entity) {
        // A null requestId makes save() insert rather than update.
        return entity.getRequestId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Permits update() to replace the stored result for an existing requestId.
        return true;
    }
}
