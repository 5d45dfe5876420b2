/*
 * Keeps lists of picture records in one process-wide LRU cache whose capacity is an eighth of the
 * VM's maximum heap, counted in the same units that sizeOf returns.
 */
package app.api;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

public class BitmapCache extends LruCache<String, ArrayList<HashMap<String, Object>>> {
    public static BitmapCache getInstance(){
        return InstanceHolder.instance;
    }

    @Override
    protected int sizeOf(String key, ArrayList<HashMap<String, Object>> value) {
        // An entry's size is the sum over its records of bitmap byte count plus id length, so each
        // map must hold a Bitmap under "Pic" and a String under "PicId"; e.g. a 480x800 ARGB_8888
        // bitmap with a 36-char id counts 1,536,036.
        int size = 0;
        for (HashMap<String, Object> map : value) {
            Bitmap bitmap = (Bitmap) map.get("Pic");
            String picId = (String) map.get("PicId");
            size += bitmap.getByteCount() + picId.length();
        }
        return size;
    }

    @Override
    protected void entryRemoved(boolean evicted, String key, ArrayList<HashMap<String, Object>> oldValue, ArrayList<HashMap<String, Object>> newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    private BitmapCache() {
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    //单例模式
    private static class InstanceHolder {
        private static final BitmapCache instance = new BitmapCache();
    }
}
