/*
 * Builds one DAO for each of the seven tables from the configs that DaoMaster prepared, then
 * registers each DAO under its entity class. After that, session-wide calls such as insert or load
 * on an entity reach the right DAO, while the getters hand out a specific DAO. The DAOs live as
 * long as the session, and the identity scope type chosen at construction applies to all of them.
 */
package com.lanmenix.entity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one DAO per table; each DAO gets its own copy of the table's config and identity scope.
 */
public class DaoSession extends AbstractDaoSession {
    private final AdvicePicDao advicePicDao;
    private final BusinessPhotoDao businessPhotoDao;
    private final CardPackageDao cardPackageDao;
    private final CardPicDao cardPicDao;
    private final GlobalDao globalDao;
    private final ReqResultDao reqResultDao;
    private final UserDataDao userDataDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Every DAO must be built before the registerDao calls below, which hand the finished
        // instances to the base session.
        advicePicDao = new AdvicePicDao(config(daoConfigMap, AdvicePicDao.class, type), this);
        businessPhotoDao = new BusinessPhotoDao(config(daoConfigMap, BusinessPhotoDao.class, type), this);
        cardPackageDao = new CardPackageDao(config(daoConfigMap, CardPackageDao.class, type), this);
        cardPicDao = new CardPicDao(config(daoConfigMap, CardPicDao.class, type), this);
        globalDao = new GlobalDao(config(daoConfigMap, GlobalDao.class, type), this);
        reqResultDao = new ReqResultDao(config(daoConfigMap, ReqResultDao.class, type), this);
        userDataDao = new UserDataDao(config(daoConfigMap, UserDataDao.class, type), this);
        registerDao(AdvicePic.class, advicePicDao);
        registerDao(BusinessPhoto.class, businessPhotoDao);
        registerDao(CardPackage.class, cardPackageDao);
        registerDao(CardPic.class, cardPicDao);
        registerDao(Global.class, globalDao);
        registerDao(ReqResult.class, reqResultDao);
        registerDao(UserData.class, userDataDao);
    }

    private static DaoConfig config(Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap, Class<? extends AbstractDao<?, ?>> daoClass, IdentityScopeType type) {
        // Cloning gives this session its own identity scope instead of sharing one through the
        // common map. A DAO class missing from the map makes get return null, and clone then
        // throws.
        DaoConfig config = daoConfigMap.get(daoClass).clone();
        // type decides caching: Session keeps loaded entities by key, and None keeps none.
        config.initIdentityScope(type);
        return config;
    }

    public AdvicePicDao getAdvicePicDao() {
        return advicePicDao;
    }

    public BusinessPhotoDao getBusinessPhotoDao() {
        return businessPhotoDao;
    }

    public CardPackageDao getCardPackageDao() {
        return cardPackageDao;
    }

    public CardPicDao getCardPicDao() {
        return cardPicDao;
    }

    public GlobalDao getGlobalDao() {
        return globalDao;
    }

    public ReqResultDao getReqResultDao() {
        return reqResultDao;
    }

    public UserDataDao getUserDataDao() {
        return userDataDao;
    }
}
