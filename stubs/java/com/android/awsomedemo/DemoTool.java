package com.android.awsomedemo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Stand-in for the closed native library com.android.awsomedemo.DemoTool: only the four members
 * the app calls. The body encoding of socialEJinx is the one the server stand-in
 * (stubs/server ServerStandIn) uses.
 */
public class DemoTool {

    /**
     * The stored device credentials [uname, upwd, uid], one per line of
     * Android/system/systemctxenv on external storage; an empty array when there is none.
     * The boolean's meaning is not known and it is not used.
     */
    public static String[] socialELeBlanc(Context context, boolean flag) {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/system/systemctxenv");
        try {
            return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).toArray(new String[0]);
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * Stores the three values, in order, as the device credentials read by socialELeBlanc.
     */
    public static void socialERiven(Context context, String a, String b, String c) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/system/systemctxenv");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(a, b, c), StandardCharsets.UTF_8);
    }

    /**
     * body = Base64(bytes of challenge + "\n" + text, XOR-ed with the repeated SHA-256 of the
     * challenge). Returns the text, or null when the body was not encoded for this challenge.
     */
    public static String socialEJinx(String challenge, String body) {
        byte[] key;
        try {
            key = MessageDigest.getInstance("SHA-256").digest(challenge.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] data = Base64.getDecoder().decode(body);
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        String text = new String(data, StandardCharsets.UTF_8);
        String head = challenge + "\n";
        return text.startsWith(head) ? text.substring(head.length()) : null;
    }

    /**
     * The real library decodes a hidden string from the array. This stand-in does not decode it:
     * it returns an opaque hex hash of the ints, the same for the same array.
     */
    public static String decode(int[] data) {
        return Integer.toHexString(Arrays.hashCode(data));
    }
}
