package app.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * 生成带时间戳和签名的接口请求语句
 */
public class RequestBuilder {
    /**
     * 支付查询
     */
    public static String payRecordQuery(String payRecNum) {
        return buildSignedQuery(new String[]{"PayRecNum"}, payRecNum);
    }

    /**
     * 卡交易流水
     *
     * @param AccNum      用户编号
     * @param CardAccNum  卡帐号
     * @param EPID        子项目Id
     * @param WalletNum   钱包编号
     * @param TypeNum     交易类型
     * @param BeginRecNum 开始条数
     * @param Count       查询条数
     * @return 接口请求语句
     */
    public static String cardRecordQuery(String AccNum, String CardAccNum, String EPID, String WalletNum, String TypeNum, String BeginRecNum, String Count) {
        String[] names = new String[]{"AccNum", "CardAccNum", "EPID", "WalletNum", "TypeNum", "BeginRecNum", "Count"};
        return buildSignedQuery(names, AccNum, CardAccNum, EPID, WalletNum, TypeNum, BeginRecNum, Count);
    }

    /**
     * 月账单统计
     *
     * @param AccNum 用户编号
     * @param Month  月份
     * @param EPID   子项目Id
     * @return 接口请求语句
     */
    public static String monthBillQuery(String AccNum, String Month, String EPID) {
        String[] names = new String[]{"AccNum", "Month", "EPID"};
        return buildSignedQuery(names, AccNum, Month, EPID);
    }

    /**
     * 根据用户编号获取业务设备信息列表
     *
     * @param AccNum      用户编号
     * @param BusinessId  业务编号
     * @param DeviceNum   设备编号
     * @param CardAccNum 账户号码
     * @return 接口请求语句
     */
    public static String businessDeviceQuery(String AccNum, String BusinessId, String DeviceNum, String CardAccNum) {
        String[] names = new String[]{"AccNum", "BusinessId", "DeviceNum", "CardAccNum"};
        return buildSignedQuery(names, AccNum, BusinessId, DeviceNum, CardAccNum);
    }

    /**
     * 获取卡交易流水
     *
     * @param AccNum      用户编号
     * @param CardAccNum  卡帐号
     * @param BeginRecNum 开始条数
     * @param Count       查询条数
     * @return 接口请求语句
     */
    public static String cardRecordPageQuery(String AccNum, String CardAccNum, String BeginRecNum, String Count) {
        String[] names = new String[]{"AccNum", "CardAccNum", "BeginRecNum", "Count"};
        return buildSignedQuery(names, AccNum, CardAccNum, BeginRecNum, Count);
    }

    /**
     * 获取支付类型列表
     *
     * @param Type   类型
     * @param Params 参数
     */
    public static String typeParamsQuery(String Type, String Params) {
        String[] names = new String[]{"Type", "Params"};
        return buildSignedQuery(names, Type, Params);
    }

