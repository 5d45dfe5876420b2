/*
 * Looks up and upserts BusinessPhoto rows by photo id through DaoHolder's session. The two loaders
 * each fetch the row on their own, and a missing row gives null for the photo and -1 for the
 * version.
 */
package app.data;

import com.lanmenix.entity.BusinessPhoto;

class BusinessPhotoStore {

    /**
     * 从数据库中获取业务图片信息
     */
    static String loadPhoto(String businessPhotoId) {
        BusinessPhoto bp=DaoHolder.businessPhotoDao().load(businessPhotoId);
        return bp==null?null:bp.getPhoto();
    }

    static int loadPhotoVersion(String businessPhotoId) {
        BusinessPhoto bp=DaoHolder.businessPhotoDao().load(businessPhotoId);
        // The version is stored as text and parsed here, so a non-numeric stored value throws
        // NumberFormatException.
        return bp==null?-1:Integer.parseInt(bp.getPhotoVersion());
    }

    /**
     * 保存业务图片信息到数据库
     */
    static void savePhoto(String photoId,String photo,String photoVersion) {
        BusinessPhoto bp=new BusinessPhoto(photoId,photo,photoVersion);
        DaoHolder.businessPhotoDao().insertOrReplace(bp);
    }
}
