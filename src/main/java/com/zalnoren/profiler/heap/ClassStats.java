/*
 * Tracks, for one class, how many instances are live or freed and how many bytes they hold, split
 * into a plain scope and a system scope. Each scope also keeps change counters since the last
 * check point, plus live and temporary counts that separate marked objects from unmarked ones.
 * addInstance and removeInstance move an object's size and count between the live and freed
 * totals, while removeLive, markFreed and removeFreed adjust only the marked and unmarked counts;
 * resetDiff then begins a new interval. The stream constructor, write and printTo handle the
 * fields in one shared order, and the naming methods delegate to the ClassInfo held in method.
 */
package com.zalnoren.profiler.heap;

import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ClassInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Instances of this class save instance count and memory consumption statistics for a profiled class.
 */
public class ClassStats implements NamedItem, Printable {
    /**
     * Attribute names for printTo, 26 entries. Index i names values[i], so any entry added,
     * removed or moved here needs the same change in printTo.
     */
    private final static String[] COLUMNS = new String[] {"id", //$NON-NLS-18$
        "isArray","liveBytes", "liveInsts", "freedBytes", "freedInsts", //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
        "diffLiveBytes", "diffLiveInsts", "diffFreedBytes", "diffFreedInsts", //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
        "liveCount", "tempCount", "diffLiveCount", "diffTempCount", //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
        "sysLiveBytes", "sysLiveInsts", "sysFreedBytes", "sysFreedInsts", //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
        "sysDiffLiveBytes", "sysDiffLiveInsts", "sysDiffFreedBytes", "sysDiffFreedInsts", //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
        "sysLiveCount", "sysTempCount", "sysDiffLiveCount", "sysDiffTempCount" //$NON-NLS-5$ //$NON-NLS-4$ //$NON-NLS-3$ //$NON-NLS-2$ //$NON-NLS-1$
    };
    /**
     * The class this row belongs to. Its hashKey is the id that write stores and printTo prints,
     * and the stream constructor turns that key back into a ClassInfo through session.getFrameAt.
     */
    public final ClassInfo method;
    /**
     * Passed to nameFor or simpleNameFor in getLabel. It is read only from streams at or above the
     * version threshold, so older data keeps false.
     */
    public boolean isArray = false;

    /** Bytes held by live instances */
    public int liveBytes;
    /** Number of live instances */
    public int liveInsts;
    public long freedBytes;
    /** Number of freed instances */
    public long freedInsts;

    /** Changes relative to last check point */

    /** Bytes held by new live instances */
    public int diffLiveBytes;
    /** Number of instances created after last check point */
    public int diffLiveInsts;
    /** Bytes held by freed instances */
    public long diffFreedBytes;
    /** Number of live marked instances */
    public int diffLiveCount;

    /** Number of freed unmarked instances */
    public int tempCount;
    /**
     * Freed instances that were marked. markFreed moves them here from diffLiveCount, and
     * resetDiff adds them into tempCount and clears this field.
     */
    public int diffTempCount;
    /** Number of instances freed after last check point */
    public long diffFreedInsts;

    /** Number of live unmarked instances */
    public int liveCount;

    /** The following counters are the same as those above, for system instances. */
    public int sysLiveBytes;
    public int sysLiveInsts;
    public long sysFreedBytes;
    public long sysFreedInsts;

    /** Bytes held by new live instances */
    public int sysDiffLiveBytes;
    public int sysDiffLiveInsts;
    /** Bytes held by freed instances */
    public long sysDiffFreedBytes;
    /** Number of freed instances since the last checkpoint */
    public long sysDiffFreedInsts;
    /** Number of live unmarked instances */
    public int sysLiveCount;
    /** Number of freed unmarked instances */
    public int sysTempCount;
    /**
     * System-scope twin of diffLiveCount. addInstance counts marked system objects here instead of
     * in sysLiveCount.
     */
    public int sysDiffLiveCount;
    public int sysDiffTempCount;

    ClassStats(final ClassInfo info) {
        this.method = info;
    }

    /**
     * Reads fields in the order write produced them. The first int is the class key written by
     * write.
     */
    ClassStats(final DataInputStream in, final int fileVersion, ProfileSession session) throws IOException	{
        this.method = session.getFrameAt(in.readInt());
        this.liveBytes = in.readInt();
        this.liveInsts = in.readInt();
        this.freedBytes = in.readLong();
        this.freedInsts = in.readLong();
        this.diffLiveBytes = in.readInt();
        this.diffLiveInsts = in.readInt();
        this.diffFreedBytes = in.readLong();
        this.diffFreedInsts = in.readLong();
        this.liveCount = in.readInt();
        this.tempCount = in.readInt();
        this.diffLiveCount = in.readInt();
        this.diffTempCount = in.readInt();

        // system scope counters are only present in newer file versions
        if (fileVersion >= 327937) {
            // In older streams isArray is absent along with the system block, so it stays false
            // and every system counter stays zero.
            this.isArray = in.readBoolean();
            this.sysLiveBytes = in.readInt();
            this.sysLiveInsts = in.readInt();
            this.sysFreedBytes = in.readLong();
            this.sysFreedInsts = in.readLong();
            this.sysDiffLiveBytes = in.readInt();
            this.sysDiffLiveInsts = in.readInt();
            this.sysDiffFreedBytes = in.readLong();
            this.sysDiffFreedInsts = in.readLong();
            this.sysLiveCount = in.readInt();
            this.sysTempCount = in.readInt();
            this.sysDiffLiveCount = in.readInt();
            this.sysDiffTempCount = in.readInt();
        }
    }


