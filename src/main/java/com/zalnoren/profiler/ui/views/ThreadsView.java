/*
 * Eclipse view that hosts a ThreadsViewPane tree and links its selection to other profiler views.
 * createPartControl builds the pane and restores scale and column weights from the plugin
 * preference store. It then registers with ViewUpdateScheduler, the profiler target and preference
 * changes; dispose removes the listeners and disposes the tree before the superclass. canHandle
 * reloads the pane from the filter's cursor on index 4 and refreshes unless index 2 finds the
 * source suspended or the session stopped.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapObject;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ThreadsViewPane;
import com.zalnoren.profiler.ui.table.TreeTable;

import java.util.ArrayList;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.IShowInSource;
import org.eclipse.ui.part.IShowInTargetList;
import org.eclipse.ui.part.ShowInContext;

/**
 * Shows the threads dump view and the thread dump history.
 */
public final class ThreadsView extends AbstractSessionView implements IShowInSource, IShowInTargetList {

  public TreeTable getTreeTable() {
    return pane.getTreeViewer();
  }

  public Object getSelectedElement() {
    return getSelectedData(pane.getTreeViewer());
  }

  /**
   * A ThreadInfo is located directly, and a HeapObject through the thread of its trace. Any other
   * selection, or a HeapObject without a trace, yields 1.
   */
  public int indexOf(Object selection) {
    if (selection instanceof ThreadInfo) {
      return locateItems(pane.getTreeViewer(), new Object[] { selection });
    }
    else if (selection instanceof HeapObject) {
      HeapObject o = (HeapObject)selection;
  
      if (o.trace != null) {
        ThreadInfo t = o.trace.thread;
  
        return locateItems(pane.getTreeViewer(), new Object[] { t });
      }
    }
    return 1;
  }

  Control getControl() {
    return pane.getControl();
  }

  public String getViewName() {
    return "Threads";
  }

  public ShowInContext getShowInContext() {
    Object selection = getSelectedElement();

    if (selection instanceof ThreadInfo) { 
      return new ShowInContext((ThreadInfo)selection, null);
    }
    return null;
  }

  public void createPartControl(Composite parent) {
    PlatformUI.getWorkbench().getHelpSystem().setHelp(parent, "com.zalnoren.mbs.mbprofiler.threads_view");
    super.createPartControl(parent);
    pane = new ThreadsViewPane(parent, this);
    restoreSplitPositions();
    ViewUpdateScheduler.addListener(this);
    setTarget(ProfilerTarget.getInstance());
    addPreferenceListener();
  }

  /**
   * Offers targets only for a ThreadInfo selection. It adds the memory call tree when a memory
   * session exists and is stopped, and the CPU call tree when a CPU session exists and is stopped,
   * each followed by its bundles variant when hasCpuEntries holds. It adds the monitors view when
   * a filter is present. Any other selection gives an empty array.
   */
  public String[] getShowInTargetIds() {
    Object p = getSelectedElement();
    ArrayList ids = new ArrayList();

    if (p instanceof ThreadInfo) {
      MemorySession session = currentSource.getStatistics().getBuffer();
  
      if (session != null && !session.isRunning()) {
        ids.add(MemCallTreeView.viewId);
  
        if (hasCpuEntries(currentSource.getStatistics())) {
          ids.add(BundlesMemCallTreeView.className);
        }
      }
      RealTimeSession cpuSession = currentSource.getStatistics().getTable();
  
      if (cpuSession != null && !cpuSession.isRunning()) {
        ids.add(CpuCallTreeView.className);
  
        if (hasCpuEntries(currentSource.getStatistics())) {
          ids.add(BundlesCpuCallTreeView.className);
        }
      }
      if (currentSource.getStatistics().getFilter() != null) {
        ids.add(MonitorsDumpView.className);
      }
    }
    return (String[])ids.toArray(new String[ids.size()]);
  }

  public void dispose() {
    ViewUpdateScheduler.removeListener(this);
    pane.reset();
    pane.getTreeViewer().dispose();
    removePreferenceListener();
    super.dispose();
  }

  /**
   * With no stored value and no default set, getInt returns 0, so a fresh store applies scale
   * index 0; only a stored -1 skips it. The weights are applied only when both are non-zero.
   */
  private void restoreSplitPositions() {
    IPreferenceStore preferences = ProfilerUIPlugin.getInstance().getPreferenceStore();
    int scaleIndex = preferences.getInt(scaleKey);

    if (scaleIndex != -1)  {
      pane.setScaleIndex(scaleIndex);
    }
    int w1 = preferences.getInt(splitPos1Key);
    int w2 = preferences.getInt(splitPos2Key);

    if (w1 != 0 && w2 != 0) {
      pane.setColumnWeights(new int[] { w1, w2 });
    }
  }

  public void saveState(IMemento memento) {
    IPreferenceStore preferences = ProfilerUIPlugin.getInstance().getPreferenceStore();

    // State goes to the plugin preference store rather than the memento, so it is shared by every
    // instance of this view.
    preferences.setValue(scaleKey, pane.getScaleIndex());

    // Only the first two weights are stored, one under each split key, which matches the
    // two-element array that restoreSplitPositions rebuilds.
    int[] weights = pane.getColumnWeights();

    preferences.setValue(splitPos1Key, weights[0]);
    preferences.setValue(splitPos2Key, weights[1]);
  }

  public void propertyChanged(PropertyChangeEvent e) {
    handlePreferenceChange(e, pane.getTreeViewer(), -1, -1, -1, -1);
  }

  public boolean canHandle(int index) {
    // The inherited session field is refreshed from the filter's cursor on every call. On index 4
    // it is cast to ThreadTrace before the pane reloads.
    session = (methodFilter == null) ? null : methodFilter.getCursor();
    boolean session2 = (currentSource == null) ? false : currentSource.isRecording();

    if (index == 4) {
      pane.resetScroll();
      pane.setData((ThreadTrace)session, session2);
    }
    super.canHandle(index);
    dirty = true;

    // On index 2, returns false without refreshing when a source exists and is suspended, has no
    // session, or its session is not running. Every other case refreshes and allows input only
    // while the source is recording.
    if (index == 2 && currentSource != null && (currentSource.isSuspended() || session == null || !session.isRunning())) {
      return false;
    }
    else {
      pane.refresh();
      pane.setAllowInput((currentSource == null) ? false : currentSource.isRecording());
    }
    return true;
  }

  private ThreadsViewPane pane;
  public static final String className = ThreadsView.class.getName();
  private static final String scaleKey = className + ".scale"; 
  private static final String splitPos1Key = className + ".split_pos1";
  private static final String splitPos2Key = className + ".split_pos2";
}
