package com.bravano.vvportal.entity;

/**
 * A dotted version name such as "2.17.0", compared part by part as numbers.
 */
public class VersionNumber {
    private final int[] parts;

    public VersionNumber(String versionName) {
        String[] texts = versionName.split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // only the leading digits count, e.g. "0-beta" -> 0
            String digits = texts[i].trim().replaceAll("\\D.*", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    private int part(int i) {
        return i < parts.length ? parts[i] : 0;
    }

    public boolean isLowerThan(VersionNumber other) {
        int count = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < count; i++) {
            if (part(i) != other.part(i)) {
                return part(i) < other.part(i);
            }
        }
        return false;
    }
}
