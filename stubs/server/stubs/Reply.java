/*
 * One reply of the stand-in campus-card server (see CampusServer): the flat XML the app's
 * ResponseParser reads. Code and Msg come first, then header fields, then Table elements (lists)
 * or Row elements, each Row carrying its own nested Table elements.
 */
package stubs;

import java.util.List;
import java.util.Map;

final class Reply {
    /** A refusal: the handler stops and the server answers this code and message. */
    static final class Refused extends RuntimeException {
        final String code;

        Refused(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private final String code;
    private final String msg;
    private final StringBuilder body = new StringBuilder();
    String cookie;

    private Reply(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    static Reply ok() {
        return new Reply("1", "成功");
    }

    static Reply ok(String msg) {
        return new Reply("1", msg);
    }

    static Reply fail(String code, String msg) {
        return new Reply(code, msg);
    }

    static Refused refuse(String msg) {
        return new Refused("0", msg);
    }

    /** A header field. */
    Reply f(String name, Object value) {
        element(body, name, value);
        return this;
    }

    /** A Table of the given fields of a record (all of them when none are named). */
    Reply table(Map<String, String> rec, String... keys) {
        fields(body.append("<Table>"), rec, keys).append("</Table>");
        return this;
    }

    Reply tables(List<? extends Map<String, String>> recs, String... keys) {
        for (Map<String, String> rec : recs) table(rec, keys);
        return this;
    }

    /** A Row with its own fields and its nested Tables. */
    Reply row(Map<String, String> head, List<? extends Map<String, String>> nested, String... keys) {
        fields(body.append("<Row>"), head);
        for (Map<String, String> rec : nested) fields(body.append("<Table>"), rec, keys).append("</Table>");
        body.append("</Row>");
        return this;
    }

    String xml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>");
        element(sb, "Code", code);
        element(sb, "Msg", msg);
        return sb.append(body).append("</Response>\n").toString();
    }

    private static StringBuilder fields(StringBuilder sb, Map<String, String> rec, String... keys) {
        if (keys.length == 0) {
            for (Map.Entry<String, String> e : rec.entrySet()) element(sb, e.getKey(), e.getValue());
        } else {
            for (String key : keys) element(sb, key, rec.get(key));
        }
        return sb;
    }

    private static void element(StringBuilder sb, String name, Object value) {
        String text = value == null ? "" : value.toString();
        text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        sb.append('<').append(name).append('>').append(text).append("</").append(name).append('>');
    }
}
