package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ui.actions.control.AllocFilterAction;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;

/**
 * A view base that provides filter actions
 * for showing and hiding data.
 *
 */
public abstract class AbstractFilterView extends AbstractProfilerView
{
    /**
     * Preference keys by filter index; their order must match filterEnabled, filterActions and the
     * indices passed to AllocFilterAction.
     */
    private static final String[] filterKeys =
    {
        "filter.live", "filter.temps", "filter.mark_live", "filter.mark_temps"
    };

    /** Filter enablement states. */
    final boolean[] filterEnabled = new boolean[4];
    /** Logical representation of toolbar actions. */
    private final IAction[] filterActions = new IAction[4];

    /**
     * The actions must exist before loadFilterStates, which sets their checked state.
     */
    AbstractFilterView()
    {
        filterActions[0] = AllocFilterAction.getOrCreate(getViewName(), this, 0);
        filterActions[1] = AllocFilterAction.getOrCreate(getViewName(), this, 1);
        filterActions[2] = AllocFilterAction.getOrCreate(getViewName(), this, 2);
        filterActions[3] = AllocFilterAction.getOrCreate(getViewName(), this, 3);
        // Initialize the enablement states.
        loadFilterStates();
    }

    /**
     * The filter group is added before the superclass adds its toolbar actions, so it appears
     * ahead of them.
     */
    public void createPartControl(Composite parent)
    {
        setupToolBar();
        super.createPartControl(parent);
    }

    /**
     * Toggles visibility of objects connected with
     * the specified <code>type</code>.
     *
     * @param type  The filter type.
     */
    public final void toggleFilter(final int type)
    {
        // Change and persist the enablement state.
        filterEnabled[type] = !filterEnabled[type];
        saveFilterState(type);
        // Refresh tree.
        scheduleUpdate(101);
    }

    private void setupToolBar()
    {
        final IActionBars actionBars = getViewSite().getActionBars();

        // Setup the toolbar.
        addActions(actionBars.getToolBarManager());
        actionBars.updateActionBars();
    }

    private void addActions(IToolBarManager toolBarManager)
    {
        toolBarManager.add(new Separator("filterGroup"));
        for (int i = 0; i < filterActions.length; i++)
        {
            toolBarManager.appendToGroup("filterGroup", filterActions[i]);
        }
    }

    /** Loads persistent enablement states. */
    private void loadFilterStates()
    {
        // Load states.
        final IPreferenceStore store = getPreferences();
        for (int i = 0; i < filterEnabled.length; i++)
        {
            // A missing key defaults to enabled.
            final boolean enabled = getBooleanPreference(store,
                filterKeys[i], true);
            filterEnabled[i] = enabled;
            filterActions[i].setChecked(enabled);
        }
    }

    /** Saves persistent enablement states. */
    private void saveFilterState(int type)
    {
        getPreferences().setValue(filterKeys[type],
            filterEnabled[type]);
    }
}
