/*
 * Reads and writes AdvicePic rows through the shared session in DaoHolder. loadPics filters the
 * rows by news number and turns each row into a map with the keys Pic and PicId. savePic upserts a
 * single row.
 */
package app.data;

import com.lanmenix.entity.AdvicePic;
import com.lanmenix.entity.AdvicePicDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class AdvicePicStore {

    /**
     * 从数据库中获取新闻图片信息
     */
    static ArrayList<HashMap<String,String>> loadPics(String newsNum) {
        List<AdvicePic> list=DaoHolder.advicePicDao().queryBuilder().where(AdvicePicDao.Properties.NewsNum.eq(newsNum)).list();
        // The result is never null; it stays empty when no row matches newsNum.
        ArrayList<HashMap<String,String>> availableAdvicePic = new ArrayList<>();
        for(AdvicePic ap:list){
            HashMap<String,String> map=new HashMap<>();
            map.put("Pic",ap.getPic());
            map.put("PicId",ap.getPicId());
            availableAdvicePic.add(map);
        }
        return availableAdvicePic;
    }

    /**
     * 保存新闻图片信息到数据库
     */
    static void savePic(String picId,String pic,String newsNum){
        AdvicePic ap=new AdvicePic(picId,pic,newsNum);
        // insertOrReplace overwrites an existing row with the same key instead of failing on the
        // duplicate.
        DaoHolder.advicePicDao().insertOrReplace(ap);
    }
}
