/*
 * Links console pages to the process view. Each participant registers itself in a static list from
 * construction until dispose. When its page is activated, it reports the console's process to
 * ProcessView.processChanged. findByProcess returns the participant of a process, and showConsole
 * then displays that console in the console view found during init. getProcess casts the console
 * to the debug UI console type, so only such consoles are expected.
 */
package com.zalnoren.profiler.ui.views.process;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsolePageParticipant;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.part.IPageBookViewPage;

/**
 * The participant that manages console switching within a Profile Launch.
 */
public final class ProcessConsolePageParticipant
	implements IConsolePageParticipant
{
	/**
	 * Shared by all instances; every access synchronizes on the list itself.
	 */
	private static final List participants= new ArrayList(); // of ProcessConsolePageParticipant

	private IConsole console;
	private IConsoleView consoleView;

	public ProcessConsolePageParticipant() {
		synchronized (participants) {
			participants.add(this);
		}
	}

	public void init(IPageBookViewPage page, IConsole console) {
		this.console= console;
		consoleView= (IConsoleView)page.getSite().getPage().findView(IConsoleConstants.ID_CONSOLE_VIEW);
	}

	public void activated() {
		ProcessView.processChanged(getProcess());
	}

	public void deactivated() { }

	public void dispose() {
		synchronized (participants) {
			participants.remove(this);
		}
	}

	public Object getAdapter(Class adapter) {
		return Platform.getAdapterManager().getAdapter(this, adapter);
	}

	static ProcessConsolePageParticipant findByProcess(IProcess process) {
		synchronized (participants) {
			for (int i= 0; i < participants.size(); i++) {
				ProcessConsolePageParticipant participant= (ProcessConsolePageParticipant)participants.get(i);
				IProcess re= participant.getProcess();
				// The first registered participant whose process equals the argument is returned;
				// participants without a process are skipped.
				if (re != null && re.equals(process))
					return participant;
			}
		}

		return null;
	}

	void showConsole() {
		if (consoleView != null)
			consoleView.display(console);
	}

	private IProcess getProcess() {
		return ((org.eclipse.debug.ui.console.IConsole)console).getProcess();
	}
}
