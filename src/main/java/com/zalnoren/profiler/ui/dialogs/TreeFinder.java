/*
 * Runs a depth-first text search over a TreeTable's model on a background daemon thread, starting
 * at a given tree item and continuing from each item that ParentItemFinder returns. Every read of
 * SWT tree items goes through a ResultTask run synchronously on the UI thread, while labels come
 * from the model's getColumnText and children from the view's loadChildren. Each element is tested
 * in every visible column; on the first hit the path field holds the chain of child indexes
 * leading to it and SelectionRestorer runs, otherwise NotFoundNotifier or EndOfTreeNotifier does.
 * cancelSearch sets a flag that the search loops check, and once the search ends a set listener is
 * told through NotifyListenerTask.
 */
package com.zalnoren.profiler.ui.dialogs;

import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ui.table.TreeTable;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

/**
 * TreeFinder is thread that searches for particular string in a tree.
 */
final class TreeFinder extends Thread {
    /**
     * A listener which is called when the search process is completed.
     */
    private Listener listener;
    
    /**
     * The root tree item. It is used as a start point for the search process.
     */
    private final TreeItem rootItem;
    /**
     * The searching text. 
     */
    private final String searchText;
    /**
     * A flag to indicate whether the search is case sensitive or not.
     */
    private final boolean caseSensitive;
    /**
     * A flag to indicate whether the whole word has to match or not.
     */
    private final boolean wholeWord;
    
    /**
     * Is the finder cancelled?
     */
    private boolean cancelled = false;
    
    /**
     * Current searching tree item.
     */
    private TreeItem currentItem;
    
    /**
     * The tree view for search. 
     */
    private final TreeTable view;
    
    /**
     * Marks the columns that are visible (have a non-zero width).
     */
    private final boolean[] visibleColumns;
    /**
     * The column count of the tree view. 
     */
    private final int columnCount;
    
    /**
     * A list with the current path in the tree.
     */
    private final List path = new ArrayList();

    /**
     * Constructor.
     * 
     * @param view the tree view for search
     * @param root the root tree item. It is used as a start point for the search process.
     * @param text the searching text.
     * @param caseSensitive flag to indicate whether the search is case sensitive or not.
     * @param wholeWord flag to indicate whether the whole word has to match or not.
     */
    TreeFinder(TreeTable view, TreeItem root, String text, boolean caseSensitive, boolean wholeWord) {
        // Case-insensitive searches lower-case the text once here and each label in matches.
        this.rootItem = root;
        if(caseSensitive) {
            this.searchText = text;
        } else {
            this.searchText = text.toLowerCase();
        }
        this.caseSensitive = caseSensitive;
        this.wholeWord = wholeWord;
        this.view = view;
        
        // Column visibility is sampled once from the widths here, so columns resized during the
        // search keep their old state; since SWT widgets are read here, the constructor must run
        // on the UI thread.
        this.columnCount = this.view.getTree().getColumnCount();
        this.visibleColumns = new boolean[this.columnCount];
        TreeColumn[] columns = this.view.getTree().getColumns();
        for (int i = 0; i < this.columnCount; ++i) {
            visibleColumns[i] = columns[i].getWidth() > 0;
        }
        
        // As a daemon the search doesn't keep the JVM alive; it runs one step below normal
        // priority.
        setName("FindThread");
        setDaemon(true);
        setPriority(Thread.NORM_PRIORITY - 1);
    }
    
    public void run() {
        search(rootItem);
        // The listener is notified asynchronously once the search returns, whatever the outcome,
        // including after cancellation.
        if (listener != null) {
            ProfilerUIPlugin.runAsync(new NotifyListenerTask(this));
        }
    }
    
    private void search(TreeItem root) {
        if(root == null) {
            return;
        }
        // Each pass takes the start item's index among its siblings and the data path of the item
        // ParentItemFinder returns, then searches that item's children from startIndex onward; the
        // local path holds the child being searched at slot 0 over those roots.
        int startIndex = -1;
        boolean firstInvocation = true;
        int rootLevel = getItemLevel(root);
        TreeItem item = root;
        while(!cancelled) {
            startIndex = getItemIndex(item);
            currentItem = findNextItem(item);
            Object[] roots = getItemData(currentItem);
            Object[] path = new Object[roots == null ? 1 : roots.length + 1];
            if(roots != null) {
                System.arraycopy(roots, 0, path, 1, roots.length);
            }
            roots = getChildren(roots);
            for(int i = startIndex; i < roots.length && !cancelled; i++) {
                path[0] = roots[i];
                boolean found = false;
                // The child at startIndex is searched only on the first pass and only below it,
                // with its own labels skipped; later passes skip it entirely.
                if(i == startIndex) {
                    if(firstInvocation) {
                        found = searchChildren(path, i, true);
                        firstInvocation = false;
                    }
                } else {
                    found = searchChildren(path, i, false);
                }
                if(found) {
                    // Notification occurred.
                    return;
                }
            }
            // Continues from currentItem; a null result ends the search.
            item = currentItem;
            if(item == null) {
                break;
            }
        }
        if(rootLevel != 0 && rootLevel == startIndex) {
            if(!cancelled) {
                ProfilerUIPlugin.runSync(new EndOfTreeNotifier(this));
            }
        } else {
            notifyNotFound();
        }
    }
    
