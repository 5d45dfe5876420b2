/*
 * Stand-in campus-card server (see CampusServer): the Mine tab's actions that the sign-in
 * actions do not already answer: the avatar, the pay-password check and the operation
 * records.
 */
package stubs;

import static stubs.Reply.refuse;

import java.util.ArrayList;
import java.util.List;

import stubs.Data.Rec;

final class MineActions {
    private MineActions() {
    }

    static void register(CampusServer s) {
        Data data = s.data;

        // The photo is what GetAccPhoto answers from now on.
        s.on("UploadAccPhoto", q -> {
            Rec acc = q.acc();
            String photo = q.p("Photo").replaceAll("\\s", "");
            if (photo.isEmpty()) throw refuse("照片不能为空");
            acc.put("Photo", photo);
            return Reply.ok("上传成功，等待审核");
        });

        s.on("CheckPassword", q -> {
            q.checkPassword(q.acc(), "Password");
            return Reply.ok("密码正确");
        });

        // BeginRecNum 0 asks for the count only; otherwise records BeginRecNum..EndRecNum (from 1).
        s.on("GetOptRec", q -> {
            List<Rec> records = new ArrayList<>(data.find("opt", "AccNum", q.acc().get("AccNum")));
            records.sort((a, b) -> b.get("Time").compareTo(a.get("Time")));
            Reply reply = Reply.ok().f("AllRecSum", records.size());
            int begin = CampusServer.num(q.p("BeginRecNum"), 0);
            if (begin < 1) return reply;
            int end = CampusServer.num(q.p("EndRecNum"), begin);
            return reply.tables(CampusServer.page(records, begin - 1, end - begin + 1),
                    "Time", "CardName", "TypeName", "OptPlace", "EPName");
        });
    }
}
