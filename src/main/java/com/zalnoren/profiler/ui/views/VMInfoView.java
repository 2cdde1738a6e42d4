/*
 * Eclipse view that shows VM history in a VMHistoryChart instead of a tree, so getTreeTable
 * returns null and indexOf always returns 1. createPartControl builds the chart, restores its
 * range and view indexes from the plugin preference store, and registers for updates. saveState
 * writes both indexes back to the store.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.vm.VmSession;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.VMHistoryChart;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;

/**
 * Shows JVM info view.
 */
public final class VMInfoView extends AbstractSessionView {

  public TreeTable getTreeTable() {
    return null;
  }

  public int indexOf(Object selection) {
    return 1;
  }

  Control getControl() {
    return chart.getChart();
  }

  public String getViewName() {
    return "VM";
  }

  public void createPartControl(Composite parent) {
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.mbs.mbprofiler.vm_info_view");
    super.createPartControl(parent);
    chart = new VMHistoryChart(parent, this);
    restoreViewState();
    ViewUpdateScheduler.addListener(this);
    setTarget(ProfilerTarget.getInstance());
  }

  public void dispose() {
    ViewUpdateScheduler.removeListener(this);
    chart.reset();
    super.dispose();
  }

  private void restoreViewState() {
    IPreferenceStore preferences = ProfilerUIPlugin.getInstance().getPreferenceStore();
    int rangeIndex = preferences.getInt(scaleKey);

    // Each setter runs only when the stored index differs from the chart's current one. With no
    // stored value, getInt gives 0.
    if (rangeIndex != chart.getRangeIndex()) {
      chart.setRangeIndex(rangeIndex);
    }
    int viewIndex = preferences.getInt(viewKey);

    if (viewIndex != chart.getViewIndex()) {
      chart.setViewIndex(viewIndex);
    }
  }

  public void saveState(IMemento memento) {
    IPreferenceStore preferences = ProfilerUIPlugin.getInstance().getPreferenceStore();

    preferences.setValue(scaleKey, chart.getRangeIndex());
    preferences.setValue(viewKey, chart.getViewIndex());
  }

  public boolean canHandle(int index) {
    // The inherited session is taken from the filter's sink and cast to VmSession when index 4
    // resets the chart's history.
    session = (methodFilter == null) ? null : methodFilter.getSink();
    boolean session2 = (currentSource == null) ? false : currentSource.isRecording();

    if (index == 4) {
      chart.scrollToStart();
      chart.setHistory((VmSession)session, session2);
    }
    super.canHandle(index);
    dirty = true;

    // The chart refreshes on every index except 2, where it refreshes only when a session exists
    // and is running. Unlike ThreadsView, this method always returns true.
    if (index != 2 || (session != null && session.isRunning())) {
      chart.refresh();
    }
    chart.setSessionStarted((currentSource == null) ? false : currentSource.isRecording());
    return true;
  }

  private VMHistoryChart chart;
  public static final String className = VMInfoView.class.getName();
  private static final String scaleKey = className + ".scale";
  private static final String viewKey = className + ".view";
}
