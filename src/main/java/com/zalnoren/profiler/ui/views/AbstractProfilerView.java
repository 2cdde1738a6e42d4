/*
 * Base for profiler views that adds a toolbar with two groups: the temp-object actions, then four
 * mark actions obtained per view name. createPartControl builds the toolbar before the superclass
 * builds the rest of the part. dispose detaches the view from the four mark actions before the
 * superclass tears down. updateActionStates derives each action's enablement from the recording
 * source, the running session cast to MonitoredSession, and the optional dataSource, while
 * setActionsEnabled forces the mark actions to a single flag.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.session.MonitoredSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.ui.actions.control.HeapDumpAction;
import com.zalnoren.profiler.ui.actions.control.MarkContinueAction;
import com.zalnoren.profiler.ui.actions.control.MarkEndAction;
import com.zalnoren.profiler.ui.actions.control.MarkResetAction;
import com.zalnoren.profiler.ui.actions.control.MarkStartAction;
import com.zalnoren.profiler.ui.actions.control.TempClearAction;
import com.zalnoren.profiler.ui.actions.control.TempKeepAction;
import com.zalnoren.profiler.ui.treetable.TitleLabel;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;

/**
 * Common super class for profiler views supporting marks and temps.
 * 
 */
public abstract class AbstractProfilerView extends AbstractSessionView {
	/**
	 * Placeholder row list shown before profiling starts; being static, it is shared by every
	 * instance.
	 */
	final static Object[] notStartedItems = new Object[] { new TitleLabel(NLSMessages.memViewNotStarted) };

	private final IAction tempsAction = TempKeepAction.create(getViewName(), this);
	private final IAction refreshAction = TempClearAction.create(getViewName(), this);
	
	/**
	 * Unlike the two temp actions, these four come from getOrCreate and are detached from this
	 * view in dispose.
	 */
	private final HeapDumpAction markAction = MarkStartAction.getOrCreate(getViewName(), this);
	private final HeapDumpAction markDeadlockAction = MarkContinueAction.getOrCreate(getViewName(), this);
	private final HeapDumpAction unmarkAction = MarkEndAction.getOrCreate(getViewName(), this);
	private final HeapDumpAction exportAction = MarkResetAction.getOrCreate(getViewName(), this);
	
	/**
	 * Memory data behind the temp actions; while null, hasTemps is false and temp mode falls back
	 * to the recording source's keep-temps setting.
	 */
	MemorySession dataSource;
	
	AbstractProfilerView() {
	}
	
	public void createPartControl(Composite parent) {
		initToolBar();
		
		super.createPartControl(parent);
	}
	
	public void dispose() {
		markAction.detach(this);
		markDeadlockAction.detach(this);
		unmarkAction.detach(this);
		exportAction.detach(this);
		
		super.dispose();
	}

	public void updateActionStates() {
		boolean active = currentSource != null && currentSource.isRecording();
		boolean isDumping = session != null && session.isRunning();
		
		boolean isTempMode = (dataSource != null && dataSource.isTempMode()) || (active && dataSource == null && currentSource.isTempsKept());
		boolean hasTemps = dataSource != null && dataSource.hasTempObjects();
		
		tempsAction.setEnabled(active);
		tempsAction.setChecked(isTempMode);
		
		refreshAction.setEnabled(hasTemps);
		
		// A null session stays null here, and the isDumping and null checks below keep its fields
		// from being read.
		MonitoredSession options = (MonitoredSession) session;
		
		// Example: session running, started2 false and stopped true enables mark and markDeadlock
		// but not unmark; once started2 is true, only unmark stays enabled among these three.
		// Export needs no running session, only started2 or stopped plus a complete session.
		boolean markEnabled = isDumping && !options.started2;
		boolean markDeadlockEnabled = isDumping && !options.started2 && options.stopped;
		boolean unmarkEnabled = isDumping && options.started2;
		boolean exportEnabled = options != null && (options.started2 || options.stopped) && options.isComplete();
		
		markAction.setEnabled(markEnabled);
		markDeadlockAction.setEnabled(markDeadlockEnabled);
		unmarkAction.setEnabled(unmarkEnabled);
		exportAction.setEnabled(exportEnabled);
		
		super.updateActionStates();
	}

	/**
	 * The temp actions ignore the flag and keep following the recording state and temp data; only
	 * the four mark actions take the flag directly.
	 */
	public void setActionsEnabled(boolean enabled) {
		tempsAction.setEnabled(currentSource != null && currentSource.isRecording());
		
		boolean hasTemps = dataSource != null && dataSource.hasTempObjects();
		refreshAction.setEnabled(hasTemps);
		
		markAction.setEnabled(enabled);
		markDeadlockAction.setEnabled(enabled);
		unmarkAction.setEnabled(enabled);
		exportAction.setEnabled(enabled);
		
		super.setActionsEnabled(enabled);
	}
	
	public final void requestStart() {
		scheduleUpdate(100);
	}
	
	public final void requestStop() {
		scheduleUpdate(102);
	}
	
	static IPreferenceStore getPreferences() {
		return ProfilerUIPlugin.getInstance().getPreferenceStore();
	}
	
	/**
	 * Registers defaultValue as the store default when it differs, so getBoolean returns it for a
	 * preference that was never set explicitly.
	 */
	static boolean getBooleanPreference(IPreferenceStore store, String preference, boolean defaultValue) {
		if (store.getDefaultBoolean(preference) != defaultValue) {
			store.setDefault(preference, defaultValue);
		}
		
		return store.getBoolean(preference);
	}
	
	private void initToolBar() {
		IActionBars bars = getViewSite().getActionBars();
		IToolBarManager toolBarMgr = bars.getToolBarManager();
		
		addToolBarGroups(toolBarMgr);
		
		bars.updateActionBars();
	}
	
	/**
	 * Each group is a named separator with its actions appended in order, so the toolbar shows the
	 * two temp actions, then the four mark actions.
	 */
	private void addToolBarGroups(IToolBarManager toolBarMgr) {
		toolBarMgr.add(new Separator("tempsGroup")); //$NON-NLS-1$
		toolBarMgr.appendToGroup("tempsGroup", tempsAction); //$NON-NLS-1$
		toolBarMgr.appendToGroup("tempsGroup", refreshAction); //$NON-NLS-1$
		
		toolBarMgr.add(new Separator("markGroup")); //$NON-NLS-1$
		toolBarMgr.appendToGroup("markGroup", markAction); //$NON-NLS-1$
		toolBarMgr.appendToGroup("markGroup", markDeadlockAction); //$NON-NLS-1$
		toolBarMgr.appendToGroup("markGroup", unmarkAction); //$NON-NLS-1$
		toolBarMgr.appendToGroup("markGroup", exportAction); //$NON-NLS-1$
	}
}
