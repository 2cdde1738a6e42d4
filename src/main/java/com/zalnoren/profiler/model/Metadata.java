/*
 * Read-only descriptive fields: title, owner, count, url, host and file.
 */
package com.zalnoren.profiler.model;

public interface Metadata {

    public String getTitle();

    public String getOwner();

    public int getCount();

    public String getUrl();

    public String getHost();

    public String getFile();

}
