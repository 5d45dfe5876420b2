/*
 * Stand-in campus-card server (see CampusServer): paying and transferring by a scanned code.
 * Orders are opened by a campus terminal, which a test plays through
 * CampusServer.openTerminalOrder; the fixed-amount and typed-amount codes name a business and
 * one of its devices of the data file.
 */
package stubs;

import static stubs.Reply.refuse;

import java.math.BigDecimal;
import java.util.List;

import stubs.CampusServer.Req;
import stubs.Data.Rec;

final class ScanActions {
    private ScanActions() {
    }

    static void register(CampusServer s) {
        Data data = s.data;

        s.on("GetDeviceInfo", q -> {
            Rec device = device(data, q.p("BusinessId"), q.p("DeviceNum"));
            Rec wallet = payWallet(data, q, q.p("CardAccNum"));
            return Reply.ok().f("BusinessName", data.first("business", "BusinessNum", device.get("BusinessNum")).get("BusinessName"))
                    .f("DeviceName", device.get("DeviceName")).f("WalletName", wallet.get("WalletName"))
                    .f("WalletMoney", wallet.get("WalletMoney"));
        });

        s.on("GetOrderByNum", q -> {
            Rec order = order(data, q.p("OrderNum"));
            Rec wallet = payWallet(data, q, q.p("CardAccNum"));
            return Reply.ok().f("BusinessName", data.first("business", "BusinessNum", order.get("BusinessNum")).get("BusinessName"))
                    .f("NeedMoney", order.get("Money")).f("WalletName", wallet.get("WalletName"))
                    .f("WalletMoney", wallet.get("WalletMoney"));
        });

        s.on("QRPay", q -> {
            Rec order = order(data, q.p("OrderNum"));
            Rec wallet = payWallet(data, q, q.p("CardAccNum"));
            q.checkPassword(q.acc(), "Password");
            BigDecimal money = Data.money(order.get("Money"));
            Rec deal = s.move(wallet, money.negate(), "2", "BusinessNum", order.get("BusinessNum"), "DeviceNum", order.get("DeviceNum"));
            order.put("Status", "2");
            order.put("PayRecNum", deal.get("PayRecNum"));
            return CampusServer.paid(Reply.ok("支付成功"), money);
        });

        // Money is in cents; the same terminal serial (OptNum) is paid only once.
        s.on("OfflineQRPay", q -> {
            Rec device = device(data, q.p("BusinessId"), q.p("DeviceNum"));
            Rec wallet = data.wallet(q.p("CardAccNum"), q.p("WalletNum"));
            wallet = wallet != null && wallet.get("Use", "").contains("p") ? wallet : payWallet(data, q, q.p("CardAccNum"));
            WalletActions.own(data, q.acc(), wallet, "p");
            q.checkPassword(q.acc(), "Password");
            if (data.first("deal", "DeviceNum", device.get("DeviceNum"), "OptNum", q.p("OptNum")) != null) {
                throw refuse("该二维码已支付");
            }
            BigDecimal money = CampusServer.amount(q.p("Money")).movePointLeft(2);
            s.move(wallet, money.negate(), "2", "BusinessNum", device.get("BusinessNum"),
                    "DeviceNum", device.get("DeviceNum"), "OptNum", q.p("OptNum"));
            return CampusServer.paid(Reply.ok("支付成功"), money);
        });

        // Money is the amount of yuan the user typed.
        s.on("DeductMoney", q -> {
            Rec device = device(data, q.p("BusinessId"), q.p("DeviceNum"));
            Rec wallet = payWallet(data, q, q.p("CardAccNum"));
            q.checkPassword(q.acc(), "Password");
            BigDecimal money = CampusServer.amount(q.p("Money"));
            s.move(wallet, money.negate(), "2", "BusinessNum", device.get("BusinessNum"), "DeviceNum", device.get("DeviceNum"));
            return CampusServer.paid(Reply.ok("支付成功"), money);
        });

        s.on("GetQRTransferWallet", q -> {
            List<Rec> out = WalletActions.usable(data, q.acc().get("AccNum"), q.p("EPID"), "o", null);
            if (out.isEmpty()) throw refuse("没有可转出的钱包");
            return WalletActions.rows(data, out);
        });

        // Moves money to the account whose pay code was scanned, into its card's first in-wallet.
        s.on("QRTransfer", q -> {
            Rec acc = data.first("account", "AccNum", q.p("OutAccNum"));
            if (acc == null) throw refuse("账户不存在");
            q.checkPassword(acc, "Password");
            Rec out = WalletActions.own(data, acc, data.wallet(q.p("OutCardAccNum"), q.p("OutWalletNum")), "o");
            Rec inCard = data.card(q.p("InCardAccNum"));
            if (inCard == null || !inCard.get("AccNum").equals(q.p("InAccNum"))) throw refuse("收款账户不存在");
            Rec in = data.walletFor(inCard.get("CardAccNum"), "i");
            if (in == null) throw refuse("对方没有可转入的钱包");
            if (in == out) throw refuse("不能转入同一个钱包");
            BigDecimal money = CampusServer.amount(q.p("Money"));
            s.move(out, money.negate(), "31", "OtherAccNum", inCard.get("AccNum"));
            s.move(in, money, "31", "OtherAccNum", acc.get("AccNum"));
            return Reply.ok("转账成功");
        });

        // Type 5 opens a door the account may pass (door DeviceNum); type 4 signs in at an event device.
        s.on("QREvent", q -> {
            Rec acc = q.acc();
            String cardName = data.mainCard(acc.get("AccNum")).get("CardName");
            if (q.p("Type").equals("5")) {
                Rec door = data.first("door", "AccNum", acc.get("AccNum"), "DeviceNum", q.p("DeviceNum"));
                if (door == null) throw refuse("没有该门的门禁权限");
                s.opt(acc.get("AccNum"), cardName, "扫码开门", door.get("EPID"), door.get("DoorName"));
                return Reply.ok("开门成功");
            }
            if (!q.p("Type").equals("4")) throw refuse("不支持的二维码");
            Rec device = data.first("device", "DeviceNum", q.p("DeviceNum"));
            s.opt(acc.get("AccNum"), cardName, "扫码签到", "0", device == null ? q.p("DeviceNum") : device.get("DeviceName"));
            return Reply.ok("签到成功");
        });
    }

    private static Rec device(Data data, String businessNum, String deviceNum) {
        Rec device = data.first("device", "DeviceNum", deviceNum, "BusinessNum", businessNum);
        if (device == null) throw refuse("设备不存在");
        return device;
    }

    private static Rec order(Data data, String orderNum) {
        Rec order = data.first("order", "OrderNum", orderNum, "Status", "0");
        if (order == null) throw refuse("订单不存在或已支付");
        return order;
    }

    /** The pay wallet of one of the account's cards. */
    private static Rec payWallet(Data data, Req q, String cardAccNum) {
        Rec card = data.card(cardAccNum);
        if (card == null || !card.get("AccNum").equals(q.acc().get("AccNum"))) throw refuse("卡片不存在");
        Rec wallet = data.walletFor(cardAccNum, "p");
        if (wallet == null) throw refuse("该卡没有可消费的钱包");
        return wallet;
    }
}
