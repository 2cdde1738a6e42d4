/*
 * Empty interface; it is the argument type of ProgressListener.onEvent.
 */
package com.zalnoren.profiler.io;

public interface Marker {
}
