/*
 * Export wizard that writes one target's profiler data as text through a single TextExportPage.
 * addPages picks the target, and Finish hands the work to the page. init sets the window title,
 * the progress monitor and the banner image. Whether a starting page is offered depends on
 * LicenseCheck.
 */
package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.launcher.LicenseCheck;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.views.process.ProcessView;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IExportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * A wizard for export of profiler data as text.
 *
 */
public final class DataExportAsTextWizard extends Wizard implements IExportWizard {

    /**
     * Created in addPages, used by performFinish and cleared in dispose.
     */
    private TextExportPage page;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     * 
     */
    @Override
    public void addPages() {
        super.addPages();

        ProfilerTarget target = null;
        final List targets = ProcessView.getSelectedOrLatestTargets();
        // A target is passed only when exactly one is selected or latest; a null list, an empty
        // list or several targets leave it null, and the page then shows its no-target error.
        if (targets != null && targets.size() == 1) {
            target = (ProfilerTarget)targets.get(0); // first target
        }

        page = new TextExportPage(NLSMessages.dataExportAsTextDialogTitle, target);
        addPage(page);
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see org.eclipse.jface.wizard.Wizard#getStartingPage()
	 *
	 */
	@Override
	public IWizardPage getStartingPage() {
		// When the check returns true, null is returned instead of the first page.
		if (LicenseCheck.checkLicense()) {
			return null;
		}
		return super.getStartingPage();
	}

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#performFinish()
     * 
     */
    @Override
    public boolean performFinish() {
        // The page's result decides whether the wizard closes; false keeps it open, for example
        // when the user declines to overwrite a file.
        return page.performExport();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#dispose()
     * 
     */
    @Override
    public void dispose() {
        super.dispose();
        // Drops the page reference after the base class has disposed the pages.
        page = null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
        setWindowTitle(NLSMessages.dataExportAsTextDialogTitle);
        // Gives the wizard container a progress monitor area.
        setNeedsProgressMonitor(true);
        setDefaultPageImageDescriptor(UIImage.getImageDescriptor("icons/wizban/data_export_text_wiz.png"));
    }
}
