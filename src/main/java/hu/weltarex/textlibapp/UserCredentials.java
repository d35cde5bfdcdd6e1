/*
 * An immutable user name and password pair, empty by default. It is saved to and restored from
 * SharedPreferences under the keys "user" and "pass", and it can return the password as an MD5 hex
 * digest.
 */
package hu.weltarex.textlibapp;

import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserCredentials {
    private final String userName;
    private final String userPassword;

    public UserCredentials(String username, String password) {
        userName = username;
        userPassword = password;
    }

    /**
     * Both parts must be non-empty. A pair loaded with either key missing gets an empty string for
     * it and fails this check.
     */
    public boolean isValid() {
        return !userName.isEmpty() && !userPassword.isEmpty();
    }

    public UserCredentials() {
        userName = "";
        userPassword = "";
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getUserPasswordMD5() {
        return MD5(userPassword);
    }

    public void Store(SharedPreferences prefs) {
        prefs.edit()
                .putString("user", userName)
                .putString("pass", userPassword)
                .apply();
    }
    
    public static UserCredentials Load(SharedPreferences prefs) {
        String username = prefs.getString("user", "");
        String password = prefs.getString("pass", "");

        return new UserCredentials(username, password);
    }
    
    public static String MD5(String original) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(original.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // OR-ing with 0x100 always yields a three-digit hex string, so substring(1,3) keeps
            // exactly two digits. For example, byte 0x0A becomes 0x10A, which prints as "10a" and
            // yields "0a", and byte 0xFF gives "1ff" and "ff".
            for (byte b : digest) {
                // two lowercase hex digits per byte, zero-padded
                sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1,3));
            }
            return sb.toString();
        } 
        catch (NoSuchAlgorithmException ignored) {
        }
        // Reached only when the MD5 algorithm is unavailable, in which case the result is an empty
        // string.
        return "";
    }
}
