/*
 * Stand-in campus-card server (see CampusServer): bills, bill details and monthly statistics,
 * computed from the deal records (the seeded history plus what payments, recharges and transfers wrote).
 */
package stubs;

import static stubs.CampusServer.m;
import static stubs.Reply.refuse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.Data.Rec;

final class BillActions {
    private BillActions() {
    }

    static void register(CampusServer s) {
        Data data = s.data;

        // TypeNum -1 all, -2 consumption, -3 recharge, -4 subsidy, -5 transfer, else one deal type.
        s.on("GetDealRec", q -> {
            int typeNum = CampusServer.num(q.p("TypeNum"), -1);
            List<Rec> deals = new ArrayList<>();
            for (Rec d : deals(data, q.acc().get("AccNum"), q.p("EPID"))) {
                if ((!q.p("CardAccNum").equals("0") && !q.p("CardAccNum").equals(d.get("CardAccNum")))
                        || (!q.p("WalletNum").equals("0") && !q.p("WalletNum").equals(d.get("WalletNum")))
                        || (typeNum < -1 && !category(data, d).equals(String.valueOf(-typeNum - 1)))
                        || (typeNum >= 0 && !d.get("TypeNum").equals(String.valueOf(typeNum)))) continue;
                deals.add(d);
            }
            Map<String, List<Rec>> months = new LinkedHashMap<>();
            int begin = CampusServer.num(q.p("BeginRecNum"), 1);
            for (Rec d : CampusServer.page(deals, begin - 1, CampusServer.num(q.p("Count"), 15))) {
                String time = d.get("Time");
                Rec type = type(data, d);
                months.computeIfAbsent(time.substring(0, 4) + time.substring(5, 7), k -> new ArrayList<>())
                        .add(m("Day", time.substring(8, 10) + "日", "Time", time.substring(11, 16),
                                "TypeName", type.get("TypeName"), "TypeNum", d.get("TypeNum"),
                                "EPName", data.epName(d.get("EPID")), "Money", d.get("Money"),
                                "FeeCategory", type.get("FeeCategory"), "PayRecNum", d.get("PayRecNum")));
            }
            Reply reply = Reply.ok().f("AllRecSum", deals.size());
            months.forEach((month, list) -> reply.row(m("Month", month), list));
            return reply;
        });

        s.on("GetConsumptionDetail", q -> {
            Rec d = detail(data, q.p("PayRecNum"));
            Rec device = data.first("device", "DeviceNum", d.get("DeviceNum", ""));
            Rec business = data.first("business", "BusinessNum", d.get("BusinessNum", ""));
            return common(data, d).f("DeviceName", device == null ? "" : device.get("DeviceName"))
                    .f("BusinessName", business == null ? "" : business.get("BusinessName"));
        });

        s.on("GetRechargeDetail", q -> {
            Rec d = detail(data, q.p("PayRecNum"));
            return common(data, d).f("BankName", d.get("BankName", "")).f("BankCardNum", d.get("BankCardNum", ""))
                    .f("TransInterfaceType", d.get("TransInterfaceType", ""));
        });

        s.on("GetSubsidyDetail", q -> {
            Rec d = detail(data, q.p("PayRecNum"));
            return common(data, d).f("BatchNum", d.get("BatchNum", "")).f("Status", d.get("Status", "已领取"));
        });

        s.on("GetTransferDetail", q -> {
            Rec d = detail(data, q.p("PayRecNum"));
            Rec other = data.first("account", "AccNum", d.get("OtherAccNum", d.get("AccNum")));
            return common(data, d).f("AccName", other.get("AccName"));
        });

        // Month is yyMM. One Row per category (1-4) with its total, its items summed per deal type
        // (and per bank for bank recharges). Count wallets (Unit other than 元) are left out.
        s.on("GetDealSum", q -> {
            Map<String, Map<String, Rec>> categories = new TreeMap<>();
            for (Rec d : month(data, q.acc().get("AccNum"), q.p("EPID"), q.p("Month"))) {
                Rec w = data.wallet(d.get("CardAccNum"), d.get("WalletNum"));
                if (!w.get("Unit", "元").equals("元")) continue;
                Rec type = type(data, d);
                Rec bank = data.first("bank", "BankNum", d.get("BankNum", ""));
                Rec item = categories.computeIfAbsent(type.get("FeeCategory"), k -> new LinkedHashMap<>())
                        .computeIfAbsent(d.get("TypeNum") + "|" + d.get("BankNum", ""), k -> m(
                                "TypeName", type.get("TypeName"), "Money", "0.00",
                                "BankName", bank == null ? "" : bank.get("BankType"), "TypeNum", d.get("TypeNum"),
                                "CategoryID", bank == null ? type.get("FeeCategory") : bank.get("CategoryID")));
                item.put("Money", Data.text(Data.money(item.get("Money")).add(Data.money(d.get("Money")).abs())));
            }
            Reply reply = Reply.ok();
            categories.forEach((category, items) -> {
                BigDecimal total = BigDecimal.ZERO;
                for (Rec item : items.values()) total = total.add(Data.money(item.get("Money")));
                reply.row(m("CategoryID", category, "TotalMoney", Data.text(total)), new ArrayList<>(items.values()));
            });
            return reply;
        });

        // Count wallets: times used in that month, and in all.
        s.on("CensusCtWallet", q -> {
            Rec acc = q.acc();
            List<Rec> month = month(data, acc.get("AccNum"), q.p("EPID"), q.p("Month"));
            List<Rec> all = deals(data, acc.get("AccNum"), q.p("EPID"));
            Reply reply = Reply.ok();
            int count = 0;
            for (Rec w : data.wallets(acc.get("AccNum"), q.p("EPID"))) {
                if (w.get("Unit", "元").equals("元")) continue;
                count++;
                reply.table(m("WalletName", w.get("WalletName"), "UsedTimes", String.valueOf(uses(month, w)),
                        "TotalTimes", String.valueOf(uses(all, w))));
            }
            if (count == 0) throw refuse("没有计次钱包");
            return reply;
        });
    }

