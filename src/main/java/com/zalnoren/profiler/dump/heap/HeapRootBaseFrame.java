/*
 * Base class for heap roots that point into one frame of a thread's stack trace. It adds a frame
 * index on top of the thread held by HeapRootBaseThread. The index is converted to trace order
 * when read from a live channel and stored as-is in the stream format. Text output, printed
 * attributes and the header, footer, caption, subtitle and note accessors all resolve that index
 * against the thread's frames.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.FrameInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Generic heap root representing a Java stack frame.
 */
public abstract class HeapRootBaseFrame extends HeapRootBaseThread implements Labels {
	private static final String[] frameLabels = { "frameNumber" };
	
	/**
	 * Index of the stack frame within the thread's trace, or a negative value if unknown.
	 */
	public final int frameIndex;
	
	HeapRootBaseFrame(HeapDump dump, StackTrace thread, int frameIndex) {
		super(dump, thread);
		this.frameIndex = frameIndex;
	}
	
	/**
	 * The superclass constructor runs first and reads the thread from the channel, so the frame
	 * number is read after it.
	 */
	HeapRootBaseFrame(DataChannel channel, ProfileSession session, HeapDump dump) {
		super(channel, session, dump);
		int index = channel.readChar();
		// consistency check, disabled
		if (false && (thread == null || index != -1 && thread.frames.length < index)) {
			ProfilerUtils.error("HeapRootBaseFrame.<init>", "Illegal frame number: " + index, null);
		}
		// convert the frame number to an index into the trace, depending on trace order and mode
		if (index != -1 && thread != null) {
			// The mode decides how the number maps to an index. Suppose the trace has 10 frames
			// and the number read is 3. With jvmti and vmKind 2 it becomes 4. Without jvmti it
			// becomes 7 when vmKind is 1 and 6 when vmKind is 4. Any other combination keeps 3,
			// and -1 is never changed.
			if (session.getRoot().jvmti) {
				if (session.getRoot().vmKind == 2) {
					index += 1;
				}
			} else if (session.getRoot().vmKind == 1) {
				index = thread.frames.length - index;
			} else if (session.getRoot().vmKind == 4) {
				index = thread.frames.length - index - 1;
			}
		}
		frameIndex = index;
	}
	
	/**
	 * The stream holds the index as already converted by the channel constructor, so no mapping is
	 * applied here.
	 */
	HeapRootBaseFrame(DataInputStream in, int version, ProfileSession profile, HeapDump dump) throws IOException {
		super(in, version, profile, dump);
		frameIndex = in.readInt();
	}

	/**
	 * The write order must match the stream constructor: superclass fields first, then frameIndex.
	 */
	public void write(DataOutputStream out) throws IOException {
		super.write(out);
		out.writeInt(frameIndex);
	}

	public String toString() {
		return describe(true);
	}

	/**
	 * Produces "(threadName, methodText)", or just "(threadName)" when frameIndex is negative.
	 */
	public String describe(boolean fullName) {
		if (thread == null) {
			return NLSMessages.unknownTrace;
		}
		StringBuffer sb = new StringBuffer();
		sb.append('(');
        sb.append(thread.getThreadName());
		if (frameIndex >= 0) {
			sb.append(", "); //$NON-NLS-1$
			sb.append(thread.getMethodText(frameIndex, fullName));
		}
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * Passes only the frameNumber attribute; HeapRootBaseThread.printRecord merges in the thread
	 * attribute.
	 */
	void print(PrintStream out, String rootName, PrintOptions opts) {
		String[] values = new String[frameLabels.length];
		values[0] = Integer.toString(frameIndex);
		super.printRecord(out, rootName, frameLabels, values, opts);
	}
	
	public String getHeader() {
		FrameInfo frame = getFrame();
		return frame == null ? NLSMessages.unknownMethod : frame.getTitle();
	}

	public String getFooter() {
		FrameInfo frame = getFrame();
		return frame == null ? NLSMessages.unknownMethod : frame.getUrl();
	}

	public String getCaption() {
		FrameInfo frame = getFrame();
		return frame == null ? NLSMessages.unknownMethod : frame.getOwner();
	}

	public String getSubtitle() {
		FrameInfo frame = getFrame();
		return frame == null ? NLSMessages.unknownMethod : frame.getHost();
	}

	public String getNote() {
		FrameInfo frame = getFrame();
		return frame == null ? NLSMessages.unknownMethod : frame.getFile();
	}

	/**
	 * Returns null for a missing thread or an index that is negative or past the end. The five
	 * accessors above then fall back to unknownMethod.
	 */
	private FrameInfo getFrame() {
		return thread != null && frameIndex >= 0 && frameIndex < thread.frames.length ? thread.frames[frameIndex] : null;
	}
}
