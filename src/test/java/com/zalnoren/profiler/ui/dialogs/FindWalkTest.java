package com.zalnoren.profiler.ui.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The UI-thread tasks through which TreeFinder walks a real tree from the start item: the data path
 * (item first, root last), the item's index among its siblings, the index of its top-level ancestor
 * and its parent item (null at the top).
 */
public class FindWalkTest {

	private Display display;
	private Shell shell;

	@Before
	public void open() {
		display = Display.getDefault();
		shell = new Shell(display);
	}

	@After
	public void close() {
		// Disposing the shell also disposes the tree and items made in a test. The display stays
		// for the next test.
		shell.dispose();
	}

	private static TreeItem item(Tree tree, TreeItem parent, String data) {
		// a top-level item when parent is null
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		item.setData(data);
		return item;
	}

	/**
	 * Runs the task on the test thread and returns the value the task left in its result field.
	 */
	private static Object result(ResultTask task) {
		task.run();
		return task.result;
	}

	@Test
	public void walkPositionsOfANestedStartItem() {
		Tree tree = new Tree(shell, SWT.NONE);
		item(tree, null, "thread-0");
		item(tree, null, "thread-1");
		TreeItem thread = item(tree, null, "thread-2");
		item(null, thread, "main");
		TreeItem run = item(null, thread, "run");
		item(null, run, "a");
		TreeItem start = item(null, run, "b");

		// The path runs upward from the start item: its own data first, then each parent's, and
		// ends with the top-level item.
		assertArrayEquals(new Object[] { "b", "run", "thread-2" }, (Object[]) result(new DataNodeFinder(start)));
		// Indexes count among siblings only: b is second under run, and thread-2 is third at the
		// top level.
		assertEquals(1, result(new ItemIndexLookup(start)));
		assertEquals(1, result(new ItemIndexLookup(run)));
		assertEquals(2, result(new ItemIndexLookup(thread)));
		// the level TreeFinder compares is the index of the top-level ancestor
		assertEquals(2, result(new RootIndexLookup(start)));
		assertEquals(2, result(new RootIndexLookup(thread)));
		assertSame(run, result(new ParentItemFinder(start)));
		assertNull(result(new ParentItemFinder(thread)));
	}
}
