/*
 * Keeps each account's card packages in the CardPackage table and returns them as maps with the
 * keys EPID, EPName and IsSelf. loadPackage fetches one row by its composite key, and loadPackages
 * returns all rows whose AccNum matches. savePackages replaces an account's whole set: it deletes
 * the account's rows, then inserts the new ones.
 */
package app.data;

import com.lanmenix.entity.CardPackage;
import com.lanmenix.entity.CardPackageDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

class CardPackageStore {

    /**
     * 从数据库中获取卡包信息
     */
    static HashMap<String, String> loadPackage(String accNum, String epId) {
        // The key is plain concatenation: accNum A1 and epId 07 give A107, the same key
        // savePackages builds.
        String packId = accNum + epId;
        CardPackage cp = DaoHolder.cardPackageDao().load(packId);
        if (cp == null) {
            return null;
        } else {
            HashMap<String, String> epValue = new HashMap<>();
            epValue.put("EPID", cp.getEPID());
            epValue.put("EPName", cp.getEPName());
            epValue.put("IsSelf", cp.getIsSelf());
            return epValue;
        }
    }

    static ArrayList<HashMap<String, String>> loadPackages(String accNum) {
        List<CardPackage> list = DaoHolder.cardPackageDao().queryBuilder().where(CardPackageDao.Properties.AccNum.eq(accNum)).list();
        ArrayList<HashMap<String, String>> availableCardPack = new ArrayList<>();
        for (CardPackage cp : list) {
            HashMap<String, String> map = new HashMap<>();
            map.put("EPID", cp.getEPID());
            map.put("EPName", cp.getEPName());
            map.put("IsSelf", cp.getIsSelf());
            availableCardPack.add(map);
        }
        return availableCardPack;
    }

    /**
     * 保存卡包信息到数据库
     */
    static void savePackages(String accNum, ArrayList<HashMap<String, String>> packages) {
        // An empty list returns before the delete, so the account's stored packages stay as they
        // were and are not cleared.
        if (packages.size() == 0) {
            return;
        }
        ArrayList<CardPackage> list = new ArrayList<>();
        for (HashMap<String, String> item : packages) {
            CardPackage cp = new CardPackage();
            String epId = item.get("EPID");
            cp.setPackageId(accNum + epId);
            cp.setAccNum(accNum);
            cp.setEPID(epId);
            cp.setEPName(item.get("EPName"));
            cp.setIsSelf(item.get("IsSelf"));
            list.add(cp);
        }
        // 服务器已不再列出的本账户卡片从表中删除
        DaoHolder.cardPackageDao().queryBuilder().where(CardPackageDao.Properties.AccNum.eq(accNum))
                .buildDelete().executeDeleteWithoutDetachingEntities();
        // The insert runs after the delete so that only these rows remain for the account. Entries
        // that share an EPID also share a key, so the last one wins.
        DaoHolder.cardPackageDao().insertOrReplaceInTx(list);
    }
}
