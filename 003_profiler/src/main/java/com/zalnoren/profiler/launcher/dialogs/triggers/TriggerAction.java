package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;

/**
 * Simple structure representation for the application trigger actions with relevant user friendly name and code.
 */
final class TriggerAction {
	/**
	 * Entry 0 is the default: it is shown for unknown codes and stored for unknown names, so
	 * reordering changes both fallbacks. Codes must stay unique, since lookup stops at the first
	 * match.
	 */
	private static final TriggerAction[] ACTIONS = {
		// memory
		new TriggerAction(NLSMessages.triggersTabActionMemStart, 32),
		new TriggerAction(NLSMessages.triggersTabActionMemCont, 33),
		new TriggerAction(NLSMessages.triggersTabActionMemEnd, 34),
		// CPU sampling
		new TriggerAction(NLSMessages.triggersTabActionCpuSampleStart, 36),
		new TriggerAction(NLSMessages.triggersTabActionCpuSampleCont, 37),
		new TriggerAction(NLSMessages.triggersTabActionCpuSampleEnd, 38),
		// CPU timer
		new TriggerAction(NLSMessages.triggersTabActionCpuTimeStart, 40),
		new TriggerAction(NLSMessages.triggersTabActionCpuTimeCont, 41),
		new TriggerAction(NLSMessages.triggersTabActionCpuTimeEnd, 42),
		// monitors
		new TriggerAction(NLSMessages.triggersTabActionMonStart, 48),
		new TriggerAction(NLSMessages.triggersTabActionMonCont, 49),
		new TriggerAction(NLSMessages.triggersTabActionMonEnd, 50),
		// VM
		new TriggerAction(NLSMessages.triggersTabActionVmStart, 52),
		new TriggerAction(NLSMessages.triggersTabActionVmCont, 53),
		new TriggerAction(NLSMessages.triggersTabActionVmEnd, 54),
		// dumps
		new TriggerAction(NLSMessages.triggersTabActionDumpHeap, 64),
		new TriggerAction(NLSMessages.triggersTabActionDumpMonitors, 65),
		// markers
		new TriggerAction(NLSMessages.triggersTabActionMarkStart, 80),
		new TriggerAction(NLSMessages.triggersTabActionMarkCont, 81),
		new TriggerAction(NLSMessages.triggersTabActionMarkEnd, 82),
		new TriggerAction(NLSMessages.triggersTabActionMarkReset, 83),
		// export
		new TriggerAction(NLSMessages.triggersTabActionExportData, 112),
		new TriggerAction(NLSMessages.triggersTabActionExportText, 113),
		new TriggerAction(NLSMessages.triggersTabActionExportXml, 114),
		// suspend app
		new TriggerAction(NLSMessages.triggersTabActionSuspend, 12),
		// stop app
		new TriggerAction(NLSMessages.triggersTabActionStop, 1),
		// garbage collector
		new TriggerAction(NLSMessages.triggersTabActionGc, 8)
	};

	private final String name;
	private final int code;

	/**
	 * Creates new {@link TriggerAction} instance from given parameters.
	 * 
	 * @param name trigger user friendly action name
	 * @param code trigger corresponding action code
	 */
	private TriggerAction(final String name, final int code) {
		this.name = name;
		this.code = code;
	}

	/**
	 * @return default trigger action name
	 */
	static String getDefaultName() {
		return ACTIONS[0].name;
	}

	/**
	 * @return list with all names of the application trigger actions
	 */
	static String[] getNames() {
		String[] result = new String[ACTIONS.length];
		for (int i = 0; i < ACTIONS.length; i++) {
			result[i] = ACTIONS[i].name;
		}

		return result;
	}

	/**
	 * @param name from the predefined list of trigger actions
	 * @return code for the given trigger action name, or the default code if the name is unknown
	 */
	static String getCodeForName(final String name) {
		// An unmatched name, including null, falls back to position 0, so an unknown name is saved
		// as code 32.
		int position = 0;
		for (int i = 0; i < ACTIONS.length; i++) {
			if (ACTIONS[i].name.equals(name)) {
				position = i;
				break;
			}
		}

		return Integer.toString(ACTIONS[position].code);
	}

	/**
	 * @param code from the predefined list of trigger actions types
	 * @return user friendly name for the given trigger action code, or the default name if the code is unknown
	 */
	static String getNameForCode(final String code) {
		int position = 0;
		try {
			// Non-numeric input, including the empty string that load uses for a missing value, is
			// logged and falls back to the first name.
			int c = Integer.parseInt(code);
			for (int i = 0; i < ACTIONS.length; i++) {
				if (ACTIONS[i].code == c) {
					position = i;
					break;
				}
			}
		} catch (NumberFormatException e) {
			ProfilerLog.error("TriggerInfoAction.getName", null, e); //$NON-NLS-1$
		}

		return ACTIONS[position].name;
	}
}
