package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;

/**
 * Maps the action labels shown in the table to the numeric codes kept in the launch configuration.
 */
final class TriggerAction {

    /**
     * The first entry is the default label and the fallback for any unmatched label or code.
     * Changing the order changes both.
     */
    private static final TriggerAction[] ACTIONS = {
            new TriggerAction(NLSMessages.TriggersTab_ActionMemStart, 32),
            new TriggerAction(NLSMessages.TriggersTab_ActionMemCont, 33),
            new TriggerAction(NLSMessages.TriggersTab_ActionMemEnd, 34),
            new TriggerAction(NLSMessages.TriggersTab_ActionCpuSampleStart, 36),
            new TriggerAction(NLSMessages.TriggersTab_ActionCpuSampleCont, 37),
            new TriggerAction(NLSMessages.TriggersTab_ActionCpuSampleEnd, 38),
            new TriggerAction(NLSMessages.TriggersTab_ActionCpuTimeStart, 40),
            new TriggerAction(NLSMessages.TriggersTab_ActionCpuTimeCont, 41),
            new TriggerAction(NLSMessages.TriggersTab_ActionCpuTimeEnd, 42),
            new TriggerAction(NLSMessages.TriggersTab_ActionMonStart, 48),
            new TriggerAction(NLSMessages.TriggersTab_ActionMonCont, 49),
            new TriggerAction(NLSMessages.TriggersTab_ActionMonEnd, 50),
            new TriggerAction(NLSMessages.TriggersTab_ActionVmStart, 52),
            new TriggerAction(NLSMessages.TriggersTab_ActionVmCont, 53),
            new TriggerAction(NLSMessages.TriggersTab_ActionVmEnd, 54),
            new TriggerAction(NLSMessages.TriggersTab_ActionDumpHeap, 64),
            new TriggerAction(NLSMessages.TriggersTab_ActionDumpMonitors, 65),
            new TriggerAction(NLSMessages.TriggersTab_ActionMarkStart, 80),
            new TriggerAction(NLSMessages.TriggersTab_ActionMarkCont, 81),
            new TriggerAction(NLSMessages.TriggersTab_ActionMarkEnd, 82),
            new TriggerAction(NLSMessages.TriggersTab_ActionMarkReset, 83),
            new TriggerAction(NLSMessages.TriggersTab_ActionExportData, 112),
            new TriggerAction(NLSMessages.TriggersTab_ActionExportText, 113),
            new TriggerAction(NLSMessages.TriggersTab_ActionExportXml, 114),
            new TriggerAction(NLSMessages.TriggersTab_ActionSuspend, 12),
            new TriggerAction(NLSMessages.TriggersTab_ActionStop, 1),
            new TriggerAction(NLSMessages.TriggersTab_ActionGc, 8), };

    private final String label;
    private final int code;

    private TriggerAction(final String label, final int code) {
        this.label = label;
        this.code = code;
    }

    static String defaultLabel() {
        return ACTIONS[0].label;
    }

    static String[] allLabels() {
        String[] labels = new String[ACTIONS.length];

        for (int i = 0; i < ACTIONS.length; i++) {
            labels[i] = ACTIONS[i].label;
        }

        return labels;
    }

    /**
     * An unknown label yields the code of the first entry, never an error.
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
     * Unknown or unparsable codes, including "" from a missing attribute, give the first label.
     * Only a parse failure is logged.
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
