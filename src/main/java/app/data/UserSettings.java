/*
 * Facade over the package-private stores. Global settings are read and written by fixed key in the
 * Global table. Per-user settings, card packages and card pictures are keyed by the current
 * account number, which getAccNum reads from the AccNum global, so most per-account methods depend
 * on that value being stored first. If it is unset, string concatenation turns the null into the
 * text null, and rows get keys such as nullPassword. Flags are stored as the strings 1 and 0, and
 * readers treat anything but 1, including a missing row, as false.
 */
package app.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 共享参数 通过greendao存储在数据库中
 * For Global and UserData
 * 针对Global和UserData的各种操作
 */
public class UserSettings {
    public static String getVerifyType() {
        return GlobalStore.loadGlobal("verifyType");
    }

    public static boolean isLoggedIn() {
        String status = GlobalStore.loadGlobal("loginStatus");
        return status != null && status.equals("1");
    }

    public static boolean isMsgCodeEnabled() {
        String value = GlobalStore.loadGlobal("MsgCode");
        return value != null && value.equals("1");
    }

    public static boolean isOnlyPhoneNum() {
        String value = GlobalStore.loadGlobal("OnlyPhoneNum");
        return value != null && value.equals("1");
    }

    public static boolean isPayFingerPrint() {
        // The read uses the current account, so changing AccNum changes which fingerprint and
        // shape flags are seen.
        String status = UserDataStore.loadUserData(getAccNum(), "payFingerPrint");
        return status != null && status.equals("1");
    }

    public static boolean isUnlockFingerPrint() {
        String status = UserDataStore.loadUserData(getAccNum(), "unlockFingerPrint");
        return status != null && status.equals("1");
    }

    public static boolean isUnlockShape() {
        String status = UserDataStore.loadUserData(getAccNum(), "unlockShape");
        return status != null && status.equals("1");
    }

    /**
     * Every later call that uses getAccNum then goes to the new account's rows. Nothing is copied
     * or cleared.
     */
    public static void setAccNum(String accNum) {
        GlobalStore.saveGlobal("AccNum",accNum);
    }

    public static void saveAdvicePic(String picId,String pic,String newsNum) {
        AdvicePicStore.savePic(picId,pic,newsNum);
    }

    /**
     * Shares its key space with the named setters: setGlobal("loginStatus", "1") has the same
     * effect as setLoginStatus(true).
     */
    public static void setGlobal(String key, String value) {
        GlobalStore.saveGlobal(key, value);
    }

    public static void saveBusinessPhoto(String id, String photo, String version) {
        BusinessPhotoStore.savePhoto(id, photo, version);
    }

    /**
     * Replaces the current account's stored package list. An empty list leaves the stored list
     * unchanged, because CardPackageStore returns early.
     */
    public static void savePackages(ArrayList<HashMap<String, String>> packages) {
        String accNum = getAccNum();
        CardPackageStore.savePackages(accNum,packages);
    }

    public static void saveCardPic(String picId, String pic, String picVersion) {
        String accNum=getAccNum();
        CardPicStore.saveCardPic(accNum,picId,pic,picVersion);
    }

    public static void setBankCardNum(String cardNum) {
        String accNum=getAccNum();
        UserDataStore.saveUserData(accNum,"BankCardNum",cardNum);
    }

    public static void setDefaultCard(String defaultCard) {
        String accNum=getAccNum();
        UserDataStore.saveUserData(accNum,"DefaultCard",defaultCard);
    }

    public static void setLanguage(int language) {
        String accNum=getAccNum();
        // Stored as text through concatenation. getLanguage parses it back and returns 1 when no
        // row exists.
        UserDataStore.saveUserData(accNum,"language",language+"");
    }

    public static void setLoginCode(String loginCode) {
        GlobalStore.saveGlobal("loginCode",loginCode);
    }

    public static void setLoginNum(String loginNum) {
        GlobalStore.saveGlobal("loginNum",loginNum);
    }

    public static void setLoginResult(String loginResult) {
        GlobalStore.saveGlobal("loginResult",loginResult);
    }

    public static void setUserRole(String userRole) {
        GlobalStore.saveGlobal("userRole",userRole);
    }

    public static void setLoginToken(String token) {
        GlobalStore.saveGlobal("loginToken",token);
    }

    public static void setLoginType(String loginType) {
        GlobalStore.saveGlobal("loginType",loginType);
    }

    public static void setPassword(String password) {
        String accNum=getAccNum();
        UserDataStore.saveUserData(accNum,"Password",password);
    }

    /**
     * The tag is used directly as the ReqResult row key, with no account prefix, so every account
     * reads and writes the same result for a tag.
     */
    public static void saveReqResult(String tag,String result){
        ReqResultStore.saveReqResult(tag,result);
    }

    public static void setServerAddress(String serverAddress) {
        GlobalStore.saveGlobal("serverAddress",serverAddress);
    }

    public static void setSessionId(String sessionId) {
        GlobalStore.saveGlobal("sessionID",sessionId);
    }

    /**
     * Read-modify-write counter: a missing or empty value starts at 1; otherwise the stored number
     * plus one is saved and returned, so a stored 2 becomes 3. A non-numeric stored value throws
     * NumberFormatException.
     */
    public static int incrementTimes() {
        String accNum=getAccNum();
        String times=UserDataStore.loadUserData(accNum,"Times");
        if(times==null||times.equals("")){
            UserDataStore.saveUserData(accNum,"Times","1");
            return 1;
        }else{
            int count=Integer.parseInt(times)+1;
            UserDataStore.saveUserData(accNum,"Times",count+"");
            return count;
        }
    }

    public static void setShapeKey(String shapeKey) {
        String accNum=getAccNum();
        UserDataStore.saveUserData(accNum,"shapeKey",shapeKey);
    }

