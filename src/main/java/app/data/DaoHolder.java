/*
 * Holds the one greenDAO DaoSession that every store in this package uses, and hands out its DAOs
 * through package-private accessors. init must run first: until then session is null, and each
 * accessor throws NullPointerException.
 */
package app.data;

import android.content.Context;

import com.lanmenix.entity.AdvicePicDao;
import com.lanmenix.entity.BusinessPhotoDao;
import com.lanmenix.entity.CardPackageDao;
import com.lanmenix.entity.CardPicDao;
import com.lanmenix.entity.DaoMaster;
import com.lanmenix.entity.DaoSession;
import com.lanmenix.entity.GlobalDao;
import com.lanmenix.entity.ReqResultDao;
import com.lanmenix.entity.UserDataDao;

import org.greenrobot.greendao.database.Database;

public class DaoHolder {
    private static DaoSession session;

    static AdvicePicDao advicePicDao() {
        return session.getAdvicePicDao();
    }

    static BusinessPhotoDao businessPhotoDao() {
        return session.getBusinessPhotoDao();
    }

    static CardPackageDao cardPackageDao() {
        return session.getCardPackageDao();
    }

    static CardPicDao cardPicDao() {
        return session.getCardPicDao();
    }

    static GlobalDao globalDao() {
        return session.getGlobalDao();
    }

    static ReqResultDao reqResultDao() {
        return session.getReqResultDao();
    }

    static UserDataDao userDataDao() {
        return session.getUserDataDao();
    }

    public static void init(Context context) {
        // Later init calls keep the first session, even when they pass a different Context.
        if (session == null) {
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, "scp50v1.db");
            // Opens or creates scp50v1.db. DevOpenHelper drops and recreates all tables when the
            // schema version rises.
            Database db = helper.getWritableDb();
            DaoMaster daoMaster = new DaoMaster(db);
            session = daoMaster.newSession();
        }
    }
}
