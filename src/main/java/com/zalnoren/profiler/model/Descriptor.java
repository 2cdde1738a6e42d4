/*
 * Empty interface with no methods; implementers gain only the type.
 */
package com.zalnoren.profiler.model;

public interface Descriptor {
}
