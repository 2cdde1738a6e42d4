package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.ProfileSession;

/**
 * A root record that adds nothing to RecordBase.
 */
class StackRootRecord extends RecordBase {
	StackRootRecord(DataChannel data, ProfileSession session, HeapDump dump) {
		super(data, session, dump);
	}
}
