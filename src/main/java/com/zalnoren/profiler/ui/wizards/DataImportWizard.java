/*
 * Import wizard for profiler data built on one ImportPage. Finish hands the work to the page's
 * import, and no process target is involved. The starting page depends on LicenseCheck.
 */
package com.zalnoren.profiler.ui.wizards;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.UIImage;
import com.zalnoren.profiler.launcher.LicenseCheck;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.IImportWizard;
import org.eclipse.ui.IWorkbench;

/**
 * A wizard for import of profiler data.
 *
 */
public final class DataImportWizard extends Wizard implements IImportWizard {

    /**
     * Created in addPages, used by performFinish and cleared in dispose.
     */
    private ImportPage page;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.wizard.Wizard#addPages()
     * 
     */
    @Override
    public void addPages() {
        super.addPages();
        // Unlike the export wizards, the page needs no target from the process view.
        page = new ImportPage(NLSMessages.dataImportTitle);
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
		// When the check returns true, null is returned instead of the import page.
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
        // The page's import result decides whether the wizard closes; false keeps it open.
        return page.performImport();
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

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench,
     *      org.eclipse.jface.viewers.IStructuredSelection)
     * 
     */
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
        setWindowTitle(NLSMessages.dataImportTitle);
        setNeedsProgressMonitor(true);
        setDefaultPageImageDescriptor(UIImage.getImageDescriptor("icons/wizban/data_import_wiz.png"));
    }
}
