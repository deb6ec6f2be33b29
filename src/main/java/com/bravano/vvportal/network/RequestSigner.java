package com.bravano.vvportal.network;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;

public final class RequestSigner {

    /**
     * The challenge is the hex SHA-256 of the four header values joined with '|', a missing
     * value counting as "".
     */
    public static String sign(String uid, String ts, String appId, String no) {
        String text = String.join("|", Objects.toString(uid, ""), Objects.toString(ts, ""),
                Objects.toString(appId, ""), Objects.toString(no, ""));
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
