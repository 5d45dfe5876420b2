/*
 * Encrypts text with Triple-DES in CBC mode into single-line Base64 and hashes strings to
 * lowercase hex MD5. Both helpers catch their own exceptions, print the stack trace and return an
 * empty string.
 */
package app.api;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoUtil {
    public static String encryptDes(String content, String key) {
        // The vector must give exactly 8 bytes, the DESede block size, or cipher init throws and
        // the result is "".
        return encryptDesCbc(content, key, "12347890");
    }

    public static String encryptDesCbc(String content, String key, String vector) {
        try {
            // 8位的key补足为24字节的3DES密钥
            if(key.length()==8){
                key = key + "0000000000000000";
            }
            byte[] bytesKey = key.getBytes();
            DESedeKeySpec desKeySpec = new DESedeKeySpec(bytesKey);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey securekey = keyFactory.generateSecret(desKeySpec);
            Cipher cipherDes = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(vector.getBytes());

            cipherDes.init(Cipher.ENCRYPT_MODE, securekey, iv);

            // Leading and trailing whitespace is trimmed off before encrypting, so it is not
            // recovered on decryption.
            byte[] msgBytes = content.trim().getBytes(StandardCharsets.UTF_8);
            byte[] bOut = cipherDes.doFinal(msgBytes);
            // Base64.DEFAULT wraps output with "\n" every 76 characters; removing them yields one
            // line.
            return Base64.encodeToString(bOut, Base64.DEFAULT).trim().replace("\n", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    static String md5(String string) {
        byte[] hash;
        String hexResult = "";
        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
            hexResult = toHex(hash);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hexResult;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte aByte : bytes) {
            // Masking turns a negative byte into 0..255, so -1 prints as "ff" rather than
            // "ffffffff".
            String hex = Integer.toHexString(aByte & 0xff);
            // Single digits are zero-padded, e.g. 0x0a gives "0a", so an MD5 digest is always 32
            // characters.
            if (hex.length() == 1) {
                stringBuilder.append('0');
            }
            stringBuilder.append(hex);
        }
        return stringBuilder.toString();
    }
}
