/*
 * Stand-in campus-card server (see CampusServer): card package, applying for cards, application
 * records and card authority.
 */
package stubs;

import static stubs.CampusServer.m;
import static stubs.Reply.refuse;

import java.util.ArrayList;
import java.util.List;

import stubs.CampusServer.Req;
import stubs.Data.Rec;

final class CardActions {
    private CardActions() {
    }

    static void register(CampusServer s) {
        Data data = s.data;

        s.on("SetDefault", q -> {
            String accNum = q.acc().get("AccNum");
            if (data.first("package", "AccNum", accNum, "EPID", q.p("EPID")) == null) throw refuse("卡包中没有该卡");
            for (Rec p : data.find("package", "AccNum", accNum)) p.put("IsDefault", p.get("EPID").equals(q.p("EPID")) ? "1" : "0");
            return Reply.ok("设置成功");
        });

        // Opt 1 applies (approved at once when the card type's IsAuto is 1, else pending),
        // 2 withdraws a pending application, 3 deletes the card from the package.
        s.on("ApplyForCard", q -> {
            String accNum = q.acc().get("AccNum");
            Rec ep = data.first("ep", "EPID", q.p("EPID"));
            if (ep == null) throw refuse("卡片不存在");
            Rec owned = data.first("package", "AccNum", accNum, "EPID", ep.get("EPID"));
            Rec pending = data.first("apply", "AccNum", accNum, "EPID", ep.get("EPID"), "Auditing", "3");
            switch (q.p("Opt")) {
                case "1": {
                    if (owned != null) throw refuse("已拥有该卡");
                    if (pending != null) throw refuse("申请正在审核中");
                    data.all("apply").removeIf(r -> r.get("AccNum").equals(accNum) && r.get("EPID").equals(ep.get("EPID")));
                    boolean auto = ep.get("IsAuto", "0").equals("1");
                    data.add("apply", "AccNum", accNum, "EPID", ep.get("EPID"), "Auditing", auto ? "1" : "3",
                            "Reason", "", "Time", Data.now("yyyy-MM-dd HH:mm:ss"));
                    if (auto) grant(s, accNum, ep);
                    s.opt(accNum, data.mainCard(accNum).get("CardName"), "申请卡片", ep.get("EPID"));
                    return Reply.ok(auto ? "申请成功" : "申请已提交，等待审核").f("IsAuto", auto ? "1" : "0");
                }
                case "2":
                    if (pending == null) throw refuse("没有待审核的申请");
                    data.all("apply").removeIf(r -> r == pending);
                    return Reply.ok("已撤回申请");
                case "3":
                    if (owned == null) throw refuse("卡包中没有该卡");
                    if (owned.get("IsDefault", "0").equals("1")) throw refuse("默认卡不能删除");
                    data.all("package").removeIf(r -> r == owned);
                    return Reply.ok("删除成功");
                default:
                    throw refuse("操作类型错误");
            }
        });

        s.on("GetEPs", q -> eps(data, q, ""));

        s.on("SearchEPs", q -> eps(data, q, q.p("Keywords")));

        s.on("GetAuditingRecord", q -> {
            List<Rec> records = new ArrayList<>(data.find("apply", "AccNum", q.acc().get("AccNum")));
            records.sort((a, b) -> b.get("Time", "").compareTo(a.get("Time", "")));
            Reply reply = Reply.ok().f("AllRecSum", records.size());
            for (Rec r : CampusServer.page(records, CampusServer.num(q.p("BeginRecNum"), 1) - 1, CampusServer.num(q.p("Count"), 15))) {
                Rec ep = data.first("ep", "EPID", r.get("EPID"));
                reply.table(m("EPID", r.get("EPID"), "EPName", ep.get("EPName"), "PicVersion", ep.get("PicVersion"),
                        "Auditing", r.get("Auditing"), "Reason", r.get("Reason", ""), "Time", r.get("Time", "")));
            }
            return reply;
        });

        s.on("GetConsumeAuthority", q -> {
            q.acc();
            List<Rec> list = new ArrayList<>();
            for (Rec b : data.all("business")) {
                if (("," + b.get("EPIDs") + ",").contains("," + q.p("EPID") + ",")) list.add(b);
            }
            if (list.isEmpty()) throw refuse("该卡没有消费权限");
            return paged(q, list, 15, "BusinessNum", "BusinessName", "PhotoVersion");
        });

        s.on("GetBusinessPhoto", q -> {
            Rec b = data.first("business", "BusinessNum", q.p("BusinessNum"));
            if (b == null) throw refuse("商户不存在");
            return Reply.ok().f("BusinessNum", b.get("BusinessNum")).f("Photo", data.picture(b.get("Color")))
                    .f("PhotoVersion", b.get("PhotoVersion"));
        });

        s.on("GetDoorAuthority", q -> {
            List<Rec> doors = data.find("door", "AccNum", q.acc().get("AccNum"), "EPID", q.p("EPID"));
            if (doors.isEmpty()) throw refuse("该卡没有门禁权限");
            return paged(q, doors, 20, "DoorName", "Period");
        });
    }

    /** Adds an approved card type to the account's package, with a wallet on the main card when it has none. */
    private static void grant(CampusServer s, String accNum, Rec ep) {
        Data data = s.data;
        data.add("package", "AccNum", accNum, "EPID", ep.get("EPID"), "IsSelf", "1", "IsDefault", "0");
        if (!data.wallets(accNum, ep.get("EPID")).isEmpty()) return;
        String cardAccNum = data.mainCard(accNum).get("CardAccNum");
        long walletNum = data.find("wallet", "CardAccNum", cardAccNum).stream()
                .mapToLong(w -> Long.parseLong(w.get("WalletNum"))).max().orElse(0) + 1;
        data.add("wallet", "CardAccNum", cardAccNum, "WalletNum", String.valueOf(walletNum), "EPID", ep.get("EPID"),
                "WalletName", ep.get("EPName") + "钱包", "WalletMoney", "0.00", "Unit", "元", "Use", "pi");
    }

    /** The card types the account does not hold yet, whose name contains the keyword. */
    private static Reply eps(Data data, Req q, String keyword) {
        String accNum = q.acc().get("AccNum");
        List<Rec> list = new ArrayList<>();
        for (Rec ep : data.all("ep")) {
            if (data.first("package", "AccNum", accNum, "EPID", ep.get("EPID")) == null
                    && ep.get("EPName").contains(keyword)) list.add(ep);
        }
        return paged(q, list, 15, "EPID", "EPName", "PicVersion");
    }

    /** One page (BeginRecNum from 1) with AllRecSum. */
    private static Reply paged(Req q, List<Rec> list, int count, String... keys) {
        return Reply.ok().f("AllRecSum", list.size()).tables(CampusServer.page(list,
                CampusServer.num(q.p("BeginRecNum"), 1) - 1, CampusServer.num(q.p("Count"), count)), keys);
    }
}
