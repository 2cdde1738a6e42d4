/*
 * Empty interface; ExtendedTag is the only shown subtype.
 */
package com.zalnoren.profiler.model;

public interface Tagged {
}
