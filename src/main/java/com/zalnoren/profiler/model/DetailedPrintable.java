/*
 * Printable that adds a detailed print to a stream under the same PrintOptions.
 */
package com.zalnoren.profiler.model;

import java.io.PrintStream;

public interface DetailedPrintable extends Printable {

    public void printDetailsTo(PrintStream out, PrintOptions options);

}
