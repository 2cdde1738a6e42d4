/*
 * Common header for the root record kinds: reads name id, class id, kind, offset and count from
 * the channel in that fixed order, then hands the record to dump.addPending.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.ClassInfo;

abstract class RecordBase {
	final ClassInfo classInfo;
	final int nameId;
	final int offset;
	final int count;
	final int kind;

	RecordBase(DataChannel data, ProfileSession session, HeapDump dump) {
		int off = data.available();
		this.nameId = off;
		int runtimeId = data.available();
		classInfo = session.getFrame(runtimeId, false);
		kind = data.readChar();
		off = data.available();
		this.offset = off;
		int len = data.readChar();
		this.count = len;
		dump.addPending(this);
	}
}
