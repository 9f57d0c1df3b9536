/*
 * Orders values in natural order: each string is split into runs of digits and runs of non-digits,
 * which are compared run by run. Numbers are compared by value and text is compared without regard
 * to case. The strings come from toString(), or, when the comparator is built with a class and
 * method name, from calling that public no-argument String method by reflection. A nonzero
 * direction swaps the operands so the order is descending.
 */
package com.zendavel.qmusic.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * Compaarator to sort against strings both having numbers.
 *
 * Example, file name: file_11.txt, file_1.txt. It would be sort to "file_1.txt" and "file_11.txt".
 *
 */
public class NaturalOrderComparator implements Comparator<Object> {

    private Class mComparatorClass = null;
    private String mComparatorMethodName = "";
    /**
     * 0 keeps the operands in the order given; any other value swaps them, which reverses the sign
     * of the result.
     */
    private int mCompareDirection = 0;

    public NaturalOrderComparator() {

    }

    public NaturalOrderComparator(Class comparatorClass, String comparatorMethodName, int compareDirection) {
        mComparatorClass = comparatorClass;
        mComparatorMethodName = comparatorMethodName;
        mCompareDirection = compareDirection;
    }

    /**
     * Returns the longest run starting at marker that is all digits or all non-digits, chosen by
     * its first character. For file_11.txt the runs are file_ at 0, 11 at 5 and .txt at 7. marker
     * must be below slength.
     */
    private final String getChunk(String s, int slength, int marker) {
        StringBuilder chunk = new StringBuilder();
        char c = s.charAt(marker);
        chunk.append(c);
        marker++;
        if (isDigit(c)) {
            while (marker < slength) {
                c = s.charAt(marker);
                if (!isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        } else {
            while (marker < slength) {
                c = s.charAt(marker);
                if (isDigit(c))
                    break;
                chunk.append(c);
                marker++;
            }
        }
        return chunk.toString();
    }

    @Override
    public int compare(Object arg0, Object arg1) {
        String s1 = "";
        String s2 = "";
        // Only arg0 is checked against the class, and the method found on its class is also
        // invoked on arg1. If a reflection call throws, the trace is printed and comparison
        // continues with an empty string for any value not yet fetched.
        if (mComparatorClass != null && mComparatorClass.isInstance(arg0)) {
            Class cls = arg0.getClass();
            try {
                Method method = cls.getMethod(mComparatorMethodName);
                if (method != null) {
                    if (mCompareDirection == 0) {
                        s1 = (String)method.invoke(arg0);
                        s2 = (String)method.invoke(arg1);
                    }
                    else {
                        s1 = (String)method.invoke(arg1);
                        s2 = (String)method.invoke(arg0);
                    }
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        else {
            // With no class configured, or when arg0 is not an instance of it, toString() is used
            // and the direction is ignored.
            s1 = arg0.toString();
            s2 = arg1.toString();
        }


        int slength1 = s1.length();
        int slength2 = s2.length();
        int marker1 = 0;
        int marker2 = 0;
        while (marker1 < slength1 && marker2 < slength2) {
            String chunk1 = getChunk(s1, slength1, marker1);
            marker1 += chunk1.length();

            String chunk2 = getChunk(s2, slength2, marker2);
            marker2 += chunk2.length();

            int result = 0;
            // If both chunks contain numeric characters, sort them numerically
            if (isDigit(chunk1.charAt(0)) && isDigit(chunk2.charAt(0))) {
                // Simple chunk comparison by length.
                int chunkLength1 = chunk1.length();
                // Digit runs are compared as text, so runs of any length work without overflow. A
                // longer run is larger, so 9 sorts before 10 and 007 after 7. For file_1.txt
                // against file_11.txt, the 1 and 11 runs give 1 - 2 = -1 here.
                result = chunkLength1 - chunk2.length();
                // If equal, the first different number counts
                if (result == 0) {
                    for (int i = 0; i < chunkLength1; ++i) {
                        result = chunk1.charAt(i) - chunk2.charAt(i);
                        if (result != 0) {
                            return result;
                        }
                    }
                }
            } else {
                // Text runs, and any text run compared with a digit run, use compareToIgnoreCase,
                // so File and file tie.
                result = chunk1.compareToIgnoreCase(chunk2);
            }

            if (result != 0)
                return result;
        }

        // All compared runs were equal and at least one string ran out, so the shorter string
        // sorts first. Strings that are equal apart from case give 0.
        return slength1 - slength2;
    }


    private final boolean isDigit(char ch) {
        // Only ASCII 0 to 9 (codes 48 to 57) count as digits; other Unicode digits are treated as
        // text.
        return ch >= 48 && ch <= 57;
    }
}
