package com.qnapcomm.common.library.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares dotted version strings such as NAS firmware "4.3.6" or app versions "5.1.2.0".
 * Text around the numbers is ignored ("QTS 4.3.6a" reads as 4.3.6); a missing part counts as 0,
 * so "4.2" equals "4.2.0".
 */
public class QCL_FirmwareParserUtil {

    private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

    /**
     * True when the firmware version is the minimum version or newer. An empty or unreadable
     * firmware version is not valid.
     */
    public static boolean validNASFWversion(String minVersion, String firmwareVersion) {
        int result = compareVersion(minVersion, firmwareVersion);
        return result == 0 || result == 1;
    }

    /**
     * Compares the current app version with a base version: 1 when current is newer, 0 when equal,
     * -1 when older, -2 when either can't be read.
     */
    public static int compareAPPversion(String baseVersion, String currentVersion) {
        return compareVersion(baseVersion, currentVersion);
    }

    private static int compareVersion(String baseVersion, String currentVersion) {
        String[] baseParts = extractParts(baseVersion);
        String[] currentParts = extractParts(currentVersion);
        if (baseParts == null || currentParts == null) {
            return -2;
        }
        int length = Math.max(baseParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            String basePart = i < baseParts.length ? baseParts[i] : "0";
            String currentPart = i < currentParts.length ? currentParts[i] : "0";
            int result = compareNumbers(currentPart, basePart);
            if (result != 0) {
                return result > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    /** The numeric parts of the first dotted number in the text, or null when there is none. */
    private static String[] extractParts(String version) {
        if (version == null) {
            return null;
        }
        Matcher matcher = VERSION_PATTERN.matcher(version);
        if (!matcher.find()) {
            return null;
        }
        return matcher.group().split("\\.");
    }

    /** Compares two digit strings of any length by value. */
    private static int compareNumbers(String first, String second) {
        String a = stripLeadingZeros(first);
        String b = stripLeadingZeros(second);
        if (a.length() != b.length()) {
            return a.length() - b.length();
        }
        return a.compareTo(b);
    }

    private static String stripLeadingZeros(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }
}
