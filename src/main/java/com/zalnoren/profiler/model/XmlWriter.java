package com.zalnoren.profiler.model;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the elements of the XML export, one element tag per line. The level gives the
 * indentation, two spaces per level. Attribute names and values come as two parallel arrays; an
 * attribute whose value is null is left out. Attribute values are written as given, so callers
 * pass free text through escape first.
 */
public final class XmlWriter {

    private static final String INDENT = "  "; //$NON-NLS-1$

    private XmlWriter() {
    }

    /**
     * Replaces the characters that XML reserves by their entities.
     *
     * @param text the text, may be null
     * @return the escaped text, or null for null
     */
    public static String escape(String text) {
        if (text == null) {
            return null;
        }
        // The buffer is made only at the first character that needs an entity. Text without one
        // comes back as the same String, and "a<b" becomes "a&lt;b".
        StringBuffer result = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String entity;
            switch (c) {
            case '&':
                entity = "&amp;"; //$NON-NLS-1$
                break;
            case '<':
                entity = "&lt;"; //$NON-NLS-1$
                break;
            case '>':
                entity = "&gt;"; //$NON-NLS-1$
                break;
            case '"':
                entity = "&quot;"; //$NON-NLS-1$
                break;
            case '\'':
                entity = "&apos;"; //$NON-NLS-1$
                break;
            default:
                entity = null;
            }
            if (entity != null) {
                if (result == null) {
                    // Sized 16 chars over the input to leave room for a few entities. The prefix
                    // before i is copied once.
                    result = new StringBuffer(text.length() + 16);
                    result.append(text, 0, i);
                }
                result.append(entity);
            } else if (result != null) {
                result.append(c);
            }
        }
        return result == null ? text : result.toString();
    }

    /**
     * Writes an element without content: <code>&lt;tag a="1"/&gt;</code>.
     */
    public static void writeElement(PrintStream out, int level, String tag, String[] names, String[] values) {
        // Every tag method ends with println, so each tag sits on its own line.
        printTag(out, level, tag, names, values, "/>"); //$NON-NLS-1$
    }

    public static void element(PrintStream out, int level, String tag, String[] names, String[] values) {
        writeElement(out, level, tag, names, values);
    }

    public static void printElement(PrintStream out, int level, String tag, String[] names, String[] values) {
        writeElement(out, level, tag, names, values);
    }

    public static void writeEmptyTag(PrintStream out, int level, String tag, String[] names, String[] values) {
        writeElement(out, level, tag, names, values);
    }

    /**
     * Writes an element holding only text: <code>&lt;tag&gt;text&lt;/tag&gt;</code>. The text is
     * escaped here.
     */
    public static void writeElement(PrintStream out, int level, String tag, String text) {
        indent(out, level);
        out.print('<');
        out.print(tag);
        out.print('>');
        // A null text gives an empty pair, <tag></tag>.
        if (text != null) {
            out.print(escape(text));
        }
        out.print("</"); //$NON-NLS-1$
        out.print(tag);
        out.println('>');
    }

    /**
     * Opens an element that is closed later by one of the end methods:
     * <code>&lt;tag a="1"&gt;</code>.
     */
    public static void startElement(PrintStream out, int level, String tag, String[] names, String[] values) {
        printTag(out, level, tag, names, values, ">"); //$NON-NLS-1$
    }

    public static void openElement(PrintStream out, int level, String tag, String[] names, String[] values) {
        startElement(out, level, tag, names, values);
    }

    public static void openTag(PrintStream out, int level, String tag, String[] names, String[] values) {
        startElement(out, level, tag, names, values);
    }

    public static void writeStart(PrintStream out, int level, String tag, String[] names, String[] values) {
        startElement(out, level, tag, names, values);
    }

    public static void writeElementStart(PrintStream out, int level, String tag, String[] names, String[] values) {
        startElement(out, level, tag, names, values);
    }

    /**
     * Opens an element without attributes.
     */
    public static void openTag(PrintStream out, int level, String tag) {
        startElement(out, level, tag, null, null);
    }

    public static void printStart(PrintStream out, int level, String tag) {
        startElement(out, level, tag, null, null);
    }

    /**
     * Closes an element: <code>&lt;/tag&gt;</code>.
     */
    public static void endElement(PrintStream out, int level, String tag) {
        indent(out, level);
        out.print("</"); //$NON-NLS-1$
        out.print(tag);
        out.println('>');
    }

    public static void closeElement(PrintStream out, int level, String tag) {
        endElement(out, level, tag);
    }

    public static void closeTag(PrintStream out, int level, String tag) {
        endElement(out, level, tag);
    }

    public static void writeEnd(PrintStream out, int level, String tag) {
        endElement(out, level, tag);
    }

    public static void writeEndTag(PrintStream out, int level, String tag) {
        endElement(out, level, tag);
    }

    public static void printEnd(PrintStream out, int level, String tag) {
        endElement(out, level, tag);
    }

    /**
     * Joins two arrays, the first one's entries first. A null array counts as empty.
     */
    public static String[] concat(String[] first, String[] second) {
        // When one side is null, the other array itself is returned, not a copy, and two nulls
        // give null.
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static String[] merge(String[] first, String[] second) {
        return concat(first, second);
    }

    public static String[] mergeArrays(String[] first, String[] second) {
        return concat(first, second);
    }

    /**
     * Formats a time in milliseconds since 1970 as an XML Schema dateTime.
     */
    public static String formatTime(long millis) {
        return formatDate(new Date(millis));
    }

    /**
     * Formats a date as an XML Schema dateTime, for example 2024-06-12T14:03:27.512+02:00.
     */
    public static String formatDate(Date date) {
        // SimpleDateFormat is not thread safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(date); //$NON-NLS-1$
    }

    private static void printTag(PrintStream out, int level, String tag, String[] names, String[] values, String end) {
        indent(out, level);
        out.print('<');
        out.print(tag);
        // Attributes are written only when both arrays are given. Extra entries in the longer
        // array are ignored.
        if (names != null && values != null) {
            for (int i = 0; i < names.length && i < values.length; i++) {
                // A null value drops its attribute. Names and values are printed as given, without
                // escaping.
                if (values[i] != null) {
                    out.print(' ');
                    out.print(names[i]);
                    out.print("=\""); //$NON-NLS-1$
                    out.print(values[i]);
                    out.print('"');
                }
            }
        }
        out.println(end);
    }

    private static void indent(PrintStream out, int level) {
        // A level of 0 or below prints no indentation.
        for (int i = 0; i < level; i++) {
            out.print(INDENT);
        }
    }
}
