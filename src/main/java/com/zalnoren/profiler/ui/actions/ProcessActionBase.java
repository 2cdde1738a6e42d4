package com.zalnoren.profiler.ui.actions;

import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.ui.ProfilerTarget;

import java.util.ArrayList;
import java.util.List;

abstract class ProcessActionBase extends ProfilerAction {
	/**
	 * Class constructor.
	 */

	ProcessActionBase() {
    	// empty
    }

	/**
	 * Overridden methods.
	 */

    boolean hasSelectedProcesses() {
        // Null covers both "nothing selected" and "some target has no model", so either case
        // disables the action.
        final List items = convertProcesses();
		if (items == null) {
			return false;
		}
		
		for (int i = 0, cnt = items.size(); i < cnt; ++i) {
			if ((InstructionVisitor) items.get(i) == null) {
				return false;
			}
		}

		return true;
    }

	/**
	 * Processes data methods.
	 */

	final List convertProcesses() {
		List list = null;
		final List items = getProcesses();
		if (items != null) {
			for (int i = 0, cnt = items.size(); i < cnt; i++) {
				final InstructionVisitor data =
					toProfilerData((ProfilerTarget) items.get(i));
				if (data == null) {
					// One target without a model drops the whole result, not just that entry.
					return null;
				}
				if (list == null) {
					list = new ArrayList(1);
				}
				list.add(data);
			}
		}
		return list;
	}

    final List getProcesses() {
        return processes;
    }

	private static InstructionVisitor toProfilerData(final ProfilerTarget item) {
    	return (item == null) ? null : item.getModel();
    }
}
