/*
 * The stand-in campus-card server's in-memory data (see CampusServer): records of named kinds,
 * each a map of field name to text, read from a plain data file (stubs/data/campus.txt, whose top
 * describes the format) and changed by the requests the server answers.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Data {
    /** One record: field name to text, in the order the data file gives them. */
    static final class Rec extends LinkedHashMap<String, String> {
        String get(String key, String fallback) {
            String v = get(key);
            return v == null ? fallback : v;
        }
    }

    private final Map<String, List<Rec>> kinds = new LinkedHashMap<>();
    private final Map<String, String> pictures = new HashMap<>();

    /** Reads {@code kind|Key=Value|Key=Value...} lines; '#' lines and blank lines are skipped. */
    static Data load(Path file) {
        Data data = new Data();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] parts = line.split("\\|");
                Rec rec = new Rec();
                for (int i = 1; i < parts.length; i++) {
                    int eq = parts[i].indexOf('=');
                    rec.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
                }
                data.all(parts[0].trim()).add(rec);
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file.toAbsolutePath(), e);
        }
        data.completeDeals();
        return data;
    }

    /** The live list of one kind (created empty when the file has none). */
    List<Rec> all(String kind) {
        return kinds.computeIfAbsent(kind, k -> new ArrayList<>());
    }

    /** Records of a kind whose fields equal the given name, value pairs. */
    List<Rec> find(String kind, String... pairs) {
        return all(kind).stream().filter(r -> matches(r, pairs)).collect(Collectors.toList());
    }

    Rec first(String kind, String... pairs) {
        for (Rec r : all(kind)) if (matches(r, pairs)) return r;
        return null;
    }

    Rec add(String kind, String... pairs) {
        Rec rec = new Rec();
        for (int i = 0; i < pairs.length; i += 2) rec.put(pairs[i], pairs[i + 1]);
        all(kind).add(rec);
        return rec;
    }

    /** One more than the largest number in that field of that kind. */
    String nextNum(String kind, String key) {
        long max = 0;
        for (Rec r : all(kind)) max = Math.max(max, Long.parseLong(r.get(key, "0")));
        return String.valueOf(max + 1);
    }

    private static boolean matches(Rec r, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (!pairs[i + 1].equals(r.get(pairs[i]))) return false;
        }
        return true;
    }

    String setting(String key) {
        return first("setting").get(key);
    }

    // ---- shared lookups ----

    /** The account a typed user name names: its AccNum, PersonID, IDNo or Phone. */
    Rec user(String name) {
        for (Rec a : all("account")) {
            if (name != null && (name.equals(a.get("AccNum")) || name.equals(a.get("PersonID"))
                    || name.equals(a.get("IDNo")) || name.equals(a.get("Phone")))) return a;
        }
        return null;
    }

    Rec card(String cardAccNum) {
        return first("card", "CardAccNum", cardAccNum);
    }

    /** The account's main card (the first card the data lists for it). */
    Rec mainCard(String accNum) {
        return first("card", "AccNum", accNum);
    }

    Rec wallet(String cardAccNum, String walletNum) {
        return first("wallet", "CardAccNum", cardAccNum, "WalletNum", walletNum);
    }

    /** The account's wallets of one card type (EPID "0" or null: all), in data order. */
    List<Rec> wallets(String accNum, String epid) {
        List<Rec> list = new ArrayList<>();
        for (Rec w : all("wallet")) {
            Rec c = card(w.get("CardAccNum"));
            if (c != null && c.get("AccNum").equals(accNum)
                    && (epid == null || epid.equals("0") || epid.equals(w.get("EPID")))) list.add(w);
        }
        return list;
    }

    /** The first wallet of that card whose Use letters contain the given one (p pay, o out, i in). */
    Rec walletFor(String cardAccNum, String use) {
        for (Rec w : find("wallet", "CardAccNum", cardAccNum)) {
            if (w.get("Use", "").contains(use)) return w;
        }
        return null;
    }

    String epName(String epid) {
        Rec ep = first("ep", "EPID", epid);
        return ep == null ? "" : ep.get("EPName");
    }

    // ---- money and time ----

    static BigDecimal money(String text) {
        return new BigDecimal(text.trim()).setScale(2, RoundingMode.HALF_UP);
    }

    static String text(BigDecimal money) {
        return money.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** "+N" in a date field means N days from today, written yyyy-M-d. */
    static String date(String value) {
        if (value == null || !value.startsWith("+")) return value;
        long days = Long.parseLong(value.substring(1));
        return new SimpleDateFormat("yyyy-M-d").format(new Date(System.currentTimeMillis() + days * 86400000L));
    }

    /**
     * Gives each seeded deal its number, account and card type, and the wallet balance after it,
     * counted back from the wallet's present balance.
     */
    private void completeDeals() {
        List<Rec> deals = all("deal");
        long num = 100000;
        for (Rec d : deals) {
            d.putIfAbsent("PayRecNum", String.valueOf(++num));
            d.put("AccNum", card(d.get("CardAccNum")).get("AccNum"));
            d.put("EPID", wallet(d.get("CardAccNum"), d.get("WalletNum")).get("EPID"));
        }
        List<Rec> newestFirst = new ArrayList<>(deals);
        newestFirst.sort(Comparator.comparing((Rec d) -> d.get("Time")).reversed());
        Map<Rec, BigDecimal> after = new IdentityHashMap<>();
        for (Rec d : newestFirst) {
            Rec w = wallet(d.get("CardAccNum"), d.get("WalletNum"));
            BigDecimal balance = after.getOrDefault(w, money(w.get("WalletMoney")));
            d.put("Balance", text(balance));
            after.put(w, balance.subtract(money(d.get("Money"))));
        }
    }

    /** A small PNG of one colour (RRGGBB), Base64, as the app decodes card and business pictures. */
    String picture(String color) {
        return pictures.computeIfAbsent(color, c -> {
            int width = 120, height = 76, rgb = Integer.parseInt(c, 16);
            byte[] rows = new byte[height * (1 + width * 3)];
            for (int i = 0; i < rows.length; i++) {
                int x = i % (1 + width * 3);
                if (x > 0) rows[i] = (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
            ByteArrayOutputStream idat = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
                z.write(rows);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            chunk(png, "IDAT", idat.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        });
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(body);
        png.writeBytes(ByteBuffer.allocate(4).putInt(body.length).array());
        png.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
        png.writeBytes(body);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
