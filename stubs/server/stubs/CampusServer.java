/*
 * Stand-in for the campus-card backend, for the tests and the start command (started in-process).
 * The real backend cannot be had here; this one answers the app's protocol on its own in-memory
 * data, seeded from a plain data file (stubs/data/campus.txt; its top describes the format).
 *
 * It answers POST <base>/<Action> (the app writes "//" before the action) with the flat XML the
 * app's ResponseParser reads: always Code and Msg, then fields, Tables or Rows. It issues an
 * 8-character Random and a session cookie on GetRandomNumber, decrypts password fields with that
 * Random as the app's CryptoUtil encrypts them (3DES/CBC/PKCS5, key Random + "0000000000000000",
 * IV "12347890", Base64), checks Sign as the app's RequestBuilder computes it, and answers 40004
 * to a request whose session it does not know. The actions live in one class per job area
 * (SignInActions, WalletActions, BankActions, BillActions, CardActions, ScanActions,
 * MessageActions, MineActions). The public methods below the HTTP part let a test act as what the
 * app cannot reach: a campus terminal, a third-party payment, an expiring session.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import stubs.Data.Rec;

public final class CampusServer {
    static final String DEFAULT_DATA = "stubs/data/campus.txt";
    private static final String SALT = "YOUR_SIGN_SALT";
    private static final String COOKIE = "JSESSIONID";
    /** What the app sends before it has a session (sign-in, forgotten password, version check). */
    private static final Set<String> OPEN = Set.of("GetRandomNumber", "AccountLogin", "getTokenByAccNum",
            "GetVersionInfo", "DownloadFile", "SendMsgCode", "GetPasswordQuestion", "CheckPwdAnswer",
            "ResetAccPassword");

    interface Action {
        Reply run(Req q);
    }

    static final class Session {
        String random;
        String accNum;
    }

    /** One request: its form parameters and its session. */
    final class Req {
        final Map<String, String> params;
        final String cookie;
        Session session;

        Req(Map<String, String> params, String cookie, Session session) {
            this.params = params;
            this.cookie = cookie;
            this.session = session;
        }

        String p(String name) {
            return params.getOrDefault(name, "");
        }

        /** The account the AccNum parameter names, or else the session's account. */
        Rec acc() {
            String accNum = params.containsKey("AccNum") ? p("AccNum") : session == null ? null : session.accNum;
            Rec acc = data.first("account", "AccNum", String.valueOf(accNum));
            if (acc == null) throw Reply.refuse("账户不存在");
            return acc;
        }

        /** A password field decrypted with this session's Random ("" when it does not decrypt). */
        String plain(String field) {
            try {
                byte[] key = (session.random + "0000000000000000").getBytes(StandardCharsets.UTF_8);
                Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE,
                        SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key)),
                        new IvParameterSpec("12347890".getBytes(StandardCharsets.UTF_8)));
                return new String(cipher.doFinal(Base64.getMimeDecoder().decode(p(field))), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return "";
            }
        }

        void checkPassword(Rec acc, String field) {
            if (!plain(field).equals(acc.get("Password"))) throw Reply.refuse("密码错误");
        }
    }

    final Data data;
    private final HttpServer http;
    private final Map<String, Action> actions = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private CampusServer(int port, Data data) throws IOException {
        this.data = data;
        SignInActions.register(this);
        WalletActions.register(this);
        BankActions.register(this);
        BillActions.register(this);
        CardActions.register(this);
        ScanActions.register(this);
        MessageActions.register(this);
        MineActions.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/easytong_app", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
    }

    /** Starts on that port (0: any free one) with the data of stubs/data/campus.txt. */
    public static CampusServer start(int port) {
        return start(port, Paths.get(DEFAULT_DATA));
    }

    public static CampusServer start(int port, Path dataFile) {
        try {
            return new CampusServer(port, Data.load(dataFile));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The address the app is pointed at (its server setting). */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/easytong_app";
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    void on(String action, Action handler) {
        actions.put(action, handler);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String action = path.substring(path.lastIndexOf('/') + 1);
            if (ex.getRequestMethod().equals("GET")) {
                send(ex, 200, "text/html; charset=utf-8", page(action, query(ex.getRequestURI().getRawQuery())));
                return;
            }
            Map<String, String> params = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String cookie = cookie(ex.getRequestHeaders().getFirst("Cookie"));
            synchronized (this) {
                if (action.equals("DownloadFile")) {
                    Rec file = data.first("file", "FileID", params.getOrDefault("FileID", ""));
                    if (!signed(params) || file == null) send(ex, 404, "text/plain", new byte[0]);
                    else send(ex, 200, "application/octet-stream", bytes(file));
                    return;
                }
                Reply reply = answer(action, params, cookie);
                if (reply.cookie != null) {
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.cookie + "; Path=/easytong_app");
                }
                send(ex, 200, "text/xml; charset=utf-8", reply.xml().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private Reply answer(String action, Map<String, String> params, String cookie) {
        Action handler = actions.get(action);
        if (handler == null) return Reply.fail("0", "未知的接口：" + action);
        if (!signed(params)) return Reply.fail("40003", "签名校验失败");
        Session session = sessions.get(cookie);
        if (session == null && !OPEN.contains(action)) return Reply.fail("40004", "登录已过期，请重新登录");
        try {
            return handler.run(new Req(params, cookie, session));
        } catch (Reply.Refused r) {
            return Reply.fail(r.code, r.getMessage());
        } catch (RuntimeException e) {
            return Reply.fail("0", "参数错误：" + e);
        }
    }

    /** md5 over the raw values of Time and every parameter but Sign, sorted by name, each with "|", then the salt. */
    private static boolean signed(Map<String, String> params) {
        String[] names = params.keySet().stream().filter(n -> !n.equals("Sign")).sorted().toArray(String[]::new);
        StringBuilder sb = new StringBuilder();
        for (String name : names) sb.append(params.get(name)).append('|');
        sb.append(SALT);
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02x", b & 0xff));
            return hex.toString().equals(params.get("Sign"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The session id the Cookie header carries: JSESSIONID's value, or the header as sent ("" when absent). */
    private static String cookie(String header) {
        if (header == null) return "";
        for (String part : header.split(";")) {
            part = part.trim();
            if (part.startsWith(COOKIE + "=")) return part.substring(COOKIE.length() + 1);
        }
        return header.trim();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] bytes(Rec file) {
        return file.get("Text").getBytes(StandardCharsets.UTF_8);
    }

    /** The web pages the server hands out: a third-party pay page (pay) and the H5 pages (h5). */
    private synchronized byte[] page(String name, Map<String, String> query) {
        String title, text;
        if (name.equals("pay")) {
            Rec order = data.first("payorder", "OrderNo", query.getOrDefault("OrderNo", ""));
            title = "收银台";
            text = order == null ? "订单不存在" : "订单 " + order.get("OrderNo") + "，金额 " + order.get("Money")
                    + " 元，" + (order.get("Status").equals("1") ? "已支付" : "待支付");
        } else {
            Rec h5 = data.first("h5", "Type", query.getOrDefault("Type", ""));
            title = h5 == null ? "页面不存在" : h5.get("Title");
            text = "账户 " + query.getOrDefault("AccNum", "");
        }
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // ---- shared by the action classes ----

    /** A new session kept under that id. */
    Session newSession(String id) {
        Session s = new Session();
        sessions.put(id, s);
        return s;
    }

    /** The id under which a session is kept. */
    String sessionId(Session s) {
        for (Map.Entry<String, Session> e : sessions.entrySet()) if (e.getValue() == s) return e.getKey();
        return null;
    }

    String token(int length) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    static int num(String text, int fallback) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Records [offset, offset + count) of a list. */
    static <T> List<T> page(List<T> all, int offset, int count) {
        int from = Math.max(0, Math.min(offset, all.size()));
        return new ArrayList<>(all.subList(from, Math.max(from, Math.min(all.size(), from + count))));
    }

    /** A positive amount of yuan. */
    static BigDecimal amount(String text) {
        BigDecimal money;
        try {
            money = Data.money(text);
        } catch (RuntimeException e) {
            throw Reply.refuse("金额格式错误");
        }
        if (money.signum() <= 0) throw Reply.refuse("金额必须大于0");
        return money;
    }

    /**
     * Changes a wallet's balance and writes the deal record: refuses to take more than the balance,
     * or anything from a lost card.
     */
    Rec move(Rec wallet, BigDecimal change, String typeNum, String... extra) {
        if (wallet == null) throw Reply.refuse("钱包不存在");
        Rec card = data.card(wallet.get("CardAccNum"));
        if (change.signum() < 0 && card.get("CardStatusNum").equals("2")) throw Reply.refuse("卡片已挂失");
        BigDecimal balance = Data.money(wallet.get("WalletMoney")).add(change);
        if (balance.signum() < 0) throw Reply.refuse("余额不足");
        wallet.put("WalletMoney", Data.text(balance));
        Rec deal = data.add("deal", "PayRecNum", data.nextNum("deal", "PayRecNum"), "CardAccNum", card.get("CardAccNum"),
                "WalletNum", wallet.get("WalletNum"), "TypeNum", typeNum, "Time", Data.now("yyyy-MM-dd HH:mm:ss"),
                "Money", Data.text(change), "AccNum", card.get("AccNum"), "EPID", wallet.get("EPID"),
                "Balance", Data.text(balance));
        for (int i = 0; i < extra.length; i += 2) deal.put(extra[i], extra[i + 1]);
        return deal;
    }

    /** Writes one operation record of the account, done in the app. */
    void opt(String accNum, String cardName, String typeName, String epid) {
        opt(accNum, cardName, typeName, epid, "手机APP");
    }

    void opt(String accNum, String cardName, String typeName, String epid, String place) {
        data.add("opt", "AccNum", accNum, "Time", Data.now("yyyy-MM-dd HH:mm:ss"), "CardName", cardName,
                "TypeName", typeName, "OptPlace", place, "EPName", data.epName(epid));
    }

    /** The four amounts of a payment reply; this server gives no discount and no fee. */
    static Reply paid(Reply reply, BigDecimal money) {
        return reply.f("NeedMoney", Data.text(money)).f("Discount", "0.00").f("ManagerFee", "0.00")
                .f("RealMoney", Data.text(money));
    }

    // ---- for tests: what the app cannot reach ----

    /**
     * A campus terminal charges the pay code that GetQRCode issued as that AuthNum (each AuthNum once).
     * Returns the order's Status as GetOrderByCode reports it: "2" paid, "3" refused (balance, lost card).
     */
    public synchronized String terminalCharge(String authNum, String amount) {
        Rec code = data.first("authcode", "AuthNum", authNum);
        if (code == null || code.containsKey("Status")) throw new IllegalArgumentException("unknown or used AuthNum " + authNum);
        BigDecimal money = amount(amount);
        Rec device = data.all("device").get(0);
        try {
            move(data.walletFor(code.get("CardAccNum"), "p"), money.negate(), "1",
                    "BusinessNum", device.get("BusinessNum"), "DeviceNum", device.get("DeviceNum"));
            code.put("Status", "2");
        } catch (Reply.Refused r) {
            code.put("Status", "3");
        }
        code.put("Money", Data.text(money));
        return code.get("Status");
    }

    /** A campus terminal opens an order to be paid by scanning (GetOrderByNum, QRPay); returns its OrderNum. */
    public synchronized String openTerminalOrder(String businessNum, String deviceNum, String amount) {
        String orderNum = data.nextNum("order", "OrderNum");
        data.add("order", "OrderNum", orderNum, "BusinessNum", businessNum, "DeviceNum", deviceNum,
                "Money", Data.text(amount(amount)), "Status", "0");
        return orderNum;
    }

    /** The OrderNo of the last third-party payment the app opened (lanmenixPayByOtherType). */
    public synchronized String lastOtherPayOrder() {
        List<Rec> orders = data.all("payorder");
        return orders.isEmpty() ? null : orders.get(orders.size() - 1).get("OrderNo");
    }

    /**
     * The third-party payment of that order completes: the wallet is credited and the pay page
     * would now send the browser to the returned callback URL.
     */
    public synchronized String completeOtherPay(String orderNo) {
        Rec order = data.first("payorder", "OrderNo", orderNo);
        if (order == null || order.get("Status").equals("1")) throw new IllegalArgumentException("no open order " + orderNo);
        Rec channel = data.first("paychannel", "PayChannelId", order.get("PayChannelId"));
        move(data.wallet(order.get("CardAccNum"), order.get("WalletNum")), Data.money(order.get("Money")), "36",
                "BankCardNum", "", "BankName", channel.get("PayChannelName"), "TransInterfaceType", channel.get("PayChannelName"));
        order.put("Status", "1");
        return order.get("Url") + (order.get("Url").contains("?") ? "&" : "?") + "trade_status=TRADE_SUCCESS&out_trade_no=" + orderNo;
    }

    /** Forgets every session: the app's next request is answered 40004. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** Opens a signed-in session of that account under a cookie ("" is what a freshly started app sends). */
    public synchronized void openSession(String cookie, String accNum) {
        newSession(cookie).accNum = accNum;
    }

    /** The next SetLogoutFlag check (Flag 1) of that account answers Data 1, as after a change elsewhere. */
    public synchronized void forceLogout(String accNum) {
        data.first("account", "AccNum", accNum).put("LogoutFlag", "1");
    }

    /** GetVersionInfo offers this version (the app compares it with dots removed, as a number). */
    public synchronized void offerVersion(String version) {
        data.first("setting").put("Version", version);
    }

    /** The last SMS code SendMsgCode sent to that account's phone, or null. */
    public synchronized String smsCode(String accNum) {
        return data.first("account", "AccNum", accNum).get("SmsCode");
    }

    /** A copy of the records of one kind of the data file (account, wallet, deal, ...), as they are now. */
    public synchronized List<Map<String, String>> records(String kind) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (Rec r : data.all(kind)) copy.add(new LinkedHashMap<>(r));
        return copy;
    }

    /** The balance of one wallet, e.g. balance("100101", "1") = "424.80". */
    public synchronized String balance(String cardAccNum, String walletNum) {
        return data.wallet(cardAccNum, walletNum).get("WalletMoney");
    }

    /** A record made of name, value pairs (for computed Tables and Rows). */
    static Rec m(String... pairs) {
        Rec rec = new Rec();
        for (int i = 0; i < pairs.length; i += 2) rec.put(pairs[i], pairs[i + 1]);
        return rec;
    }
}
