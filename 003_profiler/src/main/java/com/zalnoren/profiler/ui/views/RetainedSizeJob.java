package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.dump.heap.HeapObjectNode;
import com.zalnoren.profiler.ui.table.TreeTable;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Job that calculates the retained sizes of the heap objects shown by the given
 * tree items and updates the items.
 */
final class RetainedSizeJob extends Job
{
    /** Table whose items are updated. */
    private final TreeTable view;
    /** Items to update the size for. */
    private final TreeItem[] items;

    /**
     * Creates the job.
     * @param view The table of the items.
     * @param items Items of that table.
     */
    RetainedSizeJob(TreeTable view, TreeItem[] items)
    {
        super(NLSMessages.messageTitle);
        this.view = view;
        this.items = items;
    }

    /**
     * Calculates the retained size of each item's heap object and updates the item.
     * 
     * @param monitor A progress monitor that is used to inform the user of the operation's
     *        progress.
     * @return A status that indicates whether the job failed or not.
     */
    public IStatus run(IProgressMonitor monitor)
    {
        // The task length is the number of items, and each item adds one unit of work.
        monitor.beginTask(NLSMessages.treeTableCalculatingRetainedSizeProgress, this.items.length);
        
        for (int i = 0; i < this.items.length; i++)
        {
            // Cancelling is checked before each item, so a job that is already running stops
            // between items.
            if (monitor.isCanceled())
                return Status.CANCEL_STATUS;
            
            TreeItem item = this.items[i];
            // Reads the item's data in the UI thread.
            TreeItemReference ref = new TreeItemLookup(this, item);
            // The work unit is counted before the item is processed, so skipped items advance the
            // progress too.
            monitor.worked(1);
            // ref.value is read right after this call, so the lookup must already have run in the
            // UI thread at that point.
            ProfilerUIPlugin.runOnUi(ref);
            
            // Items whose data is neither a heap node nor a wrapper are skipped.
            Object data = ref.value;
            HeapObjectNode node = null;
            if (data instanceof HeapObjectNode)
            {
                node = (HeapObjectNode)data;
            }
            else if (data instanceof ObjectWrapper)
            {
                node = ObjectWrapper.unwrap((ObjectWrapper)data);
            }
            
            if (node != null)
            {
                try
                {
                    // Calculates the retained size of the heap object.
                    node.retainedSize = HeapDumpView.retainedSizeOf(node, monitor);
                
                    // Updates the table item in the UI thread.
                    ProfilerUIPlugin.runOnUi(new RetainedSizeUpdate(this, item));
                } // try
                catch (InterruptedException e)
                {
                    // A canceled calculation goes on with the next item.
                    if (e.getMessage() != "Operation canceled")
                    {
                        // Otherwise the error was unexpected and we log it into the error log.
                        ProfilerUtils.error("CalculateRetainedProgress.run", 
                                            "Calculating retained size failed", e);
                        // Any other interruption ends the whole job with a cancel status after it
                        // has been logged.
                        return Status.CANCEL_STATUS;
                    } // if
                } // catch
            } // if
        } // for
       
        // The job reports success even when some items were skipped.
        return Status.OK_STATUS;
    }
    
    /**
     * Gets the table of the given job.
     *
     * @return The table which has been passed to the job via the constructor.
     */
    static TreeTable getView(RetainedSizeJob job)
    {
        return job.view;
    }
}
