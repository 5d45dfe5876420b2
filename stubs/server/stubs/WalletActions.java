/*
 * Stand-in campus-card server (see CampusServer): the card home and wallet actions:
 * balances, transfers between the account's wallets, report lost, the pick-up notice, the
 * pay code and the H5 pages.
 */
package stubs;

import static stubs.CampusServer.m;
import static stubs.Reply.refuse;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Data.Rec;

final class WalletActions {
    private WalletActions() {
    }

    static void register(CampusServer s) {
        Data data = s.data;

        s.on("GetWalletMoney", q -> {
            Reply reply = Reply.ok();
            for (Rec w : data.wallets(q.acc().get("AccNum"), q.p("EPID"))) reply.table(row(data, w));
            return reply;
        });

        s.on("GetTransferOutWallet", q -> {
            List<Rec> out = usable(data, q.acc().get("AccNum"), q.p("EPID"), "o", null);
            if (out.isEmpty()) throw refuse("没有可转出的钱包");
            return rows(data, out);
        });

        s.on("GetTransferInWallet", q -> {
            List<Rec> in = usable(data, q.acc().get("AccNum"), q.p("EPID"), "i", q.p("WalletNum"));
            if (in.isEmpty()) throw refuse("没有可转入的钱包");
            return rows(data, in);
        });

        s.on("WalletTransfer", q -> {
            Rec acc = q.acc();
            q.checkPassword(acc, "Password");
            Rec out = own(data, acc, data.wallet(q.p("OutCardAccNum"), q.p("OutEWalletNum")), "o");
            Rec in = own(data, acc, data.wallet(q.p("InCardAccNum"), q.p("InEWalletNum")), "i");
            if (out == in) throw refuse("转出和转入钱包不能相同");
            BigDecimal money = CampusServer.amount(q.p("MonTrans"));
            s.move(out, money.negate(), "30", "OtherAccNum", acc.get("AccNum"), "OtherWallet", in.get("WalletName"));
            s.move(in, money, "30", "OtherAccNum", acc.get("AccNum"), "OtherWallet", out.get("WalletName"));
            return Reply.ok("转账成功");
        });

        s.on("GetAccCardInfo", q -> {
            Reply reply = Reply.ok();
            for (Rec c : data.find("card", "AccNum", q.acc().get("AccNum"))) {
                reply.table(m("CardAccNum", c.get("CardAccNum"), "CardName", c.get("CardName"),
                        "MainOrVice", c.get("MainOrVice"), "CardType", c.get("CardType"),
                        "CardStatus", c.get("CardStatusNum").equals("2") ? "挂失" : "正常",
                        "CardStatusNum", c.get("CardStatusNum")));
            }
            return reply;
        });

        // OptType is the card's CardStatusNum as listed: 1 (normal) reports it lost, 2 (lost) finds it.
        s.on("ReportLost", q -> {
            Rec acc = q.acc();
            Rec card = data.card(q.p("CardAccNum"));
            if (card == null || !card.get("AccNum").equals(acc.get("AccNum"))) throw refuse("卡片不存在");
            q.checkPassword(acc, "Password");
            boolean lose = q.p("OptType").equals("1");
            if (lose == card.get("CardStatusNum").equals("2")) throw refuse(lose ? "卡片已挂失" : "卡片未挂失");
            card.put("CardStatusNum", lose ? "2" : "1");
            s.opt(acc.get("AccNum"), card.get("CardName"), lose ? "挂失" : "解挂", q.p("EPID"));
            return Reply.ok(lose ? "挂失成功" : "解挂成功");
        });

        s.on("GetCardPickNotice", q -> {
            Rec acc = q.acc();
            List<Rec> notices = data.find("pick", "AccNum", acc.get("AccNum"));
            if (notices.isEmpty()) throw refuse("暂无领卡通知");
            Reply reply = Reply.ok();
            for (Rec n : notices) {
                reply.table(m("Time", n.get("Time"), "CardName", n.get("CardName"), "PersonID", acc.get("PersonID"),
                        "LocationName", n.get("LocationName"), "OptName", n.get("OptName")));
            }
            return reply;
        });

        s.on("GetQRCode", q -> {
            Rec acc = q.acc();
            Rec card = data.card(q.p("CardAccNum"));
            if (card == null || !card.get("AccNum").equals(acc.get("AccNum"))) throw refuse("卡片不存在");
            if (card.get("CardStatusNum").equals("2")) throw refuse("卡片已挂失，不能使用付款码");
            String authNum = s.digits(18);
            data.add("authcode", "AuthNum", authNum, "AccNum", acc.get("AccNum"), "CardAccNum", card.get("CardAccNum"));
            return Reply.ok().f("AuthNum", authNum).f("CardNo", card.get("CardNo"))
                    .f("TimeStamp", System.currentTimeMillis() / 1000).f("Time", data.setting("QRTime"));
        });

        // The order a campus terminal made against that pay code (CampusServer.terminalCharge).
        s.on("GetOrderByCode", q -> {
            Rec code = data.first("authcode", "AuthNum", q.p("AuthCode"));
            if (code == null || !code.containsKey("Status")) throw refuse("等待付款");
            return CampusServer.paid(Reply.ok().f("Status", code.get("Status")), Data.money(code.get("Money")));
        });

        // Params is the JSON {"AccNum":..,"EPID":..}; the page is served by this server (h5).
        s.on("GetH5Url", q -> {
            Rec h5 = data.first("h5", "Type", q.p("Type"));
            if (h5 == null) throw refuse("暂不支持该服务");
            return Reply.ok().f("Url", s.baseUrl() + "/h5?Type=" + h5.get("Type") + "&AccNum="
                    + json(q.p("Params"), "AccNum") + "&EPID=" + json(q.p("Params"), "EPID"));
        });
    }

    /** A wallet as the wallet lists show it. */
    static Rec row(Data data, Rec w) {
        return m("CardAccNum", w.get("CardAccNum"), "WalletNum", w.get("WalletNum"),
                "CardName", data.card(w.get("CardAccNum")).get("CardName"), "WalletName", w.get("WalletName"),
                "WalletMoney", w.get("WalletMoney"), "Unit", w.get("Unit", "元"));
    }

    static Reply rows(Data data, List<Rec> wallets) {
        Reply reply = Reply.ok();
        for (Rec w : wallets) reply.table(row(data, w));
        return reply;
    }

    /** The account's wallets of that card type allowed that use, leaving out wallet number {@code except}. */
    static List<Rec> usable(Data data, String accNum, String epid, String use, String except) {
        List<Rec> list = data.wallets(accNum, epid);
        list.removeIf(w -> !w.get("Use", "").contains(use) || w.get("WalletNum").equals(except));
        return list;
    }

    /** The wallet, when it is the account's and allowed that use. */
    static Rec own(Data data, Rec acc, Rec wallet, String use) {
        if (wallet == null || !data.card(wallet.get("CardAccNum")).get("AccNum").equals(acc.get("AccNum"))
                || !wallet.get("Use", "").contains(use)) {
            throw refuse("钱包不可用");
        }
        return wallet;
    }

    static String json(String text, String key) {
        Matcher matcher = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(text);
        return matcher.find() ? matcher.group(1) : "";
    }
}
