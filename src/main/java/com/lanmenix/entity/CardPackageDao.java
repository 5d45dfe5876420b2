/*
 * Maps CardPackage objects to rows of a five-column text table whose primary key is the
 * caller-supplied packageId. On writes, bindValues copies the five getters into bind indexes 1 to
 * 5. On reads, readEntity copies cursor columns offset to offset plus 4 back through the setters.
 * The order PACKAGE_ID, ACC_NUM, EPID, EPNAME, IS_SELF is shared by the Properties ordinals, the
 * CREATE TABLE text and both of those methods, so adding or moving a column means editing all of
 * them together. IS_SELF is held as text, not as a boolean column.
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
 * Table CARD_PACKAGE: card packages, keyed by account number plus EPID and queried by account number.
 */
public class CardPackageDao extends AbstractDao<CardPackage, String> {
    public static final String TABLENAME = "CARD_PACKAGE";

    /**
     * The fourth argument marks PackageId alone as the primary key. The last argument is the SQL
     * column name, which for EPName is EPNAME.
     */
    public static class Properties {
        public static final Property PackageId = new Property(0, String.class, "packageId", true, "PACKAGE_ID");
        public static final Property AccNum = new Property(1, String.class, "AccNum", false, "ACC_NUM");
        public static final Property EPID = new Property(2, String.class, "EPID", false, "EPID");
        public static final Property EPName = new Property(3, String.class, "EPName", false, "EPNAME");
        public static final Property IsSelf = new Property(4, String.class, "IsSelf", false, "IS_SELF");
    }

    public CardPackageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // Only PACKAGE_ID carries constraints. Any of the other four columns may be NULL, and a
        // second row with an existing PACKAGE_ID violates the primary key.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"CARD_PACKAGE\" (\"PACKAGE_ID\" TEXT PRIMARY KEY NOT NULL, \"ACC_NUM\" TEXT, \"EPID\" TEXT, \"EPNAME\" TEXT, \"IS_SELF\" TEXT)");
    }

    @Override
    protected void bindValues(DatabaseStatement stmt, CardPackage entity) {
        // Nulls are left unbound: the statement's bindings are cleared before each insert.
        if (entity.getPackageId() != null) {
            // Index 1 is the key. A null packageId stays unbound and becomes NULL, which the NOT
            // NULL constraint rejects.
            stmt.bindString(1, entity.getPackageId());
        }
        if (entity.getAccNum() != null) {
            stmt.bindString(2, entity.getAccNum());
        }
        if (entity.getEPID() != null) {
            stmt.bindString(3, entity.getEPID());
        }
        if (entity.getEPName() != null) {
            stmt.bindString(4, entity.getEPName());
        }
        if (entity.getIsSelf() != null) {
            stmt.bindString(5, entity.getIsSelf());
        }
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CardPackage entity) {
        // Both statement types end in the single DatabaseStatement version, so the index mapping
        // is kept in one method.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key column is first in the block, so it is read at the offset itself.
        return cursor.getString(offset);
    }

    @Override
    protected CardPackage readEntity(Cursor cursor, int offset) {
        CardPackage entity = new CardPackage();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    protected void readEntity(Cursor cursor, CardPackage entity, int offset) {
        // Column NULLs come back from getString as null, so unset fields round-trip as null.
        entity.setPackageId(cursor.getString(offset));
        entity.setAccNum(cursor.getString(offset + 1));
        entity.setEPID(cursor.getString(offset + 2));
        entity.setEPName(cursor.getString(offset + 3));
        entity.setIsSelf(cursor.getString(offset + 4));
    }

    @Override
    protected String updateKeyAfterInsert(CardPackage entity, long rowId) {
        // packageId is a text key chosen by the caller, so the row id passed in is ignored.
        return entity.getPackageId();
    }

    @Override
    protected String getKey(CardPackage entity) {
        return entity == null ? null : entity.getPackageId();
    }

    @Override
    protected boolean hasKey(CardPackage entity) {
        // An entity with a packageId is treated as stored, so save() updates rather than inserts
        // it.
        return entity.getPackageId() != null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Allows in-place updates of existing rows matched by PACKAGE_ID.
        return true;
    }
}
