/*
 * Element that exposes a name, description, path and an active flag.
 */
package com.zalnoren.profiler.model;

public interface NamedItem {

    public String getName();

    public String getDescription();

    public String getPath();

    public boolean isActive();

}
