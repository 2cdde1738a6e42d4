/*
 * Toolbar toggle that switches one of four allocation filters on every filter view attached to it.
 * getOrCreate reuses the action found in ActionRegistry under a key built from the filter type and
 * view id, or builds a new one, and attaches the target view in both cases. The constructor picks
 * the tooltip and icon from the filter type and starts the button checked. run then flips that
 * same filter type on each attached view while holding the shared views list lock.
 */
package com.zalnoren.profiler.ui.actions.control;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.actions.ActionRegistry;
import com.zalnoren.profiler.ui.views.AbstractFilterView;

public final class AllocFilterAction extends HeapDumpAction {
    
    /**
     * Filter index from 0 to 3, fixed for the life of the action and passed unchanged to
     * toggleFilter.
     */
    private final int filterType;

    private AllocFilterAction(String viewId, int filterType) {
        super(new StringBuffer("allocFilter").append(filterType).toString(), viewId);
        this.filterType = filterType;
        String iconPath = null;
        String toolTipText = null;
        switch (filterType) {
        case 0:
            toolTipText = NLSMessages.memViewFilterLive;
            iconPath = "icons/etool16/filter_live.gif";
            break;
        case 1:
            toolTipText = NLSMessages.memViewFilterTemps;
            iconPath = "icons/etool16/filter_temps.gif";
            break;
        case 2:
            toolTipText = NLSMessages.memViewFilterMarkLive;
            iconPath = "icons/etool16/filter_mark_live.gif";
            break;
        case 3:
            toolTipText = NLSMessages.memViewFilterMarkTemps;
            iconPath = "icons/etool16/filter_mark_temps.gif";
            break;
        // Any type outside 0..3 is rejected here, so getOrCreate throws before the target view is
        // attached.
        default:
            throw new IllegalArgumentException("Unknown allocation filter: " + filterType);
        }
        setToolTipText(toolTipText);
        setImageDescriptor(UIImage.getImageDescriptor(iconPath));
        setChecked(true);
    }
    
    public static HeapDumpAction getOrCreate(String viewId, AbstractFilterView target,
            int filterType) {
        // The key is the prefix, then the type, then the view id; type 2 in view "mem" gives
        // "allocFilter2mem".
        String id = new StringBuffer("allocFilter").append(filterType).append(viewId)
                .toString();
        HeapDumpAction action = (HeapDumpAction) ActionRegistry
                .get(id);
        if (action == null) {
            action = new AllocFilterAction(viewId, filterType);
        }
        action.addView(target);
        return action;
    }

    public void run() {
        // Holding the views lock keeps the list from changing while each view toggles its filter.
        synchronized (views) {
            for (int i = 0; i < views.size(); i++) {
                AbstractFilterView target = (AbstractFilterView) views.get(i);
                target.toggleFilter(filterType);
            }
        }
    }

}
