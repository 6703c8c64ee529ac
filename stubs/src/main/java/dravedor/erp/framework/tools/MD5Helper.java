package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Stand-in of the Dravedor platform: the hex MD5 of a text followed by a salt. */
public class MD5Helper {

    public static String md5Hex(String text, String salt) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((text + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new ERPException(e.getMessage());
        }
    }
}
