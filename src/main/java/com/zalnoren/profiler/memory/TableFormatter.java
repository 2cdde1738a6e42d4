package com.zalnoren.profiler.memory;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats headers and sorted rows.
 */
public final class TableFormatter {
    
    private static final NumberFormat NUMBER_FORMAT = 
        NumberFormat.getInstance(Locale.ENGLISH);

    private static final int NUMBER_WIDTH;

    private static final int NAME_WIDTH;
    
    static {
        // Both widths are taken from the length of the padding literals, which must stay at least
        // as long as these widths.
        NUMBER_WIDTH = "             ".length(); //$NON-NLS-1$
        NAME_WIDTH = "                        ".length(); //$NON-NLS-1$
    }

    /**
     * Prints a table header for a certain measure having the
     * specified column names.
     *
     * @param name the name of the measure for which the header will be
     * printed
     * @param columns the names of the columns
     *
     * @return the <code>String</code> representing the table header
     */
    public static String printHeader(String name, String[] columns) {
        // One name column plus a separating space and a fixed-width field for each column; with
        // two columns this is 24 + 2 * 14 = 52.
        int length = NAME_WIDTH + columns.length * (1 + NUMBER_WIDTH);
        StringBuffer buf = new StringBuffer(length);

        for (int i = 0; i < length; i += 1) {
            buf.append('-');    
        }

        // The dash line is printed and also returned so the caller can reuse it as a closing rule.
        String result = buf.toString();
        System.out.println(result);
        System.out.print(padName(name));

        for (int i = 0; i < columns.length; i += 1) {
            System.out.print(' ' + padLeft(columns[i]));    
        }

        System.out.println();
        System.out.println(result);

        return result;
    }

    /**
     * Constructs a <code>String</code> consisting of columns represented by
     * data found in <code>times</code>.
     * @param name name of the row
     */
    public static String formatRow(String name, int[] times) {
        StringBuffer result = new StringBuffer();
        result.append(padName(name));

        for (int i = 0; i < times.length; i += 1) {
            result.append(' ');
            result.append(formatNumber(times[i]));
        }

        return result.toString();
    }

    private static String padName(String str) {
        // Pads on the right and cuts to NAME_WIDTH, so longer names are truncated.
        return (str + "                        ").substring(0, NAME_WIDTH); //$NON-NLS-1$
    }

    private static String padLeft(String str) {
        String padding = "             "; //$NON-NLS-1$
        String tmp = padding + str;

        // Right-aligns the text; anything longer than NUMBER_WIDTH keeps only its last characters.
        return tmp.substring(tmp.length() - NUMBER_WIDTH);
    }

    private static String formatNumber(int number) {
        String padding = "             "; //$NON-NLS-1$
        // English locale fixes the grouping separator to a comma regardless of the default locale.
        String result = padding + NUMBER_FORMAT.format(number);

        return result.substring(result.length() - NUMBER_WIDTH);
    }
}
