package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;

/**
 * Simple structure representation for the application trigger event with relevant user friendly name and code.
 */
final class TriggerEvent {
	/**
	 * Entry 0, the entry event, is the default for new rows and the fallback for unknown names or
	 * codes.
	 */
	private static final TriggerEvent[] EVENTS = {
		new TriggerEvent(NLSMessages.triggersTabEventEntry, 1),
		new TriggerEvent(NLSMessages.triggersTabEventExit, 2)
	};

	private final String name;
	private final int code;

	/**
	 * Creates new {@link TriggerEvent} instance from given parameters.
	 * 
	 * @param name trigger user friendly event name
	 * @param code trigger corresponding event code
	 */
	private TriggerEvent(final String name, final int code) {
		this.name = name;
		this.code = code;
	}

	/**
	 * @return default trigger event name
	 */
	static String getDefaultName() {
		return EVENTS[0].name;
	}

	/**
	 * @return list with all names of the application trigger event types
	 */
	static String[] getNames() {
		String[] result = new String[EVENTS.length];
		for (int i = 0; i < EVENTS.length; i++) {
			result[i] = EVENTS[i].name;
		}

		return result;
	}

	/**
	 * @param name from the predefined list of trigger events
	 * @return code for the given trigger event name, or the default code if the name is unknown
	 */
	static String getCodeForName(final String name) {
		// An unmatched name is saved as code 1.
		int position = 0;
		for (int i = 0; i < EVENTS.length; i++) {
			if (EVENTS[i].name.equals(name)) {
				position = i;
				break;
			}
		}

		return Integer.toString(EVENTS[position].code);
	}

	/**
	 * @param code from the predefined list of trigger events types
	 * @return user friendly name for the given trigger event code, or the default name if the code is unknown
	 */
	static String getNameForCode(final String code) {
		int position = 0;
		try {
			// An empty or non-numeric code is logged and shown as the first name.
			int c = Integer.parseInt(code);
			for (int i = 0; i < EVENTS.length; i++) {
				if (EVENTS[i].code == c) {
					position = i;
					break;
				}
			}
		} catch (NumberFormatException e) {
			ProfilerLog.error("TriggerInfoEvent.getName", null, e); //$NON-NLS-1$
		}

		return EVENTS[position].name;
	}
}
