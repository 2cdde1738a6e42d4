package com.zalnoren.profiler.ui.actions.find;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.model.ClassNameCodec;
import com.zalnoren.profiler.classinfo.MethodRef;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;

/**
 * Adds method to filters list.
 */
public final class AddMethodFilterAction extends Action 	{
	
	private final MethodRef method;
	private final int type;
	
	/**
	 * Constructs an action adding the given method to the method filters.
	 * @param method the method to add.
	 * @param type 0 to enable the filter for memory, 1 to enable it for CPU.
	 */
	public AddMethodFilterAction(MethodRef method, int type) {
		super(NLSMessages.treeTableAddToMethodFiltersAction);
		this.method = method;
		this.type = type;
	}
	
	public void run() {
		Shell shell = ProfilerUIPlugin.getActiveShell();
		if (MessageDialog.openQuestion(shell, NLSMessages.messageTitle,
				NLSMessages.treeTableAddToMethodFiltersQuestion)) {
			IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();
			// New filters are appended: the current count becomes the index. With count 3, the
			// keys end in .3 and the count becomes 4.
			int count = store.getInt("filters.methods.count");
			store.setValue("filters.methods.count", count + 1);
			// Defaults are set to false for the new index before the real values, so only one of
			// mem or cpu ends up true.
			store.setDefault("filters.method.enabled.mem." + count, false);
			store.setDefault("filters.method.enabled.cpu." + count, false);
			store.setValue("filters.method.enabled.mem." + count, type == 0);
			store.setValue("filters.method.enabled.cpu." + count, type == 1);
			//compose method label
			StringBuffer buffer = new StringBuffer();
			// The label looks like name(params) : returnType.
			buffer.append(method.getSubtitle() + '(');
			buffer.append(method.getNote() + ')' + ' ' + ':' + ' ');
			// decodeSignature reads from and advances the position held in this one-element array,
			// starting at 0.
			int[] position = new int[1];
			position[0] = 0;
			buffer.append(ClassNameCodec.decodeSignature(method.returnType, position));
			store.setValue("filters.method.class." + count, method.getClassFullName());
			store.setValue("filters.method.name." + count, buffer.toString());
			// toggled so that a change event is always fired
			store.setValue("filters.methods.change", false);
			store.setValue("filters.methods.change", true);
		}
	}

}
