/*
 * Stand-in campus-card server (see CampusServer): recharge and bank-card actions:
 * recharge from a bound bank card, third-party recharge orders (credited only when a test completes
 * the payment, CampusServer.completeOtherPay), and binding or unbinding bank cards.
 */
package stubs;

import static stubs.CampusServer.m;
import static stubs.Reply.refuse;

import java.math.BigDecimal;
import java.util.List;

import stubs.Data.Rec;

final class BankActions {
    private BankActions() {
    }

    static void register(CampusServer s) {
        Data data = s.data;

        s.on("GetBindedBankCard", q -> {
            Reply reply = Reply.ok();
            for (Rec c : cards(data, q.acc(), q.p("EPID"), "bound")) {
                Rec bank = data.first("bank", "BankNum", c.get("BankNum"));
                reply.table(m("BankCardNum", c.get("BankCardNum"), "BankNum", c.get("BankNum"),
                        "BankType", bank.get("BankType"), "CategoryID", bank.get("CategoryID"),
                        "IsCanCancle", c.get("IsCanCancle", "1"),
                        "IsNeedPwd", c.get("BankPassword", "").isEmpty() ? "0" : "1"));
            }
            return reply;
        });

        s.on("GetBankTransferWallet", q -> {
            List<Rec> wallets = WalletActions.usable(data, q.acc().get("AccNum"), q.p("EPID"), "i", null);
            if (wallets.isEmpty()) throw refuse("该卡没有可充值的钱包");
            return WalletActions.rows(data, wallets);
        });

        s.on("getPayTypeFromAggregate", q ->
                Reply.ok().tables(data.find("paychannel", "EPID", q.p("EPID")), "PayChannelId", "PayChannelName"));

        s.on("BankTransfer", q -> {
            Rec acc = q.acc();
            Rec card = data.first("bankcard", "AccNum", acc.get("AccNum"), "BankCardNum", q.p("BankCardNum"), "State", "bound");
            if (card == null) throw refuse("银行卡未绑定");
            if (card.get("BankPassword", "").isEmpty()) q.checkPassword(acc, "Password");
            else if (!q.plain("Password").equals(card.get("BankPassword"))) throw refuse("银行卡密码错误");
            Rec wallet = WalletActions.own(data, acc, data.wallet(q.p("CardAccNum"), q.p("InEWalletNum")), "i");
            BigDecimal money = CampusServer.amount(q.p("MonTrans"));
            Rec bank = data.first("bank", "BankNum", card.get("BankNum"));
            s.move(wallet, money, "10", "BankCardNum", card.get("BankCardNum"), "BankNum", bank.get("BankNum"),
                    "BankName", bank.get("BankType"), "TransInterfaceType", "银行卡转账");
            return Reply.ok("充值成功");
        });

        // The Url parameter is where the pay page sends the browser once the payment completes.
        s.on("lanmenixPayByOtherType", q -> {
            Rec acc = q.acc();
            if (data.first("paychannel", "EPID", q.p("EPID"), "PayChannelId", q.p("PayChannelId")) == null) {
                throw refuse("不支持该支付方式");
            }
            Rec wallet = WalletActions.own(data, acc, data.wallet(q.p("CardAccNum"), q.p("InEWalletNum")), "i");
            String orderNo = Data.now("yyyyMMddHHmmss") + s.digits(4);
            data.add("payorder", "OrderNo", orderNo, "AccNum", acc.get("AccNum"), "CardAccNum", wallet.get("CardAccNum"),
                    "WalletNum", wallet.get("WalletNum"), "Money", Data.text(CampusServer.amount(q.p("MonTrans"))),
                    "PayChannelId", q.p("PayChannelId"), "Url", q.p("Url"), "Status", "0");
            return Reply.ok().f("OrderNo", orderNo).f("Url", s.baseUrl() + "/pay?OrderNo=" + orderNo);
        });

        s.on("GetSignableBank", q -> Reply.ok().tables(data.all("bank"), "BankNum", "BankType", "CategoryID"));

        s.on("GetHistoryBankCard", q -> {
            List<Rec> history = cards(data, q.acc(), q.p("EPID"), "history");
            if (history.isEmpty()) throw refuse("没有曾经绑定的银行卡");
            Reply reply = Reply.ok();
            for (Rec c : history) {
                Rec bank = data.first("bank", "BankNum", c.get("BankNum"));
                reply.table(m("BankCardNum", c.get("BankCardNum"), "BankNum", c.get("BankNum"),
                        "BankType", bank.get("BankType"), "CategoryID", bank.get("CategoryID")));
            }
            return reply;
        });

        s.on("SignBankCard", q -> {
            Rec acc = q.acc();
            q.checkPassword(acc, "Password");
            String number = q.p("BankCardNum");
            if (data.first("bank", "BankNum", q.p("BankNum")) == null) throw refuse("不支持该银行");
            if (!number.matches("\\d{10,19}")) throw refuse("银行卡号格式错误");
            Rec card = data.first("bankcard", "AccNum", acc.get("AccNum"), "EPID", q.p("EPID"), "BankCardNum", number);
            if (card == null) {
                card = data.add("bankcard", "AccNum", acc.get("AccNum"), "EPID", q.p("EPID"), "BankCardNum", number,
                        "IsCanCancle", "1");
            } else if (card.get("State").equals("bound")) {
                throw refuse("该银行卡已绑定");
            }
            card.put("BankNum", q.p("BankNum"));
            card.put("State", "bound");
            s.opt(acc.get("AccNum"), data.mainCard(acc.get("AccNum")).get("CardName"), "绑定银行卡", q.p("EPID"));
            return Reply.ok("绑定成功");
        });

        s.on("UnsignBankCard", q -> {
            Rec acc = q.acc();
            Rec card = data.first("bankcard", "AccNum", acc.get("AccNum"), "EPID", q.p("EPID"),
                    "BankCardNum", q.p("BankCardNum"), "State", "bound");
            if (card == null) throw refuse("银行卡未绑定");
            q.checkPassword(acc, "Password");
            if (!card.get("IsCanCancle", "1").equals("1")) throw refuse("该银行卡不允许解绑");
            card.put("State", "history");
            s.opt(acc.get("AccNum"), data.mainCard(acc.get("AccNum")).get("CardName"), "解绑银行卡", q.p("EPID"));
            return Reply.ok("解绑成功");
        });
    }

    private static List<Rec> cards(Data data, Rec acc, String epid, String state) {
        return data.find("bankcard", "AccNum", acc.get("AccNum"), "EPID", epid, "State", state);
    }
}
