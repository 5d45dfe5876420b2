/*
 * Maps CardPic objects to rows of a three-column text table keyed by a picId string that the
 * caller sets. bindValues writes PIC_ID, PIC and PIC_VERSION to bind indexes 1 to 3, and
 * readEntity reads them back from cursor offsets 0 to 2. The Properties ordinals and the CREATE
 * TABLE statement fix that same order, and every one of these places must agree.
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
 * Table CARD_PIC: card pictures, keyed by account number plus card id.
 */
public class CardPicDao extends AbstractDao<CardPic, String> {
    public static final String TABLENAME = "CARD_PIC";

    /**
     * PicId is the primary-key property. Its ordinal, 0, is the cursor offset and bind index 1.
     */
    public static class Properties {
        public static final Property PicId = new Property(0, String.class, "picId", true, "PIC_ID");
        public static final Property Pic = new Property(1, String.class, "Pic", false, "PIC");
        public static final Property PicVersion = new Property(2, String.class, "PicVersion", false, "PIC_VERSION");
    }

    public CardPicDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // The quoted names are the SQL columns. PIC_ID rejects NULL and duplicates, while the
        // other two columns are free.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CARD_PIC\" (\"PIC_ID\" TEXT PRIMARY KEY NOT NULL, \"PIC\" TEXT, \"PIC_VERSION\" TEXT)");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CardPic entity) {
        // Nulls are left unbound: the statement's bindings are cleared before each insert.
        if (entity.getPicId() != null) {
            stmt.bindString(1, entity.getPicId());
        }
        if (entity.getPic() != null) {
            stmt.bindString(2, entity.getPic());
        }
        if (entity.getPicVersion() != null) {
            stmt.bindString(3, entity.getPicVersion());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CardPic entity) {
        // Adapts SQLiteStatement to greenDAO's statement interface so the same null checks apply
        // to both paths.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // Lets greenDAO look up the identity scope by key before building a full object.
        return cursor.getString(offset);
    }

    @Override
    protected CardPic readEntity(Cursor cursor, int offset) {
        CardPic entity = new CardPic();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, CardPic entity, int offset) {
        // The offsets follow the Property ordinals, so reordering the properties without changing
        // these reads swaps fields.
        entity.setPicId(cursor.getString(offset));
        entity.setPic(cursor.getString(offset + 1));
        entity.setPicVersion(cursor.getString(offset + 2));
    }

    @Override
    protected String updateKeyAfterInsert(CardPic entity, long rowId) {
        // The id is supplied by the caller, not generated, so the row id is not used.
        return entity.getPicId();
    }

    @Override
    protected String getKey(CardPic entity) {
        return entity == null ? null : entity.getPicId();
    }

    @Override
    protected boolean hasKey(CardPic entity) {
        // A null picId marks the entity as new for save().
        return entity.getPicId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Permits update() on existing CARD_PIC rows.
        return true;
    }
}
