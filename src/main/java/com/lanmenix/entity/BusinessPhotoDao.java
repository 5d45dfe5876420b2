/*
 * Maps BusinessPhoto objects to rows of a three-column text table whose primary key is the
 * business number string supplied by the caller. greenDAO binds entities into statements through
 * bindValues and rebuilds them from cursors through readEntity. The column order BUSINESS_NUM,
 * PHOTO, PHOTO_VERSION appears in the Properties ordinals, the CREATE TABLE text, the bind indexes
 * and the cursor offsets, and all four must stay in step.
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
 * Table BUSINESS_PHOTO: business photos, keyed by business number.
 */
public class BusinessPhotoDao extends AbstractDao<BusinessPhoto, String> {
    public static final String TABLENAME = "BUSINESS_PHOTO";

    /**
     * The ordinal of each Property equals its cursor offset from the row start and is one less
     * than its bind index. BusinessNum is the key.
     */
    public static class Properties {
        public static final Property BusinessNum = new Property(0, String.class, "BusinessNum", true, "BUSINESS_NUM");
        public static final Property Photo = new Property(1, String.class, "Photo", false, "PHOTO");
        public static final Property PhotoVersion = new Property(2, String.class, "PhotoVersion", false, "PHOTO_VERSION");
    }

    public BusinessPhotoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // PHOTO and PHOTO_VERSION accept NULL, but BUSINESS_NUM does not, so an entity without a
        // business number cannot be stored.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"BUSINESS_PHOTO\" (\"BUSINESS_NUM\" TEXT PRIMARY KEY NOT NULL, \"PHOTO\" TEXT, \"PHOTO_VERSION\" TEXT)");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, BusinessPhoto entity) {
        // Nulls are left unbound: the statement's bindings are cleared before each insert.
        if (entity.getBusinessNum() != null) {
            stmt.bindString(1, entity.getBusinessNum());
        }
        if (entity.getPhoto() != null) {
            stmt.bindString(2, entity.getPhoto());
        }
        if (entity.getPhotoVersion() != null) {
            stmt.bindString(3, entity.getPhotoVersion());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, BusinessPhoto entity) {
        // Routes the platform statement through greenDAO's wrapper so the binding logic exists
        // only once.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // Reads the key alone, from the first column of this entity's block, without building the
        // object.
        return cursor.getString(offset);
    }

    @Override
    protected BusinessPhoto readEntity(Cursor cursor, int offset) {
        BusinessPhoto entity = new BusinessPhoto();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, BusinessPhoto entity, int offset) {
        // offset lets the same code read this entity's columns when they sit after other columns
        // in a joined cursor.
        entity.setBusinessNum(cursor.getString(offset));
        entity.setPhoto(cursor.getString(offset + 1));
        entity.setPhotoVersion(cursor.getString(offset + 2));
    }

    @Override
    protected String updateKeyAfterInsert(BusinessPhoto entity, long rowId) {
        // No key is generated on insert. The business number already set on the entity stays its
        // key.
        return entity.getBusinessNum();
    }

    @Override
    protected String getKey(BusinessPhoto entity) {
        // A null entity yields a null key instead of throwing.
        return entity == null ? null : entity.getBusinessNum();
    }

    @Override
    protected boolean hasKey(BusinessPhoto entity) {
        // Decides between insert and update in save(): an entity without a business number is
        // inserted.
        return entity.getBusinessNum() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
