/*
 * Wraps an array of loader entries for display and answers membership queries. It joins at most
 * the first ten entries with commas on one line, or places each on its own line.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.classinfo.LoaderInfo;

/**
 * Utility class used for limited representation of longer lists.
 */
public final class EntryList {

    private final LoaderInfo[] entries;

    public EntryList(LoaderInfo[] entries) {
        this.entries = entries;
    }

    public String toString() {
        return format(false);
    }

    // at most the first 10 entries are listed
    public String format(boolean multiline) {
        StringBuffer buffer = new StringBuffer();
        // For 25 entries only entries 0 to 9 are printed; an empty array yields an empty string.
        int count = Math.min(entries.length, 10);
        for (int i = 0; i < count; i++) {
            if (multiline) {
                buffer.append('\n');
            } else if (i != 0) {
                buffer.append(", "); //$NON-NLS-1$
            }

            LoaderInfo frame = entries[i];
            buffer.append(frame.toString());
        }

        return buffer.toString();
    }

    /**
     * A null argument matches an entry whose object field is null. Any other argument is compared
     * with its own equals against each entry, stopping at the first match.
     */
    public boolean contains(LoaderInfo loader) {
        for (int i = 0; i < entries.length; i++) {
            if (loader == null) {
                if (entries[i].object == null) {
                    return true;
                }
            } else {
                if (loader.equals(entries[i])) {
                    return true;
                }
            }
        }
        return false;
    }
}
