/*
 * Editor input that carries a kind code, a source object and a display name for a profiled element
 * whose source could not be opened. It reports that it does not exist and offers no persistable
 * element, so the workbench cannot save or restore it. openEditor hands the kind and source to
 * ShowSourceUtils.showSource to try opening the source again.
 */
package com.zalnoren.profiler.ui;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.ui.actions.treetable.ShowSourceUtils;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public final class ProfilerEditorInput extends PlatformObject implements IEditorInput {

    private final int       kind;
    private final Object    source;
    private final String    name;

    public ProfilerEditorInput(int kind, Object source, String name) {
        this.kind = kind;
        this.source = source;
        this.name = name;
    }

    @Override
    public boolean exists() {
        return false;
    }

    @Override
    public IPersistableElement getPersistable() {
        // Returning null means the input is not saved between sessions.
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getToolTipText() {
        // The tooltip is the same source-not-found message for every instance, whatever its name.
        return NLSMessages.treeTableSourceNotFound;
    }

    @Override
    public ImageDescriptor getImageDescriptor() {
        return UIImage.getImageDescriptor("icons/profiler.gif");
    }

    void openEditor() {
        ShowSourceUtils.showSource(kind, source, null);
    }
}