    /**
     * Stores 0 rather than deleting the row, so the next incrementTimes parses 0, adds one and
     * returns 1.
     */
    public static void resetTimes() {
        String accNum=getAccNum();
        UserDataStore.saveUserData(accNum,"Times","0");
    }

    /**
     * Takes the account number as a parameter instead of calling getAccNum, so it can write a
     * photo for any account.
     */
    public static void setUserPhoto(String accNum, String photo) {
        UserDataStore.saveUserData(accNum,"userPhoto",photo);
    }

    /**
     * Returns null while no AccNum global has been stored.
     */
    public static String getAccNum() {
        return GlobalStore.loadGlobal("AccNum");
    }

    public static void setVerifyType(String verifyType) {
        GlobalStore.saveGlobal("verifyType",verifyType);
    }

    public static ArrayList<HashMap<String,String>> loadAdvicePics(String newsNum) {
        return AdvicePicStore.loadPics(newsNum);
    }

    public static void setCheckLoginStatus(boolean status) {
        GlobalStore.saveGlobal("checkLoginStatus",status?"1":"0");
    }

    public static String getGlobal(String key) {
        return GlobalStore.loadGlobal(key);
    }

    public static void setPayFingerPrint(boolean flag) {
        UserDataStore.saveUserData(getAccNum(), "payFingerPrint", flag ? "1" : "0");
    }

    /**
     * Business photos are keyed only by id and are not tied to an account.
     */
    public static String loadBusinessPhoto(String id) {
        return BusinessPhotoStore.loadPhoto(id);
    }

    public static void setUnlockFingerPrint(boolean flag) {
        UserDataStore.saveUserData(getAccNum(), "unlockFingerPrint", flag ? "1" : "0");
    }

    public static int loadBusinessPhotoVersion(String id) {
        return BusinessPhotoStore.loadPhotoVersion(id);
    }

    public static void setDefaultPwd(String defaultPwd) {
        UserDataStore.saveUserData(getAccNum(), "IsDefaultPWD", defaultPwd);
    }

    public static HashMap<String, String> loadPackage(String epId) {
        String accNum=getAccNum();
        // Returns null when the current account has no package with this EPID.
        return CardPackageStore.loadPackage(accNum,epId);
    }

    public static void setLoginStatus(boolean flag) {
        GlobalStore.saveGlobal("loginStatus",flag?"1":"0");
    }

    public static ArrayList<HashMap<String, String>> loadPackages() {
        return CardPackageStore.loadPackages(getAccNum());
    }

    public static void setQuestionSetted(String setted) {
        UserDataStore.saveUserData(getAccNum(), "QuestionSetted", setted);
    }

    public static void setUnlockShape(boolean flag) {
        UserDataStore.saveUserData(getAccNum(), "unlockShape", flag ? "1" : "0");
    }

    public static String loadCardPic(String picId) {
        return CardPicStore.loadCardPic(getAccNum(),picId);
    }

    /**
     * Keyed by the current account, so the same picId has a separate version for each account.
     */
    public static int loadCardPicVersion(String picId) {
        return CardPicStore.loadCardPicVersion(getAccNum(),picId);
    }

    public static String getBankNum() {
        String bankNum = UserDataStore.loadUserData(getAccNum(), "BankCardNum");
        // A missing card number reads as the string 0, not null. An empty stored string is
        // returned unchanged.
        return bankNum == null ? "0" : bankNum;
    }

    public static String getDefaultCard() {
        String defaultCard = UserDataStore.loadUserData(getAccNum(), "DefaultCard");
        // Fallback order: the stored DefaultCard if it is non-empty, then the EPID of the first
        // package the query returns, then 0. Nothing is written back, so the fallback is worked
        // out again on each call.
        if (defaultCard == null || defaultCard.equals("")) {
            ArrayList<HashMap<String, String>> cards = loadPackages();
            if (cards == null || cards.size() == 0) {
                defaultCard = "0";
            } else {
                defaultCard = cards.get(0).get("EPID");
            }
        }
        return defaultCard;
    }

    public static String getDefaultPwd() {
        return UserDataStore.loadUserData(getAccNum(), "IsDefaultPWD");
    }

    public static int getLanguage() {
        String language=UserDataStore.loadUserData(getAccNum(),"language");
        // A missing row gives 1, and a non-numeric stored value throws NumberFormatException.
        return language==null?1:Integer.parseInt(language);
    }

    public static String getLoginNum() {
        return GlobalStore.loadGlobal("loginNum");
    }

    public static String getLoginResult() {
        return GlobalStore.loadGlobal("loginResult");
    }

    public static String getUserRole() {
        return GlobalStore.loadGlobal("userRole");
    }

    /**
     * Reads the same loginNum key as getLoginNum, since no separate login-name entry is stored.
     */
    public static String getLoginName() {
        return GlobalStore.loadGlobal("loginNum");
    }

    public static String getPassword() {
        return UserDataStore.loadUserData(getAccNum(),"Password");
    }

    public static String getReqResult(String tag) {
        return ReqResultStore.loadReqResult(tag);
    }

    public static String getQuestionSetted() {
        return UserDataStore.loadUserData(getAccNum(), "QuestionSetted");
    }

    public static String getServerAddress() {
        return GlobalStore.loadGlobal("serverAddress");
    }

    public static String getSessionId() {
        return GlobalStore.loadGlobal("sessionID");
    }

    public static String getShapeKey() {
        return UserDataStore.loadUserData(getAccNum(),"shapeKey");
    }

    /**
     * Pairs with setUserPhoto: the caller supplies the account number.
     */
    public static String getUserPhoto(String accNum) {
        return UserDataStore.loadUserData(accNum,"userPhoto");
    }
}
