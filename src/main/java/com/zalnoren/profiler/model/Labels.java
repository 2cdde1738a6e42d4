/*
 * Read-only accessors for header, footer, caption, subtitle and note text.
 */
package com.zalnoren.profiler.model;

public interface Labels {

    public String getHeader();

    public String getFooter();

    public String getCaption();

    public String getSubtitle();

    public String getNote();

}
