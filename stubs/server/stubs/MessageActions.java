/*
 * Stand-in campus-card server (see CampusServer): notices with their attachments, and the
 * account's advice with pictures and answers.
 */
package stubs;

import static stubs.CampusServer.m;
import static stubs.Reply.refuse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.Data.Rec;

final class MessageActions {
    private static final Pattern PIC = Pattern.compile("\"Pic\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private MessageActions() {
    }

    static void register(CampusServer s) {
        Data data = s.data;

        s.on("GetNotice", q -> {
            q.acc();
            List<Rec> notices = newestFirst(data.all("notice"));
            Reply reply = Reply.ok().f("AllRecSum", notices.size());
            for (Rec n : page(q, notices)) {
                reply.table(m("NewsNum", n.get("NewsNum"), "Title", n.get("Title"), "Content", n.get("Content"),
                        "OptTime", n.get("OptTime"), "OptName", n.get("OptName"), "ShowOptName", n.get("ShowOptName", "1"),
                        "HasAffix", data.first("affix", "NewsNum", n.get("NewsNum")) == null ? "0" : "1"));
            }
            return reply;
        });

        s.on("GetBroadcastAffix", q -> {
            List<Rec> affixes = data.find("affix", "NewsNum", q.p("BroadcastNum"));
            if (affixes.isEmpty()) throw refuse("该通知没有附件");
            Reply reply = Reply.ok();
            for (Rec a : affixes) {
                reply.table(m("AffixName", a.get("AffixName"), "FileID", a.get("FileID"), "AffixLength",
                        String.valueOf(CampusServer.bytes(data.first("file", "FileID", a.get("FileID"))).length)));
            }
            return reply;
        });

        s.on("GetAdvice", q -> {
            List<Rec> advice = newestFirst(data.find("advice", "AccNum", q.acc().get("AccNum")));
            if (advice.isEmpty()) throw refuse("暂无意见反馈");
            Reply reply = Reply.ok().f("AllRecSum", advice.size());
            for (Rec a : page(q, advice)) {
                reply.table(m("NewsNum", a.get("NewsNum"), "Title", a.get("Title"), "Content", a.get("Content"),
                        "OptTime", a.get("OptTime"), "Status", a.get("Status"), "Answer", a.get("Answer", ""),
                        "AnswerTime", a.get("AnswerTime", ""),
                        "PicCount", String.valueOf(data.find("advicepic", "NewsNum", a.get("NewsNum")).size())));
            }
            return reply;
        });

        s.on("getNewsPic", q -> {
            Reply reply = Reply.ok();
            for (Rec p : data.find("advicepic", "NewsNum", q.p("NewsNum"))) {
                reply.table(m("NewsNum", p.get("NewsNum"), "PicId", p.get("PicId"),
                        "Pic", p.containsKey("Pic") ? p.get("Pic") : data.picture(p.get("Color"))));
            }
            return reply;
        });

        // Pic is the JSON array [{"Pic":"<base64>"},...] the app builds.
        s.on("CommitAdvice", q -> {
            Rec acc = q.acc();
            if (q.p("Title").trim().isEmpty()) throw refuse("标题不能为空");
            if (q.p("Content").trim().isEmpty()) throw refuse("内容不能为空");
            String newsNum = data.nextNum("advice", "NewsNum");
            data.add("advice", "NewsNum", newsNum, "AccNum", acc.get("AccNum"), "Title", q.p("Title"),
                    "Content", q.p("Content"), "OptTime", Data.now("yyyy-MM-dd HH:mm:ss"), "Status", "2");
            Matcher matcher = PIC.matcher(q.p("Pic"));
            while (matcher.find()) {
                String pic = matcher.group(1).replace("\\n", "").replace("\\r", "").replace("\\/", "/").replaceAll("\\s", "");
                data.add("advicepic", "NewsNum", newsNum, "PicId", data.nextNum("advicepic", "PicId"), "Pic", pic);
            }
            return Reply.ok("提交成功");
        });
    }

    private static List<Rec> newestFirst(List<Rec> list) {
        List<Rec> sorted = new ArrayList<>(list);
        sorted.sort((a, b) -> b.get("OptTime").compareTo(a.get("OptTime")));
        return sorted;
    }

    private static List<Rec> page(CampusServer.Req q, List<Rec> list) {
        return CampusServer.page(list, CampusServer.num(q.p("BeginRecNum"), 1) - 1, CampusServer.num(q.p("Count"), 15));
    }
}
