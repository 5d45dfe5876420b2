/*
 * Stand-in campus-card server (see CampusServer): the start, sign-in and session actions
 * with the password and security-question actions they lead to.
 */
package stubs;

import static stubs.CampusServer.m;
import static stubs.Reply.refuse;

import stubs.CampusServer.Req;
import stubs.CampusServer.Session;
import stubs.Data.Rec;

final class SignInActions {
    private SignInActions() {
    }

    static void register(CampusServer s) {
        Data data = s.data;

        s.on("GetRandomNumber", q -> {
            Session session = q.session != null ? q.session : s.newSession(s.token(32));
            session.random = s.token(8);
            Reply reply = Reply.ok().f("Random", session.random);
            reply.cookie = s.sessionId(session);
            return reply;
        });

        s.on("AccountLogin", q -> {
            Rec acc = data.user(q.p("UsrNumber"));
            if (acc == null) throw refuse("用户不存在");
            if (q.session == null) throw refuse("请先获取随机数");
            q.checkPassword(acc, "Password");
            if (q.p("LoginType").equals("3") && !q.p("MsgCode").equals(acc.get("SmsCode"))) throw refuse("验证码错误");
            q.session.accNum = acc.get("AccNum");
            return Reply.ok("登录成功").f("AccNum", acc.get("AccNum")).f("AccName", acc.get("AccName"))
                    .f("CardNo", data.mainCard(acc.get("AccNum")).get("CardNo"))
                    .f("IsDefaultPWD", acc.get("IsDefaultPWD", "0")).f("QuestionSetted", questionSetted(acc));
        });

        // A CAS user reaches this without GetRandomNumber: the session opens under the cookie the
        // app carries (the app reads Set-Cookie only from GetRandomNumber).
        s.on("getTokenByAccNum", q -> {
            Rec acc = data.first("account", "AccNum", q.p("UsrNumber"));
            if (acc == null) throw refuse("用户不存在");
            if (q.session == null) q.session = s.newSession(q.cookie);
            q.session.accNum = acc.get("AccNum");
            return Reply.ok().f("Token", s.token(32));
        });

        s.on("GetCardPackageInfo", q -> {
            Reply reply = Reply.ok();
            for (Rec p : data.find("package", "AccNum", q.acc().get("AccNum"))) {
                Rec ep = data.first("ep", "EPID", p.get("EPID"));
                reply.table(m("EPID", p.get("EPID"), "EPName", ep.get("EPName"), "IsSelf", p.get("IsSelf", "1"),
                        "IsDefault", p.get("IsDefault", "0"), "PicVersion", ep.get("PicVersion")));
            }
            return reply;
        });

        s.on("GetCardPic", q -> {
            Rec ep = data.first("ep", "EPID", q.p("EPID"));
            if (ep == null) throw refuse("卡片不存在");
            return Reply.ok().f("EPID", ep.get("EPID")).f("Pic", data.picture(ep.get("Color")))
                    .f("PicVersion", ep.get("PicVersion"));
        });

        s.on("GetAccInfo", q -> {
            Rec acc = q.acc();
            String accNum = acc.get("AccNum");
            Rec card = data.mainCard(accNum);
            Rec def = data.first("package", "AccNum", accNum, "IsDefault", "1");
            Reply reply = Reply.ok();
            for (String key : new String[]{"AccNum", "AccName", "PersonID", "IDType", "IDNo", "Sex", "AccType",
                    "AccDepName", "Phone", "Email", "QQ", "OpenDate", "birthday"}) {
                reply.f(key, acc.get(key));
            }
            return reply.f("DisableDate", Data.date(acc.get("DisableDate")))
                    .f("CardAccNum", card.get("CardAccNum")).f("CardNo", card.get("CardNo"))
                    .f("EPID", def == null ? "0" : def.get("EPID")).f("ClientID", data.setting("ClientID"))
                    .f("IsDefaultPWD", acc.get("IsDefaultPWD", "0")).f("QuestionSetted", questionSetted(acc));
        });

        // Flag 0 (sign-in) records the device; Flag 1 asks whether this device must sign out:
        // after a password change, or when the account signed in on another device since.
        s.on("SetLogoutFlag", q -> {
            Rec acc = q.acc();
            if (q.p("Flag").equals("0")) {
                acc.put("Imei", q.p("Imei"));
                acc.put("LogoutFlag", "0");
                return Reply.ok().f("Data", "0");
            }
            boolean out = acc.get("LogoutFlag", "0").equals("1") || !acc.get("Imei", q.p("Imei")).equals(q.p("Imei"));
            return Reply.ok().f("Data", out ? "1" : "0");
        });

        s.on("GetAccPhoto", q -> {
            Rec acc = q.acc();
            String photo = acc.containsKey("Photo") ? acc.get("Photo")
                    : acc.containsKey("PhotoColor") ? data.picture(acc.get("PhotoColor")) : "";
            return Reply.ok().f("Photo", photo);
        });

        s.on("SendMsgCode", q -> {
            Rec acc = data.user(q.p("PhoneNum"));
            if (acc == null) throw refuse("该手机号未登记");
            acc.put("SmsCode", s.digits(6));
            String phone = acc.get("Phone");
            return Reply.ok("验证码已发送至" + phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4));
        });