    /**
     * 校验通用账户编号
     *
     * @param AccNum 用户编号
     * @param EPID   子项目Id
     */
    public static String accountEpidQuery(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "EPID"};
        return buildSignedQuery(names, AccNum, EPID);
    }

    /**
     * 获取信息详情
     *
     * @param AccNum  用户编号
     * @param NewsNum 新闻编号
     */
    public static String newsQuery(String AccNum, String NewsNum) {
        String[] names = new String[]{"AccNum", "NewsNum"};
        return buildSignedQuery(names, AccNum, NewsNum);
    }

    /**
     * 开始、条数查询
     *
     * @param AccNum      用户编号
     * @param BeginRecNum 开始记录数
     * @param Count       请求的记录数
     */
    public static String pagedRecordQuery(String AccNum, String BeginRecNum, String Count) {
        String[] names = new String[]{"AccNum", "BeginRecNum", "Count"};
        return buildSignedQuery(names, AccNum, BeginRecNum, Count);
    }

    /**
     * 所有记录数查询
     *
     * @param AccNum    用户编号
     * @param BeginRecNum 开始记录数
     * @param EndRecNum 结束记录数
     * @param AllRecSum 请求所有记录
     */
    public static String allRecordsQuery(String AccNum, String BeginRecNum, String EndRecNum, String AllRecSum) {
        String[] names = new String[]{"AccNum", "BeginRecNum", "EndRecNum", "AllRecSum"};
        return buildSignedQuery(names, AccNum, BeginRecNum, EndRecNum, AllRecSum);
    }

    /**
     * 核对码及卡号查询
     *
     * @param AccNum     用户编号
     * @param AuthCode   核对码
     * @param CardAccNum 账户号码
     * @return 接口请求语句
     */
    public static String authCodeQuery(String AccNum, String AuthCode, String CardAccNum) {
        String[] names = new String[]{"AccNum", "AuthCode", "CardAccNum"};
        return buildSignedQuery(names, AccNum, AuthCode, CardAccNum);
    }

    /**
     * 订单号及卡号查询
     *
     * @param AccNum     用户编号
     * @param OrderNum   订单编号
     * @param CardAccNum 账户号码
     * @return 接口请求语句
     */
    public static String orderQuery(String AccNum, String OrderNum, String CardAccNum) {
        String[] names = new String[]{"AccNum", "OrderNum", "CardAccNum"};
        return buildSignedQuery(names, AccNum, OrderNum, CardAccNum);
    }

    /**
     * 请求充值支付
     *
     * @param EPID        子项目Id
     * @param AccNum      用户编号
     * @param CardAccNum  账户号码
     * @param InEWalletNum 充值钱包编号
     * @param MonTrans    充值金额
     * @param PayChannelId 支付方式
     * @return 接口请求语句
     */
    public static String inEWalletPayRequest(String EPID, String AccNum, String CardAccNum, String InEWalletNum, String MonTrans, String PayChannelId) {
        String[] names = new String[]{"EPID", "AccNum", "CardAccNum", "InEWalletNum", "MonTrans", "PayChannelId", "PayOrigin", "Url"};
        return buildSignedQuery(names, EPID, AccNum, CardAccNum, InEWalletNum, MonTrans, PayChannelId, "2", "callback://lanmenixPayCallBack");
    }

    /**
     * 支付来源查询
     *
     * @param EPID 子项目Id
     */
    static String payOriginQuery(String EPID) {
        String[] names = new String[]{"EPID", "PayOrigin"};
        return buildSignedQuery(names, EPID, "2");
    }

    /**
     * 基础请求
     */
    public static String baseRequest() {
        return buildSignedQuery(null);
    }

    /**
     * 根据用户编号及卡帐号查询
     *
     * @param AccNum     用户编号
     * @param CardAccNum 账户号码
     * @return 接口请求语句
     */
    public static String cardAccountQuery(String AccNum, String CardAccNum) {
        String[] names = new String[]{"AccNum", "CardAccNum"};
        return buildSignedQuery(names, AccNum, CardAccNum);
    }

    /**
     * 用户帐户基本信息查询
     *
     * @param AccNum 用户编号
     * @param EPID   子项目ID
     * @return 接口请求语句
     */
    public static String accountProfileQuery(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "EPID"};
        return buildSignedQuery(names, AccNum, EPID);
    }

    public static String currentTimestampRequest() {
        return buildSignedQuery(null);
    }

    private static String computeSign(String[] names, String[] values) {
        // 去掉Sign本身，按参数名排序后拼接对应的参数值，加盐后取MD5
        String[] partNames = new String[names.length - 1];
        for (int i = 0; i < names.length; i++) {
            if (i == 0) {
                partNames[i] = names[i];
            }
            if (i > 1) {
                partNames[i - 1] = names[i];
            }
        }

        String[] sortedNames = new String[partNames.length];
        System.arraycopy(partNames, 0, sortedNames, 0, partNames.length);
        Arrays.sort(sortedNames);

        StringBuilder sb = new StringBuilder();
        for (String sortedName : sortedNames) {
            for (int i = 0; i < partNames.length; i++) {
                if (sortedName.equals(partNames[i])) {
                    sb.append(values[i]).append("|");
                    break;
                }
            }
        }
        sb.append("YOUR_SIGN_SALT");
        return CryptoUtil.md5(sb.toString());
    }

    /**
     * 获取当前余额
     *
     * @param AccNum 用户编号
     * @param EPID   项目id
     */
    public static String balanceQuery(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "EPID"};
        return buildSignedQuery(names, AccNum, EPID);
    }

    /**
     * 获取时间戳
     *
     * @return 时间戳
     */
    public static String currentTimestamp() {
        Calendar now = Calendar.getInstance(Locale.CHINA);
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);

        return year + String.format(Locale.CHINA, "%02d", month)
                + String.format(Locale.CHINA, "%02d", day)
                + String.format(Locale.CHINA, "%02d", hour)
                + String.format(Locale.CHINA, "%02d", minute)
                + String.format(Locale.CHINA, "%02d", second);
    }

    /**
     * 今日日期
     *
     * @return 当前日期
     */
    public static String currentDate() {
        Calendar now = Calendar.getInstance(Locale.CHINA);
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        return year + String.format(Locale.CHINA, "%02d", month)
                + String.format(Locale.CHINA, "%02d", day);
    }

    /**
     * 用户登录
     *
     * @param UsrNumber             账号
     * @param LoginType             账号类型
     * @param MsgCode               短信验证码
     * @param DeviceModel           手机型号
     * @param APPVersion            应用版本
     * @param NetType               网络状态
     * @param OSVersion             系统版本
     * @param IMEI                  IMEI号
     */
    public static String loginRequest(String UsrNumber, String LoginType, String MsgCode, String DeviceModel, String APPVersion, String NetType, String OSVersion, String IMEI) {
        String[] names = new String[]{"UsrNumber", "LoginType", "MsgCode", "DeviceNum", "DeviceModel", "OSType", "APPVersion", "NetType", "OSVersion", "IMEI"};
        return buildSignedQuery(names, UsrNumber, LoginType, MsgCode, "0", DeviceModel, "1", APPVersion, NetType, OSVersion, IMEI);
    }

    /**
     * 钱包余额查询
     *
     * @param AccNum    用户编号
     * @param EPID      子项目ID
     * @param WalletNum 钱包编号
     * @return 接口请求语句
     */
    public static String walletQuery(String AccNum, String EPID, String WalletNum) {
        String[] names = new String[]{"AccNum", "EPID", "WalletNum"};
        return buildSignedQuery(names, AccNum, EPID, WalletNum);
    }

    /**
     * 查询项目开通状态
     *
     * @param AccNum 用户编号
     * @param EPID   子项目ID
     * @return 接口请求语句
     */
    static String epidStatusQuery(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "EPID"};
        return buildSignedQuery(names, AccNum, EPID);
    }

    public static String ticketRequest() {
        return buildSignedQuery(null);
    }

    /**
     * 根据账户号码请求二维码
     *
     * @param AccNum    用户编号
     * @param Type      二维码类型
     * @param CardNum   卡号
     * @param DeviceNum 设备编号
     * @param ReaderNum 读卡器编号
     * @param QRTime    二维码时间
     */
    public static String qrCodeRequest(String AccNum, String Type, String CardNum, String DeviceNum, String ReaderNum, String QRTime) {
        String[] names = new String[]{"AccNum", "Type", "CardNum", "DeviceNum", "ReaderNum", "QRTime"};
        return buildSignedQuery(names, AccNum, Type, CardNum, DeviceNum, ReaderNum, QRTime);
    }

    /**
     * 项目开通查询
     *
     * @param AccNum 用户编号
     * @param EPID   子项目ID
     * @return 接口请求语句
     */
    static String epidDetailQuery(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "EPID"};
        return buildSignedQuery(names, AccNum, EPID);
    }

    /**
     * 用户消费
     *
     * @param AccNum     用户编号
     * @param OrderNum   交易流水号
     * @param CardAccNum 账户号码
     * @param Password   支付密码
     * @return 接口请求语句
     */
    public static String signedPayRequest(String AccNum, String OrderNum, String CardAccNum, String Password, String appSecret) {
        String[] names = new String[]{"AccNum", "OrderNum", "CardAccNum", "Password"};
        return buildSignedQuery(names, AccNum, OrderNum, CardAccNum, CryptoUtil.encryptDes(Password, appSecret));
    }

    /**
     * 用户注册
     *
     * @param UsrNumber   账号
     * @param LoginType   登录类型
     * @param Password    密码
     * @param MsgCode     短信验证码
     * @param DeviceModel 手机型号
     * @param APPVersion  应用版本
     * @param NetType     网络类型
     * @param OSVersion   系统版本
     * @param IMEI        IMEI号
     */
    public static String accountLoginRequest(String UsrNumber, String LoginType, String Password, String MsgCode, String DeviceModel, String APPVersion, String NetType, String OSVersion, String IMEI) {
        String[] names = new String[]{"UsrNumber", "LoginType", "Password", "MsgCode", "DeviceNum", "DeviceModel", "OSType", "APPVersion", "NetType", "OSVersion", "IMEI"};
        return buildSignedQuery(names, UsrNumber, LoginType, Password, MsgCode, "0", DeviceModel, "1", APPVersion, NetType, OSVersion, IMEI);
    }

    /**
     * 转让金额
     *
     * @param OutAccNum      用户编号
     * @param OutCardAccNum  账户号码
     * @param OutWalletNum 钱包编号
     * @param InAccNum       接收转让用户名
     * @param InCardAccNum   接收转让用户的卡号
     * @param Password       转让密码
     * @param Money          转让金额
     * @return 接口请求语句
     */
    public static String transferRequest(String OutAccNum, String OutCardAccNum, String OutWalletNum, String InAccNum, String InCardAccNum, String Password, String Money, String appSecret) {
        String[] names = new String[]{"OutAccNum", "OutCardAccNum", "OutWalletNum", "InAccNum", "InCardAccNum", "Money", "Password"};
        return buildSignedQuery(names, OutAccNum, OutCardAccNum, OutWalletNum, InAccNum, InCardAccNum, Money, CryptoUtil.encryptDes(Password, appSecret));
    }

    /**
     * 修改密码
     *
     * @param AccNum      用户编号
     * @param OldPassword 原始密码
     * @param NewPassword 新密码
     * @return 接口请求语句
     */
    public static String changePasswordRequest(String AccNum, String OldPassword, String NewPassword, String appSecret) {
        String[] names = new String[]{"AccNum", "OldPassword", "NewPassword"};

        return buildSignedQuery(names, AccNum, CryptoUtil.encryptDes(OldPassword, appSecret), CryptoUtil.encryptDes(NewPassword, appSecret));
    }

    /**
     * 修改支付选项
     * @param AccNum     用户编号
     * @param CardAccNum 账户号码
     * @param EPID       子项目ID
     * @param Opt        选项
     */
    public static String optionRequest(String AccNum, String CardAccNum, String EPID, String Opt) {
        String[] names = new String[]{"AccNum", "CardAccNum", "EPID", "Opt"};
        return buildSignedQuery(names, AccNum, CardAccNum, EPID, Opt);
    }

    /**
     * 时间段消费类型支付
     * @param CardAccNum 卡帐号
     * @param DeviceNum 设备编号
     * @param Money 金额
     * @param WalletNum 钱包编号
     * @param OptNum 自定义参数
     * @param BusinessId 业务编号
     * @param DurationID 时间段编号
     * @param Password 支付密码
     */
    public static String durationPayRequest(String CardAccNum, String DeviceNum, String Money, String WalletNum, String OptNum, String BusinessId, String DurationID, String Password, String appSecret) {
        String[] names = new String[]{"CardAccNum", "DeviceNum", "Money", "WalletNum", "OptNum", "BusinessId", "DurationID", "Password"};
        return buildSignedQuery(names, CardAccNum, DeviceNum, Money, WalletNum, OptNum, BusinessId, DurationID, CryptoUtil.encryptDes(Password, appSecret));
    }

    /**
     * 银行卡充值
     * @param AccNum 用户编号
     * @param CardAccNum 账户号
     * @param EPID 子项目编号
     * @param BankCardNum 银行卡编码
     * @param InEWalletNum 充值钱包编号
     * @param MonTrans 充值金额
     * @param Password 密码
     */
    public static String bankCardBindRequest(String AccNum, String CardAccNum, String EPID, String BankCardNum, String InEWalletNum, String MonTrans, String Password, String appSecret) {
        String[] names = new String[]{"AccNum", "CardAccNum", "EPID", "BankCardNum", "InEWalletNum", "MonTrans", "TransInterfaceType", "Password"};
        return buildSignedQuery(names, AccNum, CardAccNum, EPID, BankCardNum, InEWalletNum, MonTrans, "2", CryptoUtil.encryptDes(Password, appSecret));
    }

    /**
     * 设置安全问题
     * @param AccNum           用户编号
     * @param QuestionID       安全问题编号
     * @param QuestionContent  安全问题内容
     * @param Answer           安全问题答案
     * @param Password 登录密码
     */
    public static String securityQuestionRequest(String AccNum, String QuestionID, String QuestionContent, String Answer, String Password, String appSecret) {
        String[] names = new String[]{"AccNum", "QuestionID", "QuestionContent", "Answer", "Password"};
        return buildSignedQuery(names, AccNum, QuestionID, QuestionContent, Answer, CryptoUtil.encryptDes(Password, appSecret));
    }

    /**
     * 月账单查询
     * @param AccNum 用户编号
     * @param Month 月份
     * @param EPID 子项目ID
     */
    public static String monthStatementQuery(String AccNum, String Month, String EPID) {
        String[] names = new String[]{"AccNum", "Month", "EPID"};
        return buildSignedQuery(names, AccNum, Month, EPID);
    }

    /**
     * 开通、关闭项目
     * @param CardAccNum 账户号码
     * @param EPID 子项目ID
     * @param OptType 操作类型
     * @param Password 密码
     */
    public static String optTypeRequest(String CardAccNum, String EPID, String OptType, String Password, String appSecret) {
        String[] names = new String[]{"CardAccNum", "EPID", "OptType", "Password"};
        String cryptPassword = CryptoUtil.encryptDes(Password, appSecret);
        return buildSignedQuery(names, CardAccNum, EPID, OptType, cryptPassword);
    }

    /**
     * 校验通用账户编号及密码
     * @param AccNum 用户编号
     * @param Password 登录密码
     */
    static String passwordQuery(String AccNum, String Password, String appSecret) {
        String[] names = new String[]{"AccNum", "Password"};
        String encryptPassword = CryptoUtil.encryptDes(Password, appSecret);
        return buildSignedQuery(names, AccNum, encryptPassword);
    }

    /**
     * 重置密码
     * @param UsrNumber 账号
     * @param NewPassword 新密码
     * @param QuestionID 问题ID
     * @param Answer 答案
     */
    public static String resetPasswordRequest(String UsrNumber, String NewPassword, String QuestionID, String Answer, String appSecret) {
        String[] names = new String[]{"UsrNumber", "NewPassword", "QuestionID", "Answer"};
        return buildSignedQuery(names, UsrNumber, CryptoUtil.encryptDes(NewPassword, appSecret), QuestionID, Answer);
    }

    /**
     * 忘记密码
     * @param UsrNumber 账号
     * @param QuestionID 问题ID
     * @param Answer 答案
     */
    public static String questionAnswerRequest(String UsrNumber, String QuestionID, String Answer) {
        String[] names = new String[]{"UsrNumber","QuestionID","Answer" };
        return buildSignedQuery(names,UsrNumber, QuestionID, Answer);
    }

    /**
     * 交易关键字查询
     * @param AccNum 用户编号
     * @param CardAccNum 账户号码
     * @param Keywords 关键字
     * @param BeginRecNum 开始条数
     * @param Count 条数
     */
    public static String keywordSearchRequest(String AccNum, String CardAccNum, String Keywords, String BeginRecNum, String Count) {
        String[] names = new String[]{"AccNum", "CardAccNum", "Keywords", "BeginRecNum", "Count"};
        return buildSignedQuery(names, AccNum, CardAccNum, Keywords, BeginRecNum, Count);
    }

    /**
     * 意见反馈
     * @param AccNum 用户编号
     * @param Title 标题
     * @param Content 反馈内容
     * @param Pic 图片
     */
    public static String feedbackRequest(String AccNum, String Title, String Content, String Pic) {
        String[] names = new String[]{"AccNum", "Title", "Content", "Pic"};
        return buildSignedQuery(names, AccNum, Title, Content, Pic);
    }

    /**
     * 根据电话查询账户
     * @param PhoneNum 电话号码
     */
    public static String phoneQuery(String PhoneNum) {
        String[] names = new String[]{"PhoneNum"};
        return buildSignedQuery(names, PhoneNum);
    }

    private static String buildSignedQuery(String[] names, String ...values){
        // 前两个参数固定为Time和Sign
        String[] newNames;
        if (names == null) {
            newNames = new String[2];
        }else{
            newNames = new String[names.length + 2];
            System.arraycopy(names, 0, newNames, 2, names.length);
        }
        newNames[0] = "Time";
        newNames[1] = "Sign";

        String[] newValues = new String[values.length + 1];
        newValues[0] = currentTimestamp();
        if (newValues.length > 1) {
            System.arraycopy(values, 0, newValues, 1, values.length);
        }

        StringBuilder sb = buildQueryPairs(newNames, newValues);
        sb.deleteCharAt(0);
        String result = sb.toString();
        ApiHelper.log(result);
        return result;
    }

    /**
     * EPID及账号查询
     * @param AccNum 用户编号
     * @param EPID 子项目ID
     * @return 接口请求语句
     */
    public static String epidLookupQuery(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "EPID"};
        return buildSignedQuery(names, AccNum, EPID);
    }

    /**
     * 用户钱包消费
     * @param AccNum      用户编号
     * @param BusinessId  业务编号
     * @param CardAccNum  账户号码
     * @param DeviceNum   设备编号
     * @param Money       支付金额
     * @param DurationId  时间段编号
     * @param Password    支付密码
     * @param OptNum      自定义参数
     */
    public static String walletPayRequest(String AccNum, String BusinessId, String CardAccNum, String DeviceNum, String Money, String DurationId, String Password, String appSecret, String OptNum) {
        String[] names = new String[]{"AccNum", "BusinessId", "CardAccNum", "DeviceNum", "Money", "DurationId", "Password", "OptNum"};
        return buildSignedQuery(names, AccNum, BusinessId, CardAccNum, DeviceNum, Money, DurationId, CryptoUtil.encryptDes(Password, appSecret), OptNum);
    }

    /**
     * IMEI查询
     * @param AccNum 用户编号
     * @param Imei IMEI号
     * @param Flag 标志
     * @return 接口请求语句
     */
    public static String imeiFlagRequest(String AccNum, String Imei, String Flag) {
        String[] names = new String[]{"AccNum", "Imei", "Flag"};
        return buildSignedQuery(names, AccNum, Imei, Flag);
    }

    /**
     * 文件下载
     * @param FileID 文件ID
     * @return 接口请求语句
     */
    public static String fileRequest(String FileID) {
        String[] names = new String[]{"FileID"};
        return buildSignedQuery(names, FileID);
    }

    /**
     * 绑定银行卡
     * @param AccNum 用户编号
     * @param EPID 子项目ID
     * @param BankNum 开户行号
     * @param BankCardNum 绑定的银行卡编码
     * @param BankCardType 绑定的银行卡类型
     * @param Password 密码
     * @return 接口请求语句
     */
    public static String bankBindRequest(String AccNum, String EPID, String BankNum, String BankCardNum, String BankCardType, String Password, String appSecret) {
        String[] names = new String[]{"AccNum", "EPID", "BankNum", "BankCardNum", "BankCardType", "Password"};
        return buildSignedQuery(names, AccNum, EPID, BankNum, BankCardNum, BankCardType, CryptoUtil.encryptDes(Password, appSecret));
    }

    /**
     * 重新拼接
     * @param names 参数名
     * @param values 参数值
     * @return 将参数拼接后的字符串
     */
    private static StringBuilder buildQueryPairs(String[] names, String[] values) {
        StringBuilder sb = new StringBuilder();
        String sign = computeSign(names, values);
        for (int i = 0; i < names.length; i++) {
            try {
                if (i == 0) {
                    sb.append("&").append(names[i]).append("=").append(URLEncoder.encode(values[i], "UTF-8"));
                } else if (i == 1) {
                    sb.append("&").append(names[i]).append("=").append(URLEncoder.encode(sign, "UTF-8"));
                } else {
                    sb.append("&").append(names[i]).append("=").append(URLEncoder.encode(values[i-1], "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return sb;
    }

    /**
     * 用户绑卡支付
     * @param AccNum 用户编号
     * @param EPID 子项目Id
     * @param BankCardNum 银行卡号
     * @param Password 密码
     * @return 接口请求语句
     */
    public static String cardPayRequest(String AccNum, String EPID, String BankCardNum, String Password, String appSecret) {
        String[] names = new String[]{"AccNum", "EPID", "BankCardNum", "Password"};
        return buildSignedQuery(names, AccNum, EPID, BankCardNum, CryptoUtil.encryptDes(Password, appSecret));
    }

    /**
     * 校验帐户
     * @param AccNum 用户编号
     * @return 接口请求语句
     */
    public static String accountQuery(String AccNum) {
        String[] names = new String[]{"AccNum"};
        return buildSignedQuery(names, AccNum);
    }

    /**
     * 上传头像
     * @param AccNum 用户编号
     * @param photo 头像
     * @return 接口请求语句
     */
    public static String photoUploadRequest(String AccNum, String photo) {
        String[] names = new String[]{"AccNum", "Photo"};
        return buildSignedQuery(names, AccNum, photo);
    }

    /**
     * 查询账户信息
     * @param AccNum 用户编号
     * @return 接口请求语句
     */
    public static String accountInfoQuery(String AccNum) {
        String[] names = new String[]{"AccNum"};
        return buildSignedQuery(names, AccNum);
    }

    /**
     * 个人电子钱包转账
     * @param AccNum 用户编号
     * @param EPID 子项目编号
     * @param OutCardAccNum 转出账号
     * @param InCardAccNum 转入账号
     * @param OutEWalletNum 转出钱包
     * @param InEWalletNum 转入钱包
     * @param MonTrans 转账金额
     * @param Password 转账密码
     * @return 接口请求语句
     */
    public static String transferByEWalletRequest(String AccNum, String EPID, String OutCardAccNum, String InCardAccNum, String OutEWalletNum,  String InEWalletNum, String MonTrans, String Password, String appSecret) {
        String[] names = new String[]{"AccNum", "EPID", "OutCardAccNum", "InCardAccNum", "OutEWalletNum", "InEWalletNum", "MonTrans", "Password"};
        String cryptPassword = CryptoUtil.encryptDes(Password, appSecret);
        return buildSignedQuery(names, AccNum, EPID, OutCardAccNum, InCardAccNum, OutEWalletNum, InEWalletNum, MonTrans, cryptPassword);
    }

    /**
     * 检查账户状态
     * @param AccNum 用户编号
     * @return 接口请求语句
     */
    public static String accountStatusQuery(String AccNum) {
        String[] names = new String[]{"AccNum"};
        return buildSignedQuery(names, AccNum);
    }

    /**
     * 开始、条数查询
     * @param AccNum 用户编号
     * @param BeginRecNum 请求开始的记录数
     * @param Count 请求的记录数
     * @return 接口请求语句
     */
    public static String recordPageQuery(String AccNum, String BeginRecNum, String Count) {
        String[] names = new String[]{"AccNum", "BeginRecNum", "Count"};
        return buildSignedQuery(names, AccNum, BeginRecNum, Count);
    }

    /**
     * 获取卡交易流水
     * @param AccNum 用户编号
     * @param CardAccNum 账户号码
     * @param BeginRecNum 开始条数
     * @param Count 查询条数
     * @return 接口请求语句
     */
    public static String cardPageQuery(String AccNum, String CardAccNum, String BeginRecNum, String Count) {
        String[] names = new String[]{"AccNum", "CardAccNum", "BeginRecNum", "Count"};
        return buildSignedQuery(names, AccNum, CardAccNum, BeginRecNum, Count);
    }

    /**
     * 以卡帐号0查询项目
     * @param AccNum 用户编号
     * @param EPID 子项目ID
     * @return 接口请求语句
     */
    static String zeroAmountQuery(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "CardAccNum", "EPID"};
        return buildSignedQuery(names, AccNum, "0", EPID);
    }

    /**
     * 项目查询
     * @param AccNum 用户编号
     * @param EPID 项目ID
     * @return 接口请求语句
     */
    public static String epidOnlyQuery(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "EPID"};
        return buildSignedQuery(names, AccNum, EPID);
    }

    /**
     * 宣传栏查询
     * @param BroadcastNum 宣传编号
     * @return 接口请求语句
     */
    public static String broadcastQuery(String BroadcastNum) {
        String[] names = new String[]{"BroadcastNum"};
        return buildSignedQuery(names, BroadcastNum);
    }

    /**
     * 业务查询
     * @param BusinessNum 业务编号
     * @return 接口请求语句
     */
    public static String businessQuery(String BusinessNum) {
        String[] names = new String[]{"BusinessNum"};
        return buildSignedQuery(names, BusinessNum);
    }

    /**
     * 分页记录查询
     * @param AccNum      用户编号
     * @param EPID        子项目ID
     * @param BeginRecNum 开始条数
     * @param Count       查询条数
     * @return 接口请求语句
     */
    public static String epidPagedQuery(String AccNum, String EPID, String BeginRecNum, String Count) {
        String[] names = new String[]{"AccNum", "EPID", "BeginRecNum", "Count"};
        return buildSignedQuery(names, AccNum, EPID, BeginRecNum, Count);
    }

    /**
     * 通用帐户编号查询
     * @param AccNum 用户编号
     * @return 接口请求语句
     */
    public static String accountRequest(String AccNum) {
        String[] names = new String[]{"AccNum"};
        return buildSignedQuery(names, AccNum);
    }

    /**
     * EPID编号查询
     * @param AccNum 用户编号
     * @param EPID 子项目ID
     * @return 接口请求语句
     */
    public static String epidRequest(String AccNum, String EPID) {
        String[] names = new String[]{"AccNum", "EPID"};
        return buildSignedQuery(names, AccNum, EPID);
    }

    /**
     * 根据用户编号查询账户信息
     * @param AccNum 用户编号
     * @return 接口请求语句
     */
    public static String accountBaseRequest(String AccNum) {
        String[] names = new String[]{"AccNum"};
        return buildSignedQuery(names, AccNum);
    }
}
