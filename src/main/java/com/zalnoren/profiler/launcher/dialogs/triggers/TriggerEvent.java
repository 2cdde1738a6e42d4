/*
 * Maps the two trigger events between their localized column labels and the codes 1 and 2 saved in
 * the launch configuration. It works like the action table: lookups scan in order, and an unknown
 * label or code falls back to the first event.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

final class TriggerEvent {

    private static final TriggerEvent[] EVENTS = {
            new TriggerEvent(NLSMessages.triggersTabEventEntry, 1),
            new TriggerEvent(NLSMessages.triggersTabEventExit, 2), };

    private final String label;
    private final int code;

    private TriggerEvent(final String label, final int code) {
        this.label = label;
        this.code = code;
    }

    static String defaultLabel() {
        return EVENTS[0].label;
    }

    static String[] allLabels() {
        String[] labels = new String[EVENTS.length];

        for (int i = 0; i < EVENTS.length; i++) {
            labels[i] = EVENTS[i].label;
        }

        return labels;
    }

    /**
     * A label that matches no entry yields "1".
     */
    static String codeForLabel(final String label) {
        int index = 0;

        for (int i = 0; i < EVENTS.length; i++) {
            if (EVENTS[i].label.equals(label)) {
                index = i;
                break;
            }
        }

        return Integer.toString(EVENTS[index].code);
    }

    /**
     * Any code other than 2 gives the first label; an unparsable code is also logged.
     */
    static String labelForCode(final String code) {
        int index = 0;

        try {
            int code0 = Integer.parseInt(code);

            for (int i = 0; i < EVENTS.length; i++) {
                if (EVENTS[i].code == code0) {
                    index = i;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            ProfilerUtils.error("TriggerInfoEvent.getName", null, e); //$NON-NLS-1$
        }

        return EVENTS[index].label;
    }
}
