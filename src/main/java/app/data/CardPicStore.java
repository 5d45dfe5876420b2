/*
 * Stores card pictures per account under the key accNum+picId. The picture and its version are
 * read in two separate loads, and a missing row gives null or -1.
 */
package app.data;

import com.lanmenix.entity.CardPic;

class CardPicStore {

    /**
     * 从数据库中获取卡图片信息
     */
    static String loadCardPic(String accNum, String picId) {
        String dbKey = accNum + picId;
        CardPic cardPic = DaoHolder.cardPicDao().load(dbKey);
        return cardPic == null ? null : cardPic.getPic();
    }

    static int loadCardPicVersion(String accNum, String picId) {
        String dbKey = accNum + picId;
        CardPic cardPic = DaoHolder.cardPicDao().load(dbKey);
        // The version text is parsed to int, so a non-numeric stored value throws
        // NumberFormatException.
        return cardPic == null ? -1 : Integer.parseInt(cardPic.getPicVersion());
    }

    /**
     * 保存卡图片信息到数据库
     */
    static void saveCardPic(String accNum, String picId, String pic, String picVersion) {
        String dbKey = accNum + picId;
        CardPic cardPic = new CardPic(dbKey, pic, picVersion);
        DaoHolder.cardPicDao().insertOrReplace(cardPic);
    }
}