    /**
     * Write statistics into the stream
     * @param	out	java.io.DataOutputStream
     * @exception java.io.IOException
     **/
    public void write(final DataOutputStream out) throws IOException {
        // After the key, writes the same field order the stream constructor reads. isArray and the
        // system block are written every time, giving the layout of the newer-version branch.
        out.writeInt(method.hashKey);

        out.writeInt(liveBytes);
        out.writeInt(liveInsts);
        out.writeLong(freedBytes);
        out.writeLong(freedInsts);

        out.writeInt(diffLiveBytes);
        out.writeInt(diffLiveInsts);
        out.writeLong(diffFreedBytes);
        out.writeLong(diffFreedInsts);

        out.writeInt(liveCount);
        out.writeInt(tempCount);
        out.writeInt(diffLiveCount);
        out.writeInt(diffTempCount);

        out.writeBoolean(isArray);
        out.writeInt(sysLiveBytes);
        out.writeInt(sysLiveInsts);
        out.writeLong(sysFreedBytes);
        out.writeLong(sysFreedInsts);

        out.writeInt(sysDiffLiveBytes);
        out.writeInt(sysDiffLiveInsts);
        out.writeLong(sysDiffFreedBytes);
        out.writeLong(sysDiffFreedInsts);
        out.writeInt(sysLiveCount);
        out.writeInt(sysTempCount);
        out.writeInt(sysDiffLiveCount);
        out.writeInt(sysDiffTempCount);
    }

    /**
     * Write statistics as a single XML element
     * @param	out	java.io.PrintStream
     * @param	options PrintOptions
     * @see	Printable
     */

    public void printTo(final PrintStream out, PrintOptions options) {
        String[] values = new String[COLUMNS.length];
        int vi = 0;
        values[vi++] = ProfilerUtils.toUnsignedString(method.hashKey);
        values[vi++] = Boolean.toString(isArray);
        values[vi++] = Integer.toString(liveBytes);
        values[vi++] = Integer.toString(liveInsts);
        values[vi++] = Long.toString(freedBytes);
        values[vi++] = Long.toString(freedInsts);
        values[vi++] = Integer.toString(diffLiveBytes);
        values[vi++] = Integer.toString(diffLiveInsts);
        values[vi++] = Long.toString(diffFreedBytes);
        values[vi++] = Long.toString(diffFreedInsts);
        values[vi++] = Integer.toString(liveCount);
        values[vi++] = Integer.toString(tempCount);
        values[vi++] = Integer.toString(diffLiveCount);
        values[vi++] = Integer.toString(diffTempCount);
        values[vi++] = Integer.toString(sysLiveBytes);
        values[vi++] = Integer.toString(sysLiveInsts);
        values[vi++] = Long.toString(sysFreedBytes);
        values[vi++] = Long.toString(sysFreedInsts);
        values[vi++] = Integer.toString(sysDiffLiveBytes);
        values[vi++] = Integer.toString(sysDiffLiveInsts);
        values[vi++] = Long.toString(sysDiffFreedBytes);
        values[vi++] = Long.toString(sysDiffFreedInsts);
        values[vi++] = Integer.toString(sysLiveCount);
        values[vi++] = Integer.toString(sysTempCount);
        values[vi++] = Integer.toString(sysDiffLiveCount);
        values[vi++] = Integer.toString(sysDiffTempCount);
        XmlWriter.writeElement(out, 2, "class", COLUMNS, values); //$NON-NLS-0$
    }

    public String getName() {
        return method.getName();
    }

    public String getDescription() {
        return method.getDescription();
    }

    public String getPath() {
        return method.getPath();
    }

    public boolean isActive() {
        return method.isActive();
    }

    /**
     * detail selects the full name from nameFor, otherwise simpleNameFor. Both are given isArray.
     */
    public String getLabel(boolean detail) {
        return detail ? method.nameFor(isArray) : method.simpleNameFor(isArray);
    }

