/*
 * Single-method contract for printing an object to a stream under PrintOptions.
 */
package com.zalnoren.profiler.model;

import java.io.PrintStream;

public interface Printable {

    public void printTo(PrintStream out, PrintOptions options);

}
