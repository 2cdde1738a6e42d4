/*
 * Runs as a background Eclipse job over a fixed array of tree items, one progress unit each. For
 * each item, it reads the row data on the UI thread with ItemDataTask and takes the ObjectRecord
 * directly or unwraps it from an ObjectWrapper. It then computes the retained size off the UI
 * thread, stores it in the record's index field, and reloads the row on the UI thread with
 * RefreshItemTask. Rows whose data is neither kind are skipped.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.dump.heap.ObjectRecord;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.TreeItem;

/**
 * A job that calculates the retained size of the given tree items' objects.
 */
final class RetainedSizeJob extends Job {

    private final TreeTable treeTable;
    
    private final TreeItem items[];
    
    RetainedSizeJob(final TreeTable treeTable_, final TreeItem items[]) {
        super(NLSMessages.messageTitle);
        treeTable = treeTable_;
        this.items = items;
    }
    
	public IStatus run(IProgressMonitor monitor) {
        
        monitor.beginTask(NLSMessages.treeTableCalculatingRetainedSizeProgress, items.length);
        
        for(int i = 0; i < items.length; i++)
        {
        	// Cancellation is checked once per item before any UI access. retainedSizeOf also
        	// receives the monitor.
        	if(monitor.isCanceled())
            	return Status.CANCEL_STATUS;
            TreeItem item = null;
            item = items[i];
            ItemDataTask itemDataTask = new ItemDataTask(this, item);
            
 			monitor.worked(1);
            // SWT items must be read on the UI thread, so this call blocks until the data is
            // fetched.
            ProfilerUIPlugin.runSync(itemDataTask);
            
            ObjectRecord record = null;
            if(itemDataTask.result instanceof ObjectRecord)
            {
				record = (ObjectRecord)itemDataTask.result;
            }
            else if(itemDataTask.result instanceof ObjectWrapper)
            {
            	record = ObjectWrapper.getObject((ObjectWrapper)itemDataTask.result);
            }
            if(record != null)
            {
                try {
					// The retained size overwrites record.index, and the row is reloaded only
					// after it is stored.
					record.index = HeapDumpView.retainedSizeOf(record, monitor);
	                ProfilerUIPlugin.runSync(new RefreshItemTask(this, item));
				} catch (InterruptedException e) {
	                // A cancellation is not reported as an error.
	                if (e.getMessage() != "Operation canceled") { //NON-NLS
	                    // Any other interruption is logged and ends the job with CANCEL_STATUS,
	                    // leaving later items unprocessed.
	                    ProfilerUtils.error("CalculateRetainedProgress.run", "Calculating retained size failed", e); //NON-NLS
	                   	return Status.CANCEL_STATUS;
	                }
				}
            }
        }
        
		return Status.OK_STATUS;
	}

	static TreeTable getTreeTable(final RetainedSizeJob job) {
		return job.treeTable;
	}
}
