/*
 * Builds the WSSE UsernameToken headers sent with server requests. The constructor first fixes a
 * UTC timestamp, then a random nonce, and then a SHA-1 digest of nonce, timestamp and the
 * password given to the constructor, else the "tempPassword" preference. The order matters
 * because the digest reads the earlier fields. getWsseHeader joins these with the given user
 * name, else the "tempUserName" preference, and getAuthorizationHeader names the profile. The
 * values never change after construction, so callers create a new token per request, as
 * TimeTableFragment does.
 */
package com.pelrivo.ahujacareerinstituteadmin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class WsseToken
{
    private Context context;
    private String digest;
    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String HEADER_WSSE = "X-WSSE";
    private String nonce,tempUsername,tempPassword;
    private String createdAt,encodedPassword;
    /**
     * Shared by all instances. The literal 'Z' is only correct because generateTimestamp sets UTC
     * before every format.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    public WsseToken(Context con)
    {
        context = con;
        createdAt = generateTimestamp();
        nonce = generateNonce();
        digest = generateDigest();
    }

    public WsseToken(Context con, String username, String password)
    {
        context = con;
        tempUsername = username;
        tempPassword = password;
        createdAt = generateTimestamp();
        nonce = generateNonce();
        digest = generateDigest();
    }

    /**
     * Hashes the UTF-8 bytes of s with SHA-1 and returns them as 40 lowercase hex characters.
     */
    public String getHash (String s)
    {
        MessageDigest digest=null;
        byte[] hash = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            hash = digest.digest(s.getBytes("UTF-8"));
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return convertToHex(hash);
    }

    private String convertToHex(byte[] data)
    {
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            int halfbyte = (data[i] >>> 4) & 0x0F;
            int two_halfs = 0;
            do
            {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    strBuffer.append((char) ('0' + halfbyte));
                else
                    strBuffer.append((char) ('a' + (halfbyte - 10)));
                halfbyte = data[i] & 0x0F;
            } while(two_halfs++ < 1);
        }
        return strBuffer.toString();
    }

    @SuppressLint("TrulyRandom")
    private String generateNonce()
    {
        SecureRandom secureRandom = new SecureRandom();
        // Ten random bytes become a 20-character uppercase hex nonce.
        byte[] seed = secureRandom.generateSeed(10);
        return bytesToHex(seed);
    }

    public static String bytesToHex(byte[] bytes)
    {
        char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            // The & 0xFF removes sign extension, so byte -1 becomes 255 and is written as "FF".
            // Byte 0x3C is written as "3C".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public String generateTimestamp()
    {
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    private String generateDigest() {

        //GET PASSWORD GIVEN TO THE CONSTRUCTOR, ELSE FROM PREFERENCES

        SharedPreferences prefs = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
        String ePassword = tempPassword != null ? tempPassword : prefs.getString("tempPassword",null);

        //GENERATE PASSWORD CODE

        MessageDigest sha1 = null;
        String pwDigest_ = null;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
            // The hex nonce text, the timestamp and the password are joined with no
            // separators. The 20-byte SHA-1 of that string is Base64-encoded without line breaks,
            // giving 28 characters.
            String nonceBase = nonce + createdAt + ePassword;
            byte[] digest = sha1.digest(nonceBase.getBytes());
            pwDigest_ = Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return pwDigest_;
    }

    public String getWsseHeader(){
        SharedPreferences prefs = context.getSharedPreferences("CCPreferences", Context.MODE_PRIVATE);
        String username = tempUsername != null ? tempUsername : prefs.getString("tempUserName",null);
        // Produces UsernameToken Username="…", PasswordDigest="…", Nonce="…", Created="…". Nonce
        // is sent as Base64 of the same hex text that went into the digest, so decoding it gives
        // back exactly the string that was hashed.
        return "UsernameToken Username=\"" + username + "\", "
                + "PasswordDigest=\"" + digest + "\", "
                + "Nonce=\"" + Base64.encodeToString(nonce.getBytes(), Base64.NO_WRAP) + "\", "
                + "Created=\"" + createdAt + "\"";
    }

    /**
     * Returns a constant, because all per-request values go in the X-WSSE header.
     */
    public String getAuthorizationHeader()
    {
        // Here we only set the profile. Everything else is handled statically
        return "WSSE profile=\"UsernameToken\"";
    }
}
