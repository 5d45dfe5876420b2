/*
 * Maps AdvicePic objects to rows of a three-column text table keyed by a caller-supplied picture
 * id. greenDAO fills statements through bindValues and builds objects through readEntity. Both
 * follow the column order PIC_ID, PIC, NEWS_NUM that is fixed by the Properties ordinals and the
 * CREATE TABLE statement, so these three must change together.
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
 * Table ADVICE_PIC: news pictures, keyed by picture id and queried by news number.
 */
public class AdvicePicDao extends AbstractDao<AdvicePic, String> {
    public static final String TABLENAME = "ADVICE_PIC";

    /**
     * The ordinals 0 to 2 are the cursor offsets readEntity reads from, and the true flag marks
     * PicId as the primary key.
     */
    public static class Properties {
        public static final Property PicId = new Property(0, String.class, "PicId", true, "PIC_ID");
        public static final Property Pic = new Property(1, String.class, "Pic", false, "PIC");
        public static final Property NewsNum = new Property(2, String.class, "NewsNum", false, "NEWS_NUM");
    }

    public AdvicePicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false, the statement fails if the table already exists. PIC_ID is NOT
        // NULL, so SQLite rejects a row whose id is null.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"ADVICE_PIC\" (\"PIC_ID\" TEXT PRIMARY KEY NOT NULL, \"PIC\" TEXT, \"NEWS_NUM\" TEXT)");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, AdvicePic entity) {
        // Nulls are left unbound: the statement's bindings are cleared before each insert.
        if (entity.getPicId() != null) {
            stmt.bindString(1, entity.getPicId());
        }
        if (entity.getPic() != null) {
            stmt.bindString(2, entity.getPic());
        }
        if (entity.getNewsNum() != null) {
            stmt.bindString(3, entity.getNewsNum());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AdvicePic entity) {
        // Wraps the raw statement so both overloads share one binding routine. Bind indexes start
        // at 1, one above each Property ordinal.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset);
    }

    @Override
    protected AdvicePic readEntity(Cursor cursor, int offset) {
        AdvicePic entity = new AdvicePic();
        // Both overloads fill objects through the three-argument version, so column reading lives
        // in one place.
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, AdvicePic entity, int offset) {
        entity.setPicId(cursor.getString(offset));
        entity.setPic(cursor.getString(offset + 1));
        entity.setNewsNum(cursor.getString(offset + 2));
    }

    @Override
    protected String updateKeyAfterInsert(AdvicePic entity, long rowId) {
        // The key is a text value set by the caller, so the SQLite row id is ignored and the
        // entity's own id is returned.
        return entity.getPicId();
    }

    @Override
    protected String getKey(AdvicePic entity) {
        return entity == null ? null : entity.getPicId();
    }

    @Override
    protected boolean hasKey(AdvicePic entity) {
        // save() inserts when this is false and updates by key when it is true.
        return entity.getPicId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Lets update() rewrite an existing row matched by PIC_ID.
        return true;
    }
}