        s.on("GetVersionInfo", q -> {
            Rec file = data.first("file", "FileID", data.setting("VersionFile"));
            return Reply.ok().f("ForceVersion", data.setting("Version")).f("FileID", file.get("FileID"))
                    .f("FileSize", CampusServer.bytes(file).length);
        });

        s.on("GetPasswordQuestion", q -> Reply.ok().tables(data.all("question"), "QuestionID", "QuestionContent"));

        s.on("CheckPwdAnswer", q -> {
            checkAnswer(q, data.user(q.p("UsrNumber")));
            return Reply.ok();
        });

        s.on("ResetAccPassword", q -> {
            Rec acc = data.user(q.p("UsrNumber"));
            checkAnswer(q, acc);
            if (q.session == null) throw refuse("请先获取随机数");
            setPassword(s, acc, q.plain("NewPassword"), "重置密码");
            return Reply.ok("密码重置成功");
        });

        s.on("ModifyAccPassword", q -> {
            Rec acc = q.acc();
            q.checkPassword(acc, "OldPassword");
            setPassword(s, acc, q.plain("NewPassword"), "修改密码");
            return Reply.ok("密码修改成功");
        });

        s.on("PasswordProtect", q -> {
            Rec acc = q.acc();
            q.checkPassword(acc, "Password");
            if (q.p("QuestionID").isEmpty() || q.p("Answer").isEmpty()) throw refuse("请选择问题并填写答案");
            acc.put("QuestionID", q.p("QuestionID"));
            acc.put("QuestionContent", q.p("QuestionContent"));
            acc.put("Answer", q.p("Answer"));
            s.opt(acc.get("AccNum"), data.mainCard(acc.get("AccNum")).get("CardName"), "设置密保问题", "0");
            return Reply.ok("密保问题设置成功");
        });
    }

    /** "1" when the account has a security question, "2" when the app must ask for one. */
    static String questionSetted(Rec acc) {
        return acc.get("QuestionID", "").isEmpty() ? "2" : "1";
    }

    private static void checkAnswer(Req q, Rec acc) {
        if (acc == null) throw refuse("用户不存在");
        if (acc.get("QuestionID", "").isEmpty()) throw refuse("该账户未设置密保问题");
        if (!acc.get("QuestionID").equals(q.p("QuestionID")) || !acc.get("Answer").equals(q.p("Answer"))) {
            throw refuse("密保问题或答案错误");
        }
    }

    /** A new login password, no longer the default one. */
    private static void setPassword(CampusServer s, Rec acc, String password, String what) {
        if (password.isEmpty()) throw refuse("新密码无效");
        acc.put("Password", password);
        acc.put("IsDefaultPWD", "0");
        s.opt(acc.get("AccNum"), s.data.mainCard(acc.get("AccNum")).get("CardName"), what, "0");
    }
}
