/*
 * Lists the seven tables of one database. createAllTables issues each CREATE statement, and the
 * constructor registers each DAO class so a config exists for it. newSession passes those configs
 * to a DaoSession. A new table needs an entry in both lists and in DaoSession.
 */
package com.lanmenix.entity;

import android.content.Context;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Knows the seven tables of the local database and opens sessions on it.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper as the database version, where a higher number than the stored one
     * triggers the upgrade path instead of onCreate.
     */
    public static final int SCHEMA_VERSION = 1;

    public static void createAllTables(Database db, boolean ifNotExists) {
        AdvicePicDao.createTable(db, ifNotExists);
        BusinessPhotoDao.createTable(db, ifNotExists);
        CardPackageDao.createTable(db, ifNotExists);
        CardPicDao.createTable(db, ifNotExists);
        GlobalDao.createTable(db, ifNotExists);
        ReqResultDao.createTable(db, ifNotExists);
        UserDataDao.createTable(db, ifNotExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AdvicePicDao.class);
        registerDaoClass(BusinessPhotoDao.class);
        registerDaoClass(CardPackageDao.class);
        registerDaoClass(CardPicDao.class);
        registerDaoClass(GlobalDao.class);
        registerDaoClass(ReqResultDao.class);
        registerDaoClass(UserDataDao.class);
    }

    @Override
    public DaoSession newSession() {
        // Session scope makes repeated loads of the same key return the same object while the
        // session is in use.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables on first use.
     */
    public static class DevOpenHelper extends DatabaseOpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // Called only when the database file is new, so plain CREATE TABLE without IF NOT
            // EXISTS is used.
            createAllTables(db, false);
        }
    }
}
