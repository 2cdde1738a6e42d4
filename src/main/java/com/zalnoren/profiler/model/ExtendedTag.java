/*
 * Interface that extends Tagged and adds no methods of its own.
 */
package com.zalnoren.profiler.model;

public interface ExtendedTag extends Tagged {
}
