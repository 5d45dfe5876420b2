/*
 * Converts text into a short-lived hexadecimal payment code and back, and computes a 16-bit
 * checksum over a byte prefix. Both directions run the same transform, so decoding needs the same
 * major and minor values that were used to encode.
 */
package app.api;

import java.nio.charset.Charset;

/**
 * 付款码的编解码（VirtualCard 生成，Scan 识别）。
 * 编码：明文的 GB2312 字节前加 4 字节生成时间（Unix 秒），用 major/minor 派生的密钥流逐字节异或，
 * 再写成大写十六进制，因此只含 ASCII 字母数字、不含逗号。
 * 解码时生成时间与本机时间相差超过 VALID_SECONDS 即视为过期，返回 null。
 */
public class QrCodec {
    /**
     * 付款码有效期（秒）
     */
    private static final long VALID_SECONDS = 60;
    private static final Charset GB2312 = Charset.forName("GB2312");

    public static String encode(int major, int minor, String text) {
        byte[] plain = text.getBytes(GB2312);
        byte[] data = new byte[plain.length + 4];
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < 4; i++) {
            // Writes the low 32 bits of the seconds value most significant byte first. For
            // example, 0x01020304 gives the bytes 01 02 03 04.
            data[i] = (byte) (now >> (24 - 8 * i));
        }
        System.arraycopy(plain, 0, data, 4, plain.length);
        transform(major, minor, data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Masking turns each byte into 0 to 255, so every byte becomes exactly two hex digits
            // and the code length is twice the data length.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 编码格式不对时抛出异常（Scan 按无效码处理）；过期返回 null。
     */
    public static String decode(int major, int minor, String code) {
        // With an odd length, the last character is dropped. With fewer than 8 characters, the
        // time loop below runs past the array and throws. A non-hex pair makes parseInt throw.
        byte[] data = new byte[code.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
        }
        transform(major, minor, data);
        long time = 0;
        for (int i = 0; i < 4; i++) {
            // The & 0xFF stops a negative byte from sign-extending over the bits already shifted
            // in.
            time = (time << 8) | (data[i] & 0xFF);
        }
        long now = System.currentTimeMillis() / 1000;
        // The absolute value means a code stamped up to 60 seconds ahead of this clock is also
        // accepted. A difference of exactly 60 still counts as valid.
        if (Math.abs(now - time) > VALID_SECONDS) {
            return null;
        }
        return new String(data, 4, data.length - 4, GB2312);
    }

    /**
     * CRC-16/CCITT（初值 0xFFFF），取前 len 个字节
     */
    public static int checksum(byte[] bytes, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (bytes[i] & 0xFF) << 8;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            // Each left shift can push bits past 16, so the value is cut back to 16 bits after
            // every byte.
            crc &= 0xFFFF;
        }
        return crc;
    }

    // 以 major、minor 为种子的线性同余序列作密钥流，编码和解码是同一运算
    private static void transform(int major, int minor, byte[] data) {
        // minor fills the low 8 bits, so a minor above 255 overlaps bits of major.
        int seed = (major << 8) | minor;
        for (int i = 0; i < data.length; i++) {
            // Overflow wraps modulo 2^32. The byte cast after >>> 16 keeps bits 16 to 23 of the
            // new seed as that position's key byte.
            seed = seed * 1103515245 + 12345;
            data[i] ^= (byte) (seed >>> 16);
        }
    }
}
