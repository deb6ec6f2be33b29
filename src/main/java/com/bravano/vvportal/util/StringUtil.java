package com.bravano.vvportal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The server sends user strings URL-encoded (UTF-8). Text that is not valid URL encoding is
     * returned as it came.
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
