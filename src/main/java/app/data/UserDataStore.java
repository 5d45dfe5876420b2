/*
 * Per-account key-value store whose row key is accNum joined to the setting name: A1 and Password
 * give A1Password. A missing row loads as null, and a save overwrites the old value.
 */
package app.data;

import com.lanmenix.entity.UserData;

class UserDataStore {

    /**
     * 从数据库中获取用户信息
     */
    static String loadUserData(String accNum, String key) {
        String dbKey = accNum + key;
        UserData ud = DaoHolder.userDataDao().load(dbKey);
        return ud == null ? null : ud.getValue();
    }

    /**
     * 保存用户信息到数据库
     */
    static void saveUserData(String accNum, String key, String value) {
        String dbKey = accNum + key;
        UserData ud = new UserData(dbKey, value);
        DaoHolder.userDataDao().insertOrReplace(ud);
    }
}