    private boolean searchChildren(Object[] path, int currentIndex, boolean checkCurrent) {
        // Paths longer than 100 elements are not searched further, which bounds the recursion
        // depth.
        if(path.length > 100) {
            return false;
        }
        // The field path gets this child's index, which is removed only when the subtree has no
        // match, so after a hit the field lists the indexes from the top of the search down to the
        // matching element.
        this.path.add(new Integer(currentIndex));
        if(!checkCurrent) {
            // Search in the elements labels.
            for(int i = 0; i < columnCount; i++) {
                if(!visibleColumns[i]) {
                    continue;
                }
                // path[0] is the element and path[1], when present, its parent, the pair
                // getColumnText takes.
                String value = matchValue(path[0], path.length > 1 ? path[1] : null, i);
                if(matches(value)) {
                    notifyFound();
                    return true;
                }
            }
        }
        // Children come from loadChildren with the full path; newPath shifts it one slot right so
        // each child sits at 0 over its ancestors.
        Object[] children = getChildren(path);
        Object[] newPath = new Object[path.length + 1];
        System.arraycopy(path, 0, newPath, 1, path.length);
        for(int i = 0; i < children.length && !cancelled; i++) {
            newPath[0] = children[i];
            if(searchChildren(newPath, i, false)) {
                return true;
            }
        }
        this.path.remove(this.path.size() - 1);
        return false;
    }

    private String matchValue(Object element, Object parent, int col) {
        return this.view.getModel().getColumnText(element, parent, col);
    }
    
    private Object[] getChildren(final Object[] element) {
        // A null from loadChildren becomes an empty array and null entries are dropped, so callers
        // can index the result without null checks.
        Object[] children = this.view.loadChildren(element);
        if(children == null) {
            return new Object[0];
        }
        List children1 = new ArrayList();
        for(int i = 0; i < children.length; i++) {
            if(children[i] != null) {
                children1.add(children[i]);
            }
        }
        return children1.toArray();
    }
    
    private static TreeItem findNextItem(final TreeItem item) {
        // SWT items may only be read on the UI thread, so each lookup runs as a ResultTask through
        // runSync and this thread waits for its result.
        ResultTask task = new ParentItemFinder(item);
        ProfilerUIPlugin.runSync(task);
        return (TreeItem) task.result;
    }

    private static Object[] getItemData(final TreeItem item) {
        ResultTask task = new DataNodeFinder(item);
        ProfilerUIPlugin.runSync(task);
        return (Object[]) task.result;
    }

    private static int getItemIndex(final TreeItem item) {
        ResultTask task = new ItemIndexLookup(item);
        ProfilerUIPlugin.runSync(task);
        // A result that is not an Integer, such as null, becomes 0.
        return (task.result instanceof Integer) ? ((Integer) task.result).intValue() : 0;
    }
    
    private static int getItemLevel(final TreeItem item) {
        ResultTask task = new RootIndexLookup(item);
        ProfilerUIPlugin.runSync(task);
        return (task.result instanceof Integer) ? ((Integer) task.result).intValue() : 0;
    }

    private void notifyFound() {
        // Nothing is reported once the search is cancelled.
        if(cancelled) {
            return;
        }
        ProfilerUIPlugin.runSync(new SelectionRestorer(this));
    }

    private void notifyNotFound() {
        if(cancelled) {
            return;
        }
        ProfilerUIPlugin.runSync(new NotFoundNotifier(this));
    }
    
    /**
     * Without wholeWord any substring hit counts. With it, an occurrence needs a delimiter or a
     * string edge on both sides, and the search moves past each occurrence that fails. Example:
     * run in thread.run() matches at 7, between '.' and '('; in runner the only hit at 0 is
     * followed by 'n', so the result is false.
     */
    private boolean matches(String where) {
        if(!caseSensitive) {
            where = where.toLowerCase();
        }
        int index = where.indexOf(searchText);
        if(!wholeWord) {
            return index != -1;
        }
        while(index >= 0) {
            // Equal lengths with a hit mean the whole label is the search text.
            if(where.length() == searchText.length()) {
                return true;
            }
            int end = index + searchText.length();
            if(index == 0 || isDelimiter(where.charAt(index - 1))) {
                if(end == where.length() || isDelimiter(where.charAt(end))) {
                    return true;
                }
            }
            if(end == where.length()) {
                return false;
            }
            index = where.indexOf(searchText, end);
        }
        return false;
    }
    
    /**
     * Only these ten characters count as word boundaries.
     */
    private static boolean isDelimiter(char c) {
        switch(c) {
            case ':':
            case '.':
            case ' ':
            case '>':
            case '<':
            case '@':
            case '(':
            case ')':
            case '[':
            case ']':
                return true;
        }
        return false;
    }
    
    private void cancel() {
        cancelled = true;
    }
    
    /**
     * Static accessors expose the finder's private state to other classes in this package.
     */
    static Listener getListener(final TreeFinder f) {
        return f.listener;
    }
    
    static TreeTable getView(final TreeFinder f) {
        return f.view;
    }
    
    static TreeItem getCurrentItem(final TreeFinder f) {
        return f.currentItem;
    }
    
    static List getPath(final TreeFinder f) {
        return f.path;
    }
    
    static void setListener(final TreeFinder f, Listener listener) {
        f.listener = listener;
    }
    
    static void cancelSearch(final TreeFinder f) {
        f.cancel();
    }
}
