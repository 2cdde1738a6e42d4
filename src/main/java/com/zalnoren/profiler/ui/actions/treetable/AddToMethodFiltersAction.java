/*
 * Adds a method to the stored method filter list once the user confirms a question dialog. The
 * filter is appended under indexed preference keys counted by a shared total. Its memory or CPU
 * flag comes from the column the action was built for. A change flag is then flipped so preference
 * listeners react.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.classinfo.MethodRef;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Add selected method to method filters action.
 */
public final class AddToMethodFiltersAction extends Action {
  private final MethodRef node;
  private final int columnIndex;


  //-----------------------------------------------------------------------------------

  public AddToMethodFiltersAction(MethodRef method, int column) {
    super(NLSMessages.treeTableAddToMethodFiltersAction);
    this.node = method;
    this.columnIndex = column;
  }

  //-----------------------------------------------------------------------------------

  public void run() {
    if (!MessageDialog.openQuestion(ProfilerUIPlugin.getActiveShell(), NLSMessages.messageTitle,
                                    NLSMessages.treeTableAddToMethodFiltersQuestion)) {
      return;
    }

    IPreferenceStore store = ProfilerUIPlugin.getInstance().getPreferenceStore();

    // The old count becomes the new filter's index. Example: with a count of 3 the entries go
    // under suffix 3 and the count becomes 4.
    int mset = store.getInt("filters.methods.count");
    store.setValue("filters.methods.count", mset + 1);
    // Defaults of false make a false flag, which the store may drop as equal to its default, still
    // read back as false.
    store.setDefault("filters.method.enabled.mem." + mset, false);
    store.setDefault("filters.method.enabled.cpu." + mset, false);
    // Column 0 enables the memory filter and column 1 the CPU filter; any other column leaves both
    // off.
    store.setValue("filters.method.enabled.mem." + mset, columnIndex == 0);
    store.setValue("filters.method.enabled.cpu." + mset, columnIndex == 1);

    // Builds the shown name from the subtitle, the note in parentheses, then " : " and the return
    // type parsed from its descriptor.
    StringBuffer methodName = new StringBuffer();
    methodName.append(node.getSubtitle() + '(');
    methodName.append(node.getNote() + ')' + ' ' + ':' + ' ');
    methodName.append(Signatures.parseDescriptorType(node.returnType, new int[]{0}));

    store.setValue("filters.method.class." + mset, node.getClassFullName());
    store.setValue("filters.method.name." + mset, methodName.toString());
    // toggle the flag so that listeners see a change
    store.setValue("filters.methods.change", false);
    store.setValue("filters.methods.change", true);
  }
}
