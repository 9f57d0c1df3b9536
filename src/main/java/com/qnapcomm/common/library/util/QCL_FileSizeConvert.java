package com.qnapcomm.common.library.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.qnapcomm.common.library.sdcard.QCL_File;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Byte counts as readable text, and the size of a file or folder on the device.
 */
public class QCL_FileSizeConvert {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * Formats a byte count with 1024-based units and up to two decimals in the context's language,
     * e.g. 1536 gives "1.5 KB". A negative count gives "0 B".
     */
    public static String convertToStringRepresentation(Context context, long size) {
        Locale locale = null;
        if (context != null && context.getResources() != null) {
            Configuration configuration = context.getResources().getConfiguration();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (!configuration.getLocales().isEmpty()) {
                    locale = configuration.getLocales().get(0);
                }
            } else {
                locale = configuration.locale;
            }
        }
        return format(size, locale != null ? locale : Locale.getDefault());
    }

    /**
     * Same as the Context form, in the default language.
     */
    public static String convertToStringRepresentation(long size) {
        return format(size, Locale.getDefault());
    }

    /**
     * Total size in bytes of a file, or of every file under a folder. Missing paths count 0.
     */
    public static long getFileListSize(QCL_File file) {
        if (file == null || file.getPath() == null) {
            return 0;
        }
        return getSize(new File(file.getPath()));
    }

    private static long getSize(File file) {
        if (!file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += getSize(child);
            }
        }
        return total;
    }

    private static String format(long size, Locale locale) {
        if (size <= 0) {
            return "0 " + UNITS[0];
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(locale));
        return decimalFormat.format(value) + " " + UNITS[unit];
    }
}
