/*
 * Listener that passes every preference property change straight to the owning view's
 * preferenceChanged.
 */
package com.zalnoren.profiler.ui.views;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

final class PreferenceChangeListener implements IPropertyChangeListener
{
    final ProfilerViewBase view;

    private PreferenceChangeListener(final ProfilerViewBase view)
    {
        this.view = view;
    }

    public void propertyChange(final PropertyChangeEvent event)
    {
        view.preferenceChanged(event);
    }

    /**
     * The second argument is ignored; this just delegates to the private constructor.
     */
    PreferenceChangeListener(final ProfilerViewBase view, final PreferenceChangeListener preferenceChangeListener)
    {
        this(view);
    }
}
