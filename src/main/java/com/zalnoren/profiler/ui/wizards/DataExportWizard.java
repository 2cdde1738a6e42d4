/*
 * Export wizard that writes one target's profiler data through a single ExportPage. addPages
 * chooses the target, Finish hands the export to the page, and init sets the title, the progress
 * monitor and the banner image. Whether a starting page is returned depends on LicenseCheck.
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
 * A wizard for export of profiler data.
 *
 */
public final class DataExportWizard extends Wizard implements IExportWizard {

    /**
     * Set in addPages, read by performFinish and cleared in dispose.
     */
    private ExportPage page;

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
        // A target is handed over only for a list of exactly one; a null, empty or longer list
        // leaves it null, and the page then shows the no-target error.
        if (targets != null && targets.size() == 1) {
            target = (ProfilerTarget)targets.get(0); // first target
        }

        page = new ExportPage(NLSMessages.dataExportDialogTitle, target);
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
		// If the check returns true, the wizard offers null as its starting page.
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
        // Passes on the page's result; false leaves the wizard open, for example when an overwrite
        // is declined.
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
        // Releases the page after the base class has disposed the pages.
        page = null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
        setWindowTitle(NLSMessages.dataExportDialogTitle);
        // Makes the wizard container provide a progress monitor.
        setNeedsProgressMonitor(true);
        setDefaultPageImageDescriptor(UIImage.getImageDescriptor("icons/wizban/data_export_wiz.png"));
    }
}
