/*
 * Builds the starting layout of the profiler perspective. The editor area is hidden, with a
 * results folder placed above it and a process folder with the console below. In the results
 * folder only the class, CPU call tree, VM info and threads views open at first. The memory, hot
 * spot, heap dump, monitors and bundle views are placeholders that open there when shown. Every
 * view placed in either folder also gets a Show View shortcut, and the perspective adds a Java
 * perspective shortcut and two action sets.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.ui.views.BundlesCpuCallTreeView;
import com.zalnoren.profiler.ui.views.BundlesMemCallTreeView;
import com.zalnoren.profiler.ui.views.BundlesView;
import com.zalnoren.profiler.ui.views.ClassView;
import com.zalnoren.profiler.ui.views.CpuCallTreeView;
import com.zalnoren.profiler.ui.views.CpuHotSpotsView;
import com.zalnoren.profiler.ui.views.HeapDumpView;
import com.zalnoren.profiler.ui.views.MemCallTreeView;
import com.zalnoren.profiler.ui.views.MemHotSpotsView;
import com.zalnoren.profiler.ui.views.MonitorsDumpView;
import com.zalnoren.profiler.ui.views.ObjectView;
import com.zalnoren.profiler.ui.views.ThreadsView;
import com.zalnoren.profiler.ui.views.VMInfoView;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.console.IConsoleConstants;

/**
 * Creates the initial layout of the profiler perspective.
 */
public final class ProfilerPerspectiveFactory implements IPerspectiveFactory {

	public ProfilerPerspectiveFactory() {
		super();
	}

	public void createInitialLayout(final IPageLayout pageLayout) {
		IFolderLayout folderLayout;
		IFolderLayout explorerLayout;
	
		String editorArea = pageLayout.getEditorArea();
		// Though hidden, the editor area remains the reference part both folders are positioned
		// against.
		pageLayout.setEditorAreaVisible(false);

		folderLayout = pageLayout.createFolder("com.zalnoren.profiler.ui.ResultsFolderView", //$NON-NLS-1$
				IPageLayout.TOP, (float) 0.75, editorArea);
		// addView entries open with the perspective; addPlaceholder entries only reserve a slot so
		// the view lands in this folder when opened later.
		folderLayout.addView(ClassView.className);
		folderLayout.addPlaceholder(ObjectView.viewName);
		folderLayout.addPlaceholder(MemCallTreeView.viewId);
		folderLayout.addPlaceholder(MemHotSpotsView.className);
		folderLayout.addPlaceholder(HeapDumpView.className);
		
		folderLayout.addView(CpuCallTreeView.className);
		folderLayout.addPlaceholder(CpuHotSpotsView.viewId);
		
		folderLayout.addView(VMInfoView.className);
		folderLayout.addView(ThreadsView.className);
		folderLayout.addPlaceholder(MonitorsDumpView.className);
		
		folderLayout.addPlaceholder(BundlesView.className);
		folderLayout.addPlaceholder(BundlesMemCallTreeView.className);
		folderLayout.addPlaceholder(BundlesCpuCallTreeView.className);
				
		explorerLayout = pageLayout.createFolder("com.zalnoren.profiler.ui.ProcessFolderView", //$NON-NLS-1$
				IPageLayout.BOTTOM, (float) 0.25, editorArea);
		explorerLayout.addView(IConsoleConstants.ID_CONSOLE_VIEW);
		explorerLayout.addView(ProcessView.CLASS_NAME);
		
		pageLayout
				.addPerspectiveShortcut("org.eclipse.jdt.ui.JavaPerspective");		//$NON-NLS-1$
		pageLayout.addActionSet("com.zalnoren.profiler.ui.actionSet");			//$NON-NLS-1$
		// PerspectiveManager also shows this debug profile action set after a perspective opens or
		// resets, if the profiler preference allows it.
		pageLayout.addActionSet("org.eclipse.debug.ui.profileActionSet");		//$NON-NLS-1$
		
		// These shortcuts mirror the views placed in the two folders; keep both lists in step when
		// adding or removing a view.
		pageLayout.addShowViewShortcut(ProcessView.CLASS_NAME);
		pageLayout.addShowViewShortcut(ClassView.className);
		pageLayout.addShowViewShortcut(ObjectView.viewName);
		pageLayout.addShowViewShortcut(MemCallTreeView.viewId);
		pageLayout.addShowViewShortcut(MemHotSpotsView.className);
		pageLayout.addShowViewShortcut(HeapDumpView.className);
		
		pageLayout.addShowViewShortcut(CpuCallTreeView.className);
		pageLayout.addShowViewShortcut(CpuHotSpotsView.viewId);
		
		pageLayout.addShowViewShortcut(VMInfoView.className);
		pageLayout.addShowViewShortcut(ThreadsView.className);
		pageLayout.addShowViewShortcut(MonitorsDumpView.className);
		pageLayout.addShowViewShortcut(BundlesView.className);
		pageLayout.addShowViewShortcut(BundlesMemCallTreeView.className);
		pageLayout.addShowViewShortcut(BundlesCpuCallTreeView.className);
		
		pageLayout.addShowViewShortcut(IConsoleConstants.ID_CONSOLE_VIEW);
	}
}
