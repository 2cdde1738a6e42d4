/*
 * Maps trigger actions between the localized labels shown in the action column and the numeric
 * codes stored in the launch configuration. A fixed table pairs each label with a code. Lookups
 * scan it in order and fall back to the first entry, so an unknown label or code silently becomes
 * the first action instead of failing. The tab turns codes into labels when it loads a
 * configuration and turns labels back into codes when it saves.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

final class TriggerAction {

    /**
     * The first entry is both the default for new rows and the fallback for failed lookups, and
     * this order is the order allLabels returns.
     */
    private static final TriggerAction[] ACTIONS = {
            new TriggerAction(NLSMessages.triggersTabActionMemStart, 32),
            new TriggerAction(NLSMessages.triggersTabActionMemCont, 33),
            new TriggerAction(NLSMessages.triggersTabActionMemEnd, 34),
            new TriggerAction(NLSMessages.triggersTabActionCpuSampleStart, 36),
            new TriggerAction(NLSMessages.triggersTabActionCpuSampleCont, 37),
            new TriggerAction(NLSMessages.triggersTabActionCpuSampleEnd, 38),
            new TriggerAction(NLSMessages.triggersTabActionCpuTimeStart, 40),
            new TriggerAction(NLSMessages.triggersTabActionCpuTimeCont, 41),
            new TriggerAction(NLSMessages.triggersTabActionCpuTimeEnd, 42),
            new TriggerAction(NLSMessages.triggersTabActionMonStart, 48),
            new TriggerAction(NLSMessages.triggersTabActionMonCont, 49),
            new TriggerAction(NLSMessages.triggersTabActionMonEnd, 50),
            new TriggerAction(NLSMessages.triggersTabActionVmStart, 52),
            new TriggerAction(NLSMessages.triggersTabActionVmCont, 53),
            new TriggerAction(NLSMessages.triggersTabActionVmEnd, 54),
            new TriggerAction(NLSMessages.triggersTabActionDumpHeap, 64),
            new TriggerAction(NLSMessages.triggersTabActionDumpMonitors, 65),
            new TriggerAction(NLSMessages.triggersTabActionMarkStart, 80),
            new TriggerAction(NLSMessages.triggersTabActionMarkCont, 81),
            new TriggerAction(NLSMessages.triggersTabActionMarkEnd, 82),
            new TriggerAction(NLSMessages.triggersTabActionMarkReset, 83),
            new TriggerAction(NLSMessages.triggersTabActionExportData, 112),
            new TriggerAction(NLSMessages.triggersTabActionExportText, 113),
            new TriggerAction(NLSMessages.triggersTabActionExportXml, 114),
            new TriggerAction(NLSMessages.triggersTabActionSuspend, 12),
            new TriggerAction(NLSMessages.triggersTabActionStop, 1),
            new TriggerAction(NLSMessages.triggersTabActionGc, 8), };

    private final String label;
    private final int code;

    private TriggerAction(final String label, final int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * Label given to a newly added trigger row.
     */
    static String defaultLabel() {
        return ACTIONS[0].label;
    }

    /**
     * Builds a new array on each call, in table order.
     */
    static String[] allLabels() {
        String[] labels = new String[ACTIONS.length];

        for (int i = 0; i < ACTIONS.length; i++) {
            labels[i] = ACTIONS[i].label;
        }

        return labels;
    }

    /**
     * Matching is exact and case-sensitive; a label that matches no entry, or null, yields the
     * first entry's code "32".
     */
    static String codeForLabel(final String label) {
        int index = 0;

        for (int i = 0; i < ACTIONS.length; i++) {
            if (ACTIONS[i].label.equals(label)) {
                index = i;
                break;
            }
        }

        return Integer.toString(ACTIONS[index].code);
    }

    /**
     * For example "40" returns its own label, while "99" matches nothing and "abc" fails to parse
     * and is logged; both of those return the first label. A null code also fails to parse.
     */
    static String labelForCode(final String code) {
        int index = 0;

        try {
            int code0 = Integer.parseInt(code);

            for (int i = 0; i < ACTIONS.length; i++) {
                if (ACTIONS[i].code == code0) {
                    index = i;
                    break;
                }
            }
        } catch (NumberFormatException e) {
            ProfilerUtils.error("TriggerInfoAction.getName", null, e); //$NON-NLS-1$
        }

        return ACTIONS[index].label;
    }
}