    /** The account's deals of that card type (EPID "0": all), newest first. */
    private static List<Rec> deals(Data data, String accNum, String epid) {
        List<Rec> list = epid.equals("0") || epid.isEmpty() ? data.find("deal", "AccNum", accNum)
                : data.find("deal", "AccNum", accNum, "EPID", epid);
        list.sort(Comparator.comparing((Rec d) -> d.get("Time"))
                .thenComparing(d -> Long.parseLong(d.get("PayRecNum"))).reversed());
        return list;
    }

    private static List<Rec> month(Data data, String accNum, String epid, String yyMM) {
        String prefix = "20" + yyMM.substring(0, 2) + "-" + yyMM.substring(2, 4);
        List<Rec> list = deals(data, accNum, epid);
        list.removeIf(d -> !d.get("Time").startsWith(prefix));
        return list;
    }

    private static long uses(List<Rec> deals, Rec wallet) {
        return deals.stream().filter(d -> d.get("CardAccNum").equals(wallet.get("CardAccNum"))
                && d.get("WalletNum").equals(wallet.get("WalletNum")) && d.get("Money").startsWith("-")).count();
    }

    private static Rec type(Data data, Rec deal) {
        return data.first("type", "TypeNum", deal.get("TypeNum"));
    }

    private static String category(Data data, Rec deal) {
        return type(data, deal).get("FeeCategory");
    }

    private static Rec detail(Data data, String payRecNum) {
        Rec d = data.first("deal", "PayRecNum", payRecNum);
        if (d == null) throw refuse("记录不存在");
        return d;
    }

    /** The wallet and its balance after the deal. */
    private static Reply common(Data data, Rec d) {
        return Reply.ok().f("WalletName", data.wallet(d.get("CardAccNum"), d.get("WalletNum")).get("WalletName"))
                .f("WalletMoney", d.get("Balance"));
    }
}