    /**	Register an instance. */
    void addInstance(final HeapObject object, boolean fAddDiff, boolean isSystem) {
        // isSystem routes the whole update to either the sys counters or the plain ones. The
        // totals always grow, and the diff totals grow only when fAddDiff is set, so diff values
        // stay a part of the totals. For example, a plain unmarked 24-byte object with fAddDiff
        // true adds 1 and 24 to liveInsts and liveBytes, the same to diffLiveInsts and
        // diffLiveBytes, and 1 to liveCount.
        if (isSystem) {
            ++this.sysLiveInsts;
            this.sysLiveBytes += object.size;
            if (fAddDiff) {
                ++this.sysDiffLiveInsts;
                this.sysDiffLiveBytes += object.size;
            }
            // A marked object goes to the diff count and an unmarked one to the plain count, never
            // both. This is why resetDiff adds the two together instead of zeroing.
            if (object.isMarked) {
                ++this.sysDiffLiveCount;
            } else {
                ++this.sysLiveCount;
            }
        } else {
            ++this.liveInsts;
            this.liveBytes += object.size;
            if (fAddDiff) {
                ++this.diffLiveInsts;
                this.diffLiveBytes += object.size;
            }
            if (object.isMarked) {
                ++this.diffLiveCount;
            } else {
                ++this.liveCount;
            }
        }
    }

    /** Unregister an instance */
    void removeInstance(final HeapObject object, boolean fAddDiff, boolean isSystem) {
        // Moves one instance and its size from live to freed in the chosen scope. With fAddDiff,
        // the diff live values drop only for a marked object, while the diff freed values grow for
        // every object. For example, a marked plain 16-byte object lowers diffLiveInsts by 1 and
        // diffLiveBytes by 16, and raises diffFreedInsts by 1 and diffFreedBytes by 16.
        if (isSystem) {
            --this.sysLiveInsts;
            this.sysLiveBytes -= object.size;
            ++this.sysFreedInsts;
            this.sysFreedBytes += object.size;
            if (fAddDiff) {
                if (object.isMarked) {
                    --this.sysDiffLiveInsts;
                    this.sysDiffLiveBytes -= object.size;
                }
                ++this.sysDiffFreedInsts;
                this.sysDiffFreedBytes += object.size;
            }
        } else {
            --this.liveInsts;
            this.liveBytes -= object.size;
            ++this.freedInsts;
            this.freedBytes += object.size;
            if (fAddDiff) {
                if (object.isMarked) {
                    --this.diffLiveInsts;
                    this.diffLiveBytes -= object.size;
                }
                ++this.diffFreedInsts;
                this.diffFreedBytes += object.size;
            }
        }
    }

    /**
     * Here the flag named diff selects the sys counters when true and the plain ones when false.
     * Within that scope, isMarked picks which live count to lower, the same pair addInstance
     * raised.
     */
    void removeLive(final HeapObject object, boolean diff) {
        if (diff) {
            if (object.isMarked) {
                --this.sysDiffLiveCount;
            } else {
                --this.sysLiveCount;
            }
        } else {
            if (object.isMarked) {
                --this.diffLiveCount;
            } else {
                --this.liveCount;
            }
        }
    }

    /** Mark an instance as newly freed. */
    void markFreed(final HeapObject object, boolean diff) {
        // Uses the same scope choice as removeLive. One object moves from a live count to the
        // matching temp count, so the scope's live-plus-temp sum is unchanged.
        if (diff) {
            if (object.isMarked) {
                --this.sysDiffLiveCount;
                ++this.sysDiffTempCount;
            } else {
                --this.sysLiveCount;
                ++this.sysTempCount;
            }
        } else {
            if (object.isMarked) {
                --this.diffLiveCount;
                ++this.diffTempCount;
            } else {
                --this.liveCount;
                ++this.tempCount;
            }
        }
    }

    /** Unregister a freed instance. */
    void removeFreed(final HeapObject object, boolean diff) {
        // Lowers the temp count that markFreed raised. The object's isMarked state and the flag
        // must match that call, or a different counter drops.
        if (diff) {
            if (object.isMarked) {
                --this.sysDiffTempCount;
            } else {
                --this.sysTempCount;
            }
        } else {
            if (object.isMarked) {
                --this.diffTempCount;
            } else {
                --this.tempCount;
            }
        }
    }

    /**
     * Diff byte and instance values are only zeroed, because the totals already include them. Diff
     * counts are disjoint from the plain counts, so they are first added in. For example,
     * liveCount 5 and diffLiveCount 3 become 8 and 0.
     */
    void resetDiff() {
        this.diffLiveBytes = 0;
        this.diffLiveInsts = 0;
        this.diffFreedBytes = 0;
        this.diffFreedInsts = 0;
        this.liveCount += this.diffLiveCount; this.diffLiveCount = 0;
        this.tempCount += this.diffTempCount; this.diffTempCount = 0;
        this.sysDiffLiveBytes = 0;
        this.sysDiffLiveInsts = 0;
        this.sysDiffFreedBytes = 0;
        this.sysDiffFreedInsts = 0;
        this.sysLiveCount += this.sysDiffLiveCount; this.sysDiffLiveCount = 0;
        this.sysTempCount += this.sysDiffTempCount; this.sysDiffTempCount = 0;
    }
}
