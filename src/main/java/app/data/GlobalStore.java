/*
 * Key-value access to the Global table: a load returns null for an unknown key, and a save upserts
 * the value.
 */
package app.data;

import com.lanmenix.entity.Global;

class GlobalStore {
    static String loadGlobal(String key) {
        Global global=DaoHolder.globalDao().load(key);
        return global==null?null:global.getGlobalValue();
    }

    static void saveGlobal(String key,String value) {
        Global global=new Global(key,value);
        DaoHolder.globalDao().insertOrReplace(global);
    }
}
