/*
 * Export wizard that writes one target's profiler data as XML through a single XmlExportPage. The
 * target is fixed when pages are added, Finish hands the work to the page, and init sets the
 * title, the progress monitor and the banner image. The starting page depends on LicenseCheck.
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
 * A wizard for export of profiler data as XML.
 *
 */
public final class DataExportAsXmlWizard extends Wizard implements IExportWizard {

    /**
     * Created in addPages, used by performFinish and set to null in dispose.
     */
    private XmlExportPage page;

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
        // Only a list with exactly one target gives the page a target; null, empty or multi-target
        // lists leave it null, and the page then reports that no target is available.
        if (targets != null && targets.size() == 1) {
            target = (ProfilerTarget)targets.get(0); // first target
        }

        page = new XmlExportPage(NLSMessages.dataExportAsXmlDialogTitle, target);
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
		// A true result from the check makes this return null rather than the first page.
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
        // Returns the page's export result, so false keeps the wizard open, for instance after a
        // declined overwrite confirmation.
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
        // Clears the page reference once the base class has disposed the pages.
        page = null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
     */
    @Override
    public void init(final IWorkbench workbench, final IStructuredSelection selection) {
        setWindowTitle(NLSMessages.dataExportAsXmlDialogTitle);
        // Makes the wizard container show a progress monitor.
        setNeedsProgressMonitor(true);
        setDefaultPageImageDescriptor(UIImage.getImageDescriptor("icons/wizban/data_export_xml_wiz.png"));
    }
}
