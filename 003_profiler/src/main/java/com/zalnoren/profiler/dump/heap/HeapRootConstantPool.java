package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * GC root data for a constant pool.
 */
public final class HeapRootConstantPool extends HeapRoot {

    /**
     * The single column label for the owning class id in printDetails.
     */
    private static final String[] classLabels = { "class" };

    /**
     * Class owning the constant pool.
     */
    public final ClassInfo constantPool;

    /**
     * Create a constant pool root from the values passed during dump creation.
     *
     * @param constantPool
     *                identifier of the class owning the constant pool
     * @param profile
     *                profile the record belongs to
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     */
    public HeapRootConstantPool(int constantPool, ProfileData profile, HeapRecord record) {
        super(record);
        // Passing false to getClassInfo differs from the one-argument lookup used when reading the
        // binary form.
        this.constantPool = profile.getClassInfo(constantPool, false);
    }

    /**
     * Read a binary dump of a heap dump structure.
     *
     * @param in
     *                stream positioned before internal structure tag
     * @param version
     *                file version from "root" tag of file
     * @param profile
     *                profile the record belongs to
     * @param record
     *                top-level tag of the record the structure was originally found
     *                in
     * @throws IOException
     */
    HeapRootConstantPool(DataInputStream in, int version, ProfileData profile, HeapRecord record) throws IOException {
        super(in, version, profile, record);
        // Reads the class id that write stores through constantPool.id.
        constantPool = profile.getClassInfo(in.readInt());
    }

    /**
     * Write a binary dump of a heap dump structure to a stream.
     *
     * @param out
     *                destination stream
     */
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        // constantPool must be non-null here, or writing throws NullPointerException.
        out.writeInt(constantPool.id);
    }

    public void printDetails(PrintStream ps, PrintOptions options) {
        String[] values = new String[classLabels.length];
		values[0] = ProfilerLog.formatId(this.constantPool.id);
        super.printDetails(ps, "rootConstantPool", classLabels, values, options);
    }

    public void printSummary(PrintStream ps, PrintOptions options) {
        ps.print(toString());
        // Appends the first baseTime entry after the description.
        ps.println(baseTime[0]);
    }

    /**
     * Print the constantPool information on one line.
     * @see HeapRoot#toString()
     */
    public String toString() {
        return describe(true);
    }

    public String describe(boolean contextInfo) {
        return NLSMessages.heapRootConstantPool +
            (contextInfo ? constantPool.getClassName() :
            constantPool.getSimpleName());
    }

    byte getTag() {
        // Tag for this root type in the binary form; it must be unique among the root tags.
        return 67;
    }
}
