/*
 * Abstract base for the profiler's workbench views. It holds the current export target and display
 * flags taken from preferences, and it queues refreshes as asynchronous tasks tagged with small
 * integer action codes. The preference-change helpers decode a PropertyChangeEvent, update fields,
 * menu checkmarks and column visibility, and then schedule a refresh. Static helpers build
 * three-slot filter arrays (LimitedList, EntryList, CallTrace), which isVisible uses to test a
 * thread's stack frames. The menu builders read their state with loadMenuState, and saveMenuState
 * writes back only what the built menus own. show() locates an input in the tree and offers to
 * clear the active filters when the input is not found.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.session.SessionBase;
import com.zalnoren.profiler.ui.ExportTarget;
import com.zalnoren.profiler.ui.ProfilerListenerRegistry;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.ViewController;
import com.zalnoren.profiler.ui.preferences.ProfilerColumnsPreferencePage;
import com.zalnoren.profiler.ui.preferences.ProfilerFiltersPreferencePage;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;
import com.zalnoren.profiler.ui.treetable.CallTrace;
import com.zalnoren.profiler.ui.treetable.LimitedList;
import com.zalnoren.profiler.ui.treetable.ItemFilter;
import com.zalnoren.profiler.ui.treetable.EntryList;
import com.zalnoren.profiler.ui.treetable.TypeLabel;
import com.zalnoren.profiler.ui.treetable.ImageLabel;
import com.zalnoren.profiler.ui.table.NoDataRow;
import com.zalnoren.profiler.ui.treetable.TitleLabel;
import com.zalnoren.profiler.ui.treetable.PathLabel;
import com.zalnoren.profiler.ui.table.TreeTable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.part.IShowInTarget;
import org.eclipse.ui.part.ShowInContext;
import org.eclipse.ui.part.ViewPart;

public abstract class ProfilerViewBase extends ViewPart implements ViewController, IPartListener2, IShowInTarget {
	/**
	 * One shared single-row array that buildItemsFor returns when there is no data to show;
	 * getImage maps its NoDataRow to the no-data icon.
	 */
	static final Object[] placeholderItems = new Object[] {new NoDataRow()};
	
	/**
	 * When true, setFocus schedules action 3 and partVisible schedules action 2, so a view that
	 * went stale while hidden refreshes once it is shown.
	 */
	public boolean dirty;

	/**
	 * Replaced by setTarget and compared by identity in partVisible, so switching to a different
	 * source object always retargets the view.
	 */
	ExportTarget currentSource;
	
	/**
	 * When null, buildItemsFor returns the placeholder row, and the filter-change handlers skip
	 * pushing new filter elements.
	 */
	ProfileSession methodFilter;

	/**
	 * Seeded from preferences in the constructor and re-read by handlePreferenceChange when the
	 * matching view.* key changes; each re-read is followed by an action-5 refresh.
	 */
	boolean showQualifiedNames;
	boolean showMethodPrecision;
	boolean showSystemThreads;

	/**
	 * Index 0 is the memory method filter and index 1 the CPU filter; filterActions, createFilter
	 * and the change handlers use the same indexing.
	 */
	private final boolean[] useFilters;
	/**
	 * 0 means timing and 1 means sampling, matching the radio actions added with modes 0 and 1; it
	 * is stored back as the boolean preference cpu.mode, true when this is 0.
	 */
	private int cpuMode;
	private boolean useRealCpu;
	
	/**
	 * Each slot stays null until its menu entry is built, and saveMenuState writes a preference
	 * only for non-null slots.
	 */
	private final Action[] filterActions;
	private Action timingModeAction;
	private Action samplingModeAction;
	private Action realCpuAction;
	
	private PreferenceChangeListener preferenceListener;
	
	ProfilerViewBase() {
		useFilters = new boolean[2];
		filterActions = new Action[2];
		
		showQualifiedNames = ProfilerPreferencePage.getShowQualifiedNames();
		showMethodPrecision = ProfilerPreferencePage.getShowMethodPrecision();
		showSystemThreads = ProfilerPreferencePage.getShowSystemThreads();
	}
	
	/**
	 * Pair with removePreferenceListener; a second call overwrites the field, so only the latest
	 * listener can be removed later.
	 */
	final void addPreferenceListener() {
		preferenceListener = new PreferenceChangeListener(this, null);
		ProfilerUIPlugin.getInstance().getPreferenceStore().addPropertyChangeListener(preferenceListener);
	}
	
	/**
	 * The null check and the reset make repeated calls harmless.
	 */
	final void removePreferenceListener() {
		if (preferenceListener != null) {
			ProfilerUIPlugin.getInstance().getPreferenceStore().removePropertyChangeListener(preferenceListener);
			preferenceListener = null;
		}
	}
	
	/**
	 * Empty hook for subclasses to react to preference events.
	 */
	void preferenceChanged(PropertyChangeEvent event) {
	}
	
	/**
	 * Hook called just before a class or package column changes visibility; visible is true when
	 * the column mode is 0.
	 */
	void onColumnVisibilityChanged(int index, boolean visible) {
	}
	
	public final void setFocus() {
		// Refresh stale content before taking focus; getControl must return a non-null control
		// here.
		if (dirty) {
			scheduleUpdate(3);
		}

		Control control = getControl();
		if (!control.isDisposed() && !control.isFocusControl()) {
			control.setFocus();
		}
	}

	public final void setTarget(ExportTarget source) {
		currentSource = source;
		// Always schedules action 4, even when the same source is set again.
		scheduleUpdate(4);
	}
	
	public final void setActive(boolean instant) {
		// Activation runs later on the UI thread through ProfilerUIPlugin.runAsync, not inside
		// this call.
		ProfilerUIPlugin.runAsync(new ActivateViewTask(this, instant));
	}
	
	/**
	 * Action codes used in this class: 2 when the view becomes visible while dirty, 3 on focus
	 * while dirty, 4 on a target change, and 5 after a preference or column change.
	 * UpdateStateTask receives the code.
	 */
	public final void scheduleUpdate(int action) {
		ProfilerUIPlugin.runAsync(new UpdateStateTask(this, action));
	}
	
	abstract boolean canHandle(int event);
	
	public final IViewPart getViewPart() {
		return this;
	}
	
	/** @interface IPartListener2 */
	public void partActivated(IWorkbenchPartReference partRef) {
	}

	public void partBroughtToTop(IWorkbenchPartReference partRef) {
	}

	public void partClosed(IWorkbenchPartReference partRef) {
	}

	public void partDeactivated(IWorkbenchPartReference partRef) {
	}

	public void partHidden(IWorkbenchPartReference partRef) {
	}

	public void partInputChanged(IWorkbenchPartReference partRef) {
	}

	public void partOpened(IWorkbenchPartReference partRef) {
	}

	/**
	 * Reacts only when the part made visible is a profiler view, then points this view at the
	 * ProfilerTarget singleton if it is not already using it.
	 */
	public void partVisible(IWorkbenchPartReference partRef) {
		if (partRef.getPart(false) instanceof ProfilerViewBase) {
			ProfilerTarget target = ProfilerTarget.getInstance();
			if (currentSource != target) {
				setTarget(target);
			}
			if (dirty) {
				scheduleUpdate(2);
			}
		}
	}
	/** @interface IPartListener2 end */

	/** @interface IShowInTarget */
	public final boolean show(ShowInContext context) {
		// indexOf is resolved by the concrete class: 0 means located and 1 means not found; any
		// other value skips the dialogs and returns false.
		Object input = context.getInput();
		int result = indexOf(input);
		
		if (result == 1) {
			TreeTable table = getTreeTable();
			Shell shell = table.getTree().getShell();
			String message = NLSMessages.treeTableFindFailed;

			// With active filters the user is asked whether to clear them. If the answer is yes,
			// the search is retried once after resetFilters, and only a second miss shows the
			// information dialog. If the answer is no, nothing more is shown and false is
			// returned.
			if (table.hasActiveFilter()) {
				boolean revert = MessageDialog.openQuestion(shell, NLSMessages.messageTitle, message + NLSMessages.questionClearFilters);
		
				if (revert) {
					table.resetFilters();
					result = indexOf(input);
				
					if (result == 1) {
						MessageDialog.openInformation(shell, NLSMessages.messageTitle, message);
					}
				}
			}
			else {
				MessageDialog.openInformation(shell, NLSMessages.messageTitle, message);
			}
		}
		
		return result == 0;
    }
	/** @interface IShowInTarget end */
	
	public boolean acceptsItem(Object item, Object data, Object parentData, int columnIndex) {
		// The default rejects every item; subclasses override it to accept their own rows.
		return false;
	}
	
	final ProfileSession getMethodFilter() {
		// Reads the current source's statistics on every call rather than using the methodFilter
		// field, and returns null when there is no source.
		ExportTarget source = currentSource;
		return source == null ? null : source.getStatistics();
	}

	/**
	 * Returns true at the first loader whose kind is 2; methodFilter must not be null.
	 */
	public static final boolean hasCpuEntries(ProfileSession methodFilter) {
		Enumeration enumeration = methodFilter.getNames();
		
		while (enumeration.hasMoreElements()) {
			LoaderInfo loader = (LoaderInfo) enumeration.nextElement();
			if (loader.kind == 2) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns false when the frame matches any method filter stored under filters.method.class.N
	 * and filters.method.name.N for N below filters.methods.count. The frame becomes "frame :
	 * returnType", and each filter becomes "class." plus a method name; the two strings must be
	 * exactly equal to match. A count of 0 allows every method.
	 */
	static final boolean isMethodAllowed(MethodRef frame, TreeTable table, int columnIndex) {
		IPreferenceStore prefStore = ProfilerUIPlugin.getInstance().getPreferenceStore();
		int count = prefStore.getInt("filters.methods.count");

		if (count == 0) {
			return true;
		}

		// Single-element array holding the parse offset for parseDescriptorType, starting at the
		// beginning of the descriptor.
		int[] start = new int[1];
		start[0] = 0;
		String method = new StringBuffer(frame.toString()).append(' ').append(':').append(' ').append(Signatures.parseDescriptorType(frame.returnType, start)).toString();
		
		for (int i = 0; i < count; i++) {
			StringBuffer filter = new StringBuffer();
			String className = prefStore.getString("filters.method.class." + i);
			
			// A trailing ".*" is cut back to the trailing dot before the separator dot is added.
			if (className.endsWith(".*")) {
				className = className.substring(0, className.length() - 1);
			}

			filter.append(className);
			filter.append('.');
			
			String methodName = prefStore.getString("filters.method.name." + i);
			
			// An empty or "*" name leaves the filter as the class part plus a dot; for example,
			// class com.Foo with name bar gives com.Foo.bar.
			if (methodName.length() > 0 && !methodName.equals("*")) {
				filter.append(methodName);
			}
			
			if (method.equals(filter.toString())) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * This and the next two helpers return the column's filter value only when it has the expected
	 * type, and null otherwise.
	 */
	private static EntryList getMethodNodeAt(TreeTable table, int columnIndex) {
		Object obj = table.getFilterValue(columnIndex);
		
		if (obj instanceof EntryList) {
			return (EntryList) obj;
		}
		
		return null;
	}
	
	private static CallTrace getClassNodeAt(TreeTable table, int columnIndex) {
		Object obj = table.getFilterValue(columnIndex);
		
		if (obj instanceof CallTrace) {
			return (CallTrace) obj;
		}
		
		return null;
	}
	
	static final ItemFilter getTreeNodeAt(TreeTable table, int columnIndex) {
		Object obj = table.getFilterValue(columnIndex);
		
		if (obj instanceof ItemFilter) {
			return (ItemFilter) obj;
		}
		
		return null;
	}
	
	/**
	 * Returns the first element of the requested type, or null for a null array or no hit; the two
	 * finders below work the same way for their own types.
	 */
	static final LimitedList findFilterNode(Object[] data) {
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				Object element = data[i];
				
				if (element instanceof LimitedList) {
					return (LimitedList) element;
				}
			}
		}
		
		return null;
	}
	
	static final EntryList findMethodNode(Object[] data) {
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				Object element = data[i];
				
				if (element instanceof EntryList) {
					return (EntryList) element;
				}
			}
		}
		
		return null;
	}
	
	static final CallTrace findClassNode(Object[] data) {
		if (data != null) {
			for (int i = 0; i < data.length; i++) {
				Object element = data[i];
				
				if (element instanceof CallTrace) {
					return (CallTrace) element;
				}
			}
		}
		
		return null;
	}

	/**
	 * Returns null when none of the three parts exists, which isVisible treats as showing
	 * everything. Otherwise it returns {filters, method, call} with possibly null slots, which
	 * isVisible skips because null matches no instanceof test. columnIndex chooses the memory or
	 * CPU filter, and columnPosition chooses the table column to read.
	 */
	final Object[] buildFilterItems(TreeTable table, int columnIndex, int columnPosition, int mode) {
		Object filters = createFilter(columnIndex);
		Object method = getMethodNodeAt(table, columnPosition);
		Object call = getClassNodeAt(table, columnPosition);

		if (filters == null && method == null && call == null) {
			return null;
		}
		
		return new Object[] {filters, method, call};
	}

	final LimitedList createFilter(int columnIndex) {
		// A disabled filter yields null; index 0 asks buildFilters(true) for the memory set, and
		// index 1 asks buildFilters(false) for the CPU set.
		if (!useFilters[columnIndex]) {
			return null;
		}
		
		MethodRef[] frames = ProfilerTarget.buildFilters(columnIndex == 0);
		return new LimitedList(frames);
	}
	
	/**
	 * A null filter list matches nothing; otherwise the result is true as soon as any frame's
	 * method matches.
	 */
	static boolean matchesAnyFilter(LimitedList filters, FrameInfo[] frames) {
		if (filters != null) {
			for (int i = 0; i < frames.length; i++) {
				if (matchesFilter(filters, frames[i].method)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Null filter elements match nothing, and a frame with neither owner nor name matches any
	 * non-null list. A filter whose class name ends in '.' is passed to MethodRef.matches as
	 * topmost, and a null filter name as class-wide.
	 */
	static final boolean matchesFilter(LimitedList filters, MethodRef frame) {
		if (filters.elements == null) {
			return false;
		}

		if (frame.owner == null && frame.name == null) {
			return true;
		}

		for (int i = 0; i < filters.elements.length; i++) {
			MethodRef filter = filters.elements[i];
			String className = filter.getClassFullName();
			boolean topmost = className.charAt(className.length() - 1) == '.';
			
			if (frame.matches(filter, topmost, filter.name == null)) {
				return true;
			}
		}
		
		return false;
	}
	
	static final boolean matchesMethod(EntryList method, LoaderInfo call) {
		// A null EntryList places no restriction.
		if (method == null) {
			return true;
		}

		return method.contains(call);
	}
	
	/**
	 * All filter entries in data must pass. Any LimitedList hit hides the item, any EntryList
	 * mismatch hides it, and a CallTrace of another thread or path hides it. Null data shows
	 * everything, while null frames with non-null data hide the item.
	 */
	static final boolean isVisible(ThreadInfo thread, FrameInfo[] frames, Object[] data) {
		if (data != null) {
			if (frames == null) {
				return false;
			}

			for (int i = 0; i < data.length; i++) {
				Object obj = data[i];
				
				if (obj instanceof LimitedList) {
					if (matchesAnyFilter((LimitedList) obj, frames)) {
						return false;
					}
				}
				else if (obj instanceof EntryList) {
					// The loader is derived from the whole frame array each time an EntryList is
					// checked.
					LoaderInfo loader = LoaderInfo.fromFrames(frames);	
					if (!((EntryList) obj).contains(loader)) {
						return false;
					}
				}
				else if (obj instanceof CallTrace) {
					CallTrace call = (CallTrace) obj;
					
					// A CallTrace requires the very same ThreadInfo instance and a full path
					// match, meaning matchDepth must return the last path index; for example, a
					// 3-entry path needs 2.
					if (thread != call.thread) {
						return false;
					}
					
					LoaderInfo[] path = call.entries;
					if (matchDepth(frames, path) != path.length - 1) {
						return false;
					}
				}
			}
		}
		
		return true;
	}
	
	// Walks the frames from the bottom of the stack and matches them against the path;
	// returns the index of the last matched path element or -1 on a mismatch.
	private static int matchDepth(FrameInfo[] frames, LoaderInfo[] path) {
		// The index advances on each matching non-null frame and returns pathLen-1 once the last
		// element matches. A frame matches when both loaders are non-null and equal, or when the
		// frame loader is null and the path loader is null or has a null object. Before any match,
		// a mismatch returns -1. After a match, a mismatch is tolerated only if its loader equals
		// the last matched loader, or if it is null while the last loader is null or has a null
		// object. Frames with a null method are skipped. Example: a 3-entry path whose first two
		// entries match before the frames run out returns 1.
		if (path != null) {
			LoaderInfo loader = null;
			int index = 0;
			boolean fixup = false;
			int pathLen = path.length;
			
			for (int i = frames.length - 1; i >= 0; i--) {
				MethodRef methodFrame = frames[i].method;
				
				if (methodFrame != null) {
					LoaderInfo frameLoader = LoaderInfo.loaderOf(methodFrame);
					LoaderInfo pathLoader = path[index];
					
					if (frameLoader != null && pathLoader != null && pathLoader.equals(frameLoader) ||
						frameLoader == null && (pathLoader == null || pathLoader.object == null)) {
						fixup = true;
						loader = frameLoader;
						
						if (index != pathLen - 1) {
							index++;
						}
						else {
							return index;
						}
					}
					else if (!fixup || (loader == null || frameLoader == null || !loader.equals(frameLoader))
							&& (frameLoader != null || loader != null && loader.object != null)) {
						return -1;
					}
				}
			}
			
			// Running out of frames reports one less than the number of matched entries, or 0 when
			// nothing matched.
			return index == 0 ? index : index - 1;
		}
		
		return -1;
	}

	final Object[] getItems(Object data, Object[] selection) {
		// Event 0 skips the event-enabled check in buildItemsFor.
		return buildItemsFor(0, null, data, selection);
	}
	
	final Object[] buildItemsFor(int event, String errMsg, Object data, Object[] selection) {
		// A non-null result replaces the real content: the placeholder row when there is no filter
		// or source, or when the source is not recording and there is no data; an error row when
		// the event is disabled; or the selection, which may itself be null, when data is null.
		// Null tells the caller to build real content.
		if (methodFilter == null || currentSource == null || !currentSource.isRecording() && data == null) {
			return placeholderItems;
		}

		if (event != 0 && !currentSource.isEventEnabled(event)) {
			return new Object[] {new TypeLabel(errMsg)};
		}

		if (data == null) {
			return selection;
		}

		return null;
	}

	final Object[] getLabeledItems(SessionBase session, Object[] selection, String message) {
		return buildLabeledItems(0, null, session, selection, message);
	}

	/**
	 * The session is used here only after buildItemsFor has returned null, which requires non-null
	 * data; a running session then shows a single PathLabel row with the message.
	 */
	final Object[] buildLabeledItems(int event, String errMsg, SessionBase session, Object[] selection, String message) {
		final Object[] items = buildItemsFor(event, errMsg, session, selection);

		if (items != null) {
			return items;
		}

		if (session.isRunning()) {
			return new Object[] {new PathLabel(message)};
		}

		return null;
	}
	
	/**
	 * Types are checked in this order, and any other element gets the empty icon.
	 */
	public static final Image getImage(Object element) {
		if (element instanceof NoDataRow) {
			return UIImage.getImage("icons/obj16/no_data.gif");
		}
		
		if (element instanceof TypeLabel) {
			return UIImage.getImage("icons/obj16/error_obj.gif");
		}
		
		if (element instanceof ImageLabel) {
			return ((ImageLabel) element).getImage();
		}
		
		if (element instanceof TitleLabel) {
			return UIImage.getImage("icons/etool16/session_start.gif");
		}
		
		if (element instanceof PathLabel) {
			return UIImage.getImage("icons/etool16/session_end.gif");
		}
		
		return UIImage.getImage("icons/empty.gif");
	}

	/**
	 * Default text is null; subclasses supply column text.
	 */
	public String getText(Object element, Object cookie, int columnIndex) {
		return null;
	}

	public final ExportTarget getCurrentSource() {
		return currentSource;
	}
	
	/**
	 * Returns null when there is no source; otherwise it delegates to the source's model.
	 */
	public final InstructionVisitor getModel() {
		if (currentSource == null) {
			return null;
		}
		return currentSource.getModel();
	}
	
	final void updateMenus() {
		// Builds the memory-filter toggle and the edit-filters entry; updateAllMenus builds the
		// CPU menu set instead.
		updateMenuItems(true, true);
	}
	
	final void updateMenuItems(boolean updateMemory, boolean updateEdit) {
		// State is loaded first so the new actions start with checkmarks that match the current
		// preferences.
		loadMenuState();
		
		IMenuManager manager = getViewSite().getActionBars().getMenuManager();
		
		if (updateMemory) {
			// filterActions[0] is set only here, which later enables saving the memory-filter
			// preference and handling its change events.
			filterActions[0] = addFilterAction(manager, NLSMessages.abstractViewMenuFilterMethodsMem, 0);
		}
		
		if (updateEdit) {
			addEditAction(manager, NLSMessages.abstractViewMenuEditFilterMethods);
		}
	}
	
	final void updateAllMenus() {
		updateMenuItemsWithCpu(true, true, true);
	}
	
	final void updateMenuItemsWithCpu(boolean updateMemory, boolean updateEdit, boolean updateMode) {
		loadMenuState();
		
		IMenuManager manager = getViewSite().getActionBars().getMenuManager();
		
		if (updateMemory) {
			filterActions[1] = addFilterAction(manager, NLSMessages.abstractViewMenuFilterMethodsCpu, 1);
		}
		
		if (updateEdit) {
			addEditAction(manager, NLSMessages.abstractViewMenuEditFilterMethods);
		}
		
		if (updateMode) {
			// A separator is added only when earlier items exist above the mode radios.
			if (updateMemory || updateEdit) {
				manager.add(new Separator());
			}
			
			timingModeAction = addModeAction(manager, NLSMessages.cpuCallTreeViewMenuModeTiming, 0);
			samplingModeAction = addModeAction(manager, NLSMessages.cpuCallTreeViewMenuModeSampling, 1);
			
			manager.add(new Separator());
			
			realCpuAction = addRealCpuAction(manager, NLSMessages.cpuCallTreeViewMenuRealCpu);
		}
	}
	
	private Action addFilterAction(IMenuManager manager, String label, int mode) {
		// ToggleFilterAction gets mode as the index into useFilters.
		Action action = new ToggleFilterAction(this, label, IAction.AS_CHECK_BOX, mode);
		action.setChecked(useFilters[mode]);
		manager.add(action);
		return action;
	}
	
	private static Action addEditAction(IMenuManager manager, String label) {
		// Opens the filter preferences; it holds no reference to the view, so the method can be
		// static.
		Action action = new OpenFiltersPreferencesAction(label, 0);
		manager.add(action);
		return action;
	}
	
	private Action addModeAction(IMenuManager manager, String label, int mode) {
		Action action = new FilterAction(this, label, IAction.AS_RADIO_BUTTON, mode);
		// Exactly one radio is checked, because loadMenuState sets cpuMode to 0 or 1.
		action.setChecked(cpuMode == mode);
		manager.add(action);
		return action;
	}
	
	private Action addRealCpuAction(IMenuManager manager, String label) {
		Action action = new ToggleAction(this, label, IAction.AS_CHECK_BOX);
		action.setChecked(useRealCpu);
		manager.add(action);
		return action;
	}

	private void loadMenuState() {
		useFilters[0] = ProfilerFiltersPreferencePage.isMemoryFilterUsed();
		useFilters[1] = ProfilerFiltersPreferencePage.isCpuFilterUsed();
		// A true cpu.mode preference maps to 0 (timing), false maps to 1 (sampling).
		cpuMode = ProfilerPreferencePage.getCpuMode() ? 0 : 1;
		useRealCpu = ProfilerPreferencePage.getCpuUseRealTime();
	}
	
	/**
	 * Reached through the static saveState. The CPU mode and real-time flags are saved together
	 * with the CPU filter because updateMenuItemsWithCpu builds all three menu items at once.
	 */
	private void saveMenuState() {
		IPreferenceStore prefStore = ProfilerUIPlugin.getInstance().getPreferenceStore();
		
		if (filterActions[0] != null) {
			prefStore.setValue("filters.methods.use.mem", useFilters[0]);
		}
		
		if (filterActions[1] != null) {
			prefStore.setValue("filters.methods.use.cpu", useFilters[1]);
			prefStore.setValue("cpu.mode", cpuMode == 0);
			prefStore.setValue("cpu.use_real", useRealCpu);
		}
	}
	
	/**
	 * Holds one visibility mode per memory column, not pixel widths: setColumnState treats 0 as
	 * show, 2 as leave unchanged, and any other value as hide. Derived columns take the larger
	 * mode, so hiding or leaving a base column carries over. Example: sizes 0, insts 1, freed 0,
	 * diff 0 gives [0,1,0,1,0,1,0,1].
	 */
	private static int[] computeColumnWidths() {
		int sizesMode = ProfilerColumnsPreferencePage.getShowSizesMode();
		int instMode = ProfilerColumnsPreferencePage.getShowInstsMode();
		int diffMode = ProfilerColumnsPreferencePage.getShowDiffsMode();
		int freedMode = ProfilerColumnsPreferencePage.getShowFreedsMode();
		
		int[] widths = new int[8];
		
		// computed column widths order:
		
		// abs = sizes, insts
		// abs_freed = abs_freed_sizes, abs_freed_insts
		// diff = diff_sizes, diff_insts, diff_freed_sizes, diff_freed_insts
		
		widths[0] = sizesMode;
		widths[1] = instMode;

		for (int k = 0; k < 2; k++) {
			widths[2 + k] = Math.max(freedMode, widths[k]);
		}
			
		for (int k = 0; k < 4; k++) {
			widths[4 + k] = Math.max(diffMode, widths[k]);
		}
		
		return widths;
	}

	private void setColumnState(TreeTable table, int value, int index, boolean update) {
		// Mode 2 leaves the column as it is, and a null table changes nothing.
		if (value == 2) {
			return;
		}
		
		if (table != null) {
			table.setColumnVisible(index, value == 0);
			// With update set, each changed column schedules its own action-5 refresh, so
			// setColumnGroup can queue up to eight.
			if (update) {
				scheduleUpdate(5);
			}
		}
	}
	
	/**
	 * Applies the eight computed modes to columns startIndex through startIndex+7 in the order
	 * listed in computeColumnWidths.
	 */
	final void setColumnGroup(TreeTable table, int startIndex, boolean update) {
		int[] columnWidths = computeColumnWidths();

		for (int i = 0; i < columnWidths.length; i++) {
			setColumnState(table, columnWidths[i], startIndex + i, update);
		}
	}
	
	/**
	 * Pass -1 as class_index when the view has no class column; the loader column does not call
	 * onColumnVisibilityChanged.
	 */
	final void applyColumnPreferences(TreeTable table, int class_index, int packValIndex, int loaderIndex) {
		int mode;
		
		if (class_index != -1) {
			
			mode = ProfilerColumnsPreferencePage.getShowClassesMode();
			if (mode != 2) {
				onColumnVisibilityChanged(class_index, mode == 0);
				setColumnState(table, mode, class_index, false);
			}
		}
		
		mode = ProfilerColumnsPreferencePage.getShowPackagesMode();
		if (mode != 2) {
			onColumnVisibilityChanged(packValIndex, mode == 0);
			setColumnState(table, mode, packValIndex, false);
		}

		mode = ProfilerColumnsPreferencePage.getShowClassLoadersMode();
		if (mode != 2) {
			setColumnState(table, mode, loaderIndex, false);
		}
	}
	
	final void handlePreferenceChange(PropertyChangeEvent event, TreeTable table, int clazz, int packageObj, int loader, int memory) {
		String property = event.getProperty();
		Object newValue = event.getNewValue();
		// Becomes -1 when the new value is neither an Integer nor a numeric String, and
		// setColumnState treats -1 as hide.
		int newMode = -1;
		
		if (newValue instanceof Integer) {
			newMode = ((Integer) newValue).intValue();
		}
		else if (newValue instanceof String) {
			try {
				newMode = Integer.parseInt((String) newValue);
			}
			catch (NumberFormatException ignored) {
			}
		}
		
		// Only the first matching branch runs, and an index of -1 disables that column's branch.
		// The class and package branches apply newMode only while the stored mode is not 2.
		if (clazz != -1 && property.equals("column.show_classes")) {
			int classMode = ProfilerColumnsPreferencePage.getShowClassesMode();
			if (classMode != 2) {
				onColumnVisibilityChanged(clazz, newMode == 0);
				setColumnState(table, newMode, clazz, true);
			}
		}
		else if (packageObj != -1 && property.equals("column.show_packages")) {
			int packageMode = ProfilerColumnsPreferencePage.getShowPackagesMode();
			if (packageMode != 2) {
				onColumnVisibilityChanged(packageObj, newMode == 0);
				setColumnState(table, newMode, packageObj, true);
			}
		}
		else if (loader != -1 && property.equals("column.show_classloaders")) {
			setColumnState(table, newMode, loader, true);
		}
		else if (memory != -1 && (property.equals("column.show_sizes") || property.equals("column.show_insts") || property.equals("column.show_diffs") || property.equals("column.show_freeds"))) {
			setColumnGroup(table, memory, true);
		}
		else if (property.equals("limit.child_count") && table != null) {
			table.setLimit(newMode);
			scheduleUpdate(5);
		}
		else if (property.equals("view.show_qualified_names")) {
			showQualifiedNames = ProfilerPreferencePage.getShowQualifiedNames();
			scheduleUpdate(5);
		}
		else if (property.equals("view.show_method_precision")) {
			showMethodPrecision = ProfilerPreferencePage.getShowMethodPrecision();
			scheduleUpdate(5);
		}
		else if (property.equals("view.show_system_threads")) {
			showSystemThreads = ProfilerPreferencePage.getShowSystemThreads();
			scheduleUpdate(5);
		}
	}

	final void handleMemoryFilterChange(PropertyChangeEvent event) {
		String property = event.getProperty();
		Object newValue = event.getNewValue();
		
		// Only boolean-valued events are handled here; filters.methods.change serves as a signal
		// whose true value rebuilds the memory filter.
		if (!(newValue instanceof Boolean)) {
			return;
		}
		
		boolean checked = ((Boolean) newValue).booleanValue();
		
		if (property.equals("filters.methods.use.mem")) {
			if (filterActions != null) {
				useFilters[0] = checked;
				setActionChecked(filterActions[0], checked);

				if (methodFilter != null) {
					LimitedList filters = createFilter(0);
					// The memory filter set goes to setItems, while the CPU handler uses
					// setFrames; null clears it.
					methodFilter.setItems(filters == null ? null : filters.elements);
					scheduleUpdate(5);
				}
			}
		}
		else if (property.equals("filters.methods.change")) {
			// A change signal rebuilds the filter only when the memory menu exists, the filter is
			// enabled and a session filter is present.
			if (checked && filterActions[0] != null && useFilters[0] && methodFilter != null) {
				LimitedList filters = createFilter(0);
				methodFilter.setItems(filters == null ? null : filters.elements);
				scheduleUpdate(5);
			}
		}
	}
	
	/**
	 * CPU counterpart of handleMemoryFilterChange, which also tracks the mode radios, the real-CPU
	 * toggle and the sampling settings.
	 */
	final void handleCpuPreferenceChange(PropertyChangeEvent event) {
		String property = event.getProperty();
		Object newValue = event.getNewValue();
		
		if (newValue instanceof Boolean) {
			boolean checked = ((Boolean) newValue).booleanValue();
			
			if (property.equals("filters.methods.use.cpu")) {
				if (filterActions != null) {
					useFilters[1] = checked;
					setActionChecked(filterActions[1], checked);
					
					if (methodFilter != null) {
						LimitedList filters = createFilter(1);
						methodFilter.setFrames(filters == null ? null : filters.elements);
						scheduleUpdate(5);
					}
				}
			}
			else if (property.equals("filters.methods.change")) {
				if (checked && filterActions[1] != null && useFilters[1] && methodFilter != null) {
					LimitedList filters = createFilter(1);
					methodFilter.setFrames(filters == null ? null : filters.elements);
					scheduleUpdate(5);
				}
			}
			else if (property.equals("cpu.mode")) {
				if (timingModeAction != null && samplingModeAction != null) {
					// Listeners are notified with the target singleton before both radio
					// checkmarks are updated to match.
					cpuMode = checked ? 0 : 1;
					ProfilerListenerRegistry.notifyAsync(ProfilerTarget.getInstance());
					
					setActionChecked(timingModeAction, checked);
					setActionChecked(samplingModeAction, !checked);
					scheduleUpdate(5);
				}
			}
			else if (property.equals("cpu.use_real")) {
				if (realCpuAction != null) {
					useRealCpu = checked;
					setActionChecked(realCpuAction, checked);
					scheduleUpdate(5);
				}
				
			}
			else if (property.equals("cpu.sampling_filter_wait")) {
				scheduleUpdate(5);
			}
		}
		
		// Integer-valued sampling settings only trigger a refresh, with no state change.
		if (newValue instanceof Integer && 
			(property.equals("cpu.sampling_interval") || 
			property.equals("cpu.timing_filter"))) {
				scheduleUpdate(5);
		}
	}
	
	/**
	 * Returns 0 when every element of items was found at successive tree depths and 1 otherwise;
	 * items run from the root to the leaf.
	 */
	final int locateItems(TreeTable table, Object[] items) {
		List list = new ArrayList();
		expandPath(table, items, list);
		return items.length == list.size() ? 0 : 1;
	}
	
	private void expandPath(TreeTable table, Object[] items, List list) {
		TreeItem parent = null;

		int count = 0;	
		while (items.length > count) {
			// The first pass sends null to get the top-level rows; after that, list holds the
			// revealed data leaf-first and serves as the path for the next level.
			final Object[] children = table.loadChildren(list.isEmpty() ? null : list.toArray());
				
			if (children == null) {
				break;
			}
			
			for (int j = 0; j < children.length; j++) {
				if (isSameItem(children[j], items[count])) {
					// At the top level j-1 is passed and revealItem adds one back to the returned
					// position.
					int newPos = revealItem(table, parent, parent == null ? j - 1 : j, children.length);
					int itemCount = (parent == null) ? table.getTree().getItemCount() : parent.getItemCount();
					// Descend only when the returned position exists; at the top level a tree with
					// just one item does not count.
					if (newPos < itemCount && itemCount != (parent == null ? 1 : 0)) {
						parent = (parent == null) ? table.getTree().getItem(newPos) : parent.getItem(newPos);
						list.add(0, parent.getData());
					}
					break;
				}
			}
			
			count++;
			
			// Stop when this level added no match, so list stays shorter than items and
			// locateItems reports 1.
			if (list.size() < count) {
				break; 
			}
		}
		
		// The deepest revealed item is selected and scrolled into view.
		if (parent != null) {
			selectItem(table.getTree(), parent);
		}
	}
	
	// Expands the page of children that contains pos and returns the position of that child among the expanded items.
	private static int revealItem(TreeTable table, TreeItem parent, int pos, int count) {
		// limit is the page size and must be non-zero. For pos up to limit, pages from 0 through
		// the end of pos's page are expanded. Otherwise a limit-wide window around pos is
		// expanded, shifted back to end at count. Example: limit 100, pos 250, count 300 gives
		// window start 200, and a child returns 250-200+1=51.
		int limit = table.getLimit();
		int r = (pos) / limit;
		int lpos = limit * r + limit;
		int resultPos = pos;
		if (parent == null) {
			resultPos++;
		}
		
		int startPos = pos;
		if (startPos <= limit) {
			if (startPos < lpos) {
				startPos = 0;
			}
			table.expandItem(parent, lpos, startPos, true);
		}
		else {
			int zero = (limit + 1) / 2 - 1;
			int nZero = startPos - zero;
			if (nZero + limit > count) {
				nZero = count - limit;
			}
			resultPos = resultPos - nZero + 1;
			table.expandItem(parent, limit, nZero, true);
		}
		
		return resultPos;
	}
	
	/**
	 * Compares by identity; subclasses override it to compare data by value.
	 */
	boolean isSameItem(Object data1, Object data2) {
		if (data1 == data2) {
			return true;
		}
		return false;
	}

	private static void setActionChecked(Action action, boolean checked) {
		action.setChecked(checked);
	}
	
	/**
	 * Setting 0 resets the class column, 1 the package column and 2 the loader column; only 2
	 * returns false, and other settings or a null table return true.
	 */
	final static boolean handleColumnCommand(TreeTable table, int setting) {
		if (table != null) {
			if (setting == 0) {
				ProfilerColumnsPreferencePage.resetShowClasses();
			}
			else if (setting == 1) {
				ProfilerColumnsPreferencePage.resetShowPackages();
			}
			else if (setting == 2) {
				ProfilerColumnsPreferencePage.resetShowClassLoaders();
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * setting is read as flags: 4 resets diffs and 2 resets freeds, then whatever remains (0 or 1)
	 * picks sizes or insts. Example: 6 resets diffs, freeds and sizes, while 5 resets diffs and
	 * insts.
	 */
	final static boolean handleColumnMode(TreeTable table, int setting) {
		if (table != null) {
			if (setting >= 4) {
				ProfilerColumnsPreferencePage.resetShowDiffs();
				setting -= 4;
			}
			if (setting >= 2) {
				ProfilerColumnsPreferencePage.resetShowFreeds();
				setting -= 2;
			}
			if (setting == 0) {
				ProfilerColumnsPreferencePage.resetShowSizes();
			}
			else {
				ProfilerColumnsPreferencePage.resetShowInsts();
			}
		}
		
		return false;
	}
	
	final static Object getSelectedData(TreeTable table) {
		Tree tree = table.getTree();
		TreeItem[] selection = tree.getSelection();
		
		// Returns null when no item or several items are selected.
		if (selection.length != 1) {
			return null;
		}
		
		return selection[0].getData();
	}
	
	private static void selectItem(Tree tree, TreeItem item) {
		tree.setSelection(item);
		tree.showSelection();
	}
	
	/**
	 * Used by setFocus; must be non-null once the view is created.
	 */
	abstract Control getControl();
	
	/**
	 * Returns the live array, so writes through it change this view's filter state directly.
	 */
	static boolean[] getUseFilters(ProfilerViewBase viewBase) {
		return viewBase.useFilters;
	}
	
	static void saveState(ProfilerViewBase viewBase) {
		viewBase.saveMenuState();
	}

	static void setCpuMode(ProfilerViewBase viewBase, int cpuMode) {
		viewBase.cpuMode = cpuMode;
	}

	static boolean isUseRealCpu(ProfilerViewBase viewBase) {
		return viewBase.useRealCpu;
	}

	static void setUseRealCpu(ProfilerViewBase viewBase, boolean useRealCpu) {
		viewBase.useRealCpu = useRealCpu;
	}
}
