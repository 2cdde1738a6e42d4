/*
 * Export contract with one binary output to a DataOutputStream and two text outputs to a
 * PrintStream, each taking PrintOptions and an Eclipse progress monitor. Only writeTo declares
 * IOException, because PrintStream reports errors through checkError rather than by throwing.
 */
package com.zalnoren.profiler.model;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;

public interface Exportable {

    public void writeTo(DataOutputStream out, PrintOptions options,
            IProgressMonitor monitor) throws IOException;

    public void printTo(PrintStream out, PrintOptions options,
            IProgressMonitor monitor);

    public void printDetails(PrintStream out, PrintOptions options,
            IProgressMonitor monitor);

}
