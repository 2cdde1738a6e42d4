package com.zalnoren.profiler.ui.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the tree table that copy and find rest on, outside the widgets.
 */
public class TreeTableClipboardTest {

	/**
	 * The copy actions put ProfilerPreferencePage.getCopyColumnDelimiter() between the columns: the
	 * preference keeps the escaped form the combo shows ("\\t" for Tab), which unescape turns into the
	 * character.
	 */
	@Test
	public void copyDelimiterIsTheUnescapedPreferenceText() {
		// Column 1 of a separators entry holds the escaped text as stored. In these asserts, entry
		// 0 is the semicolon and entry 1 is Tab.
		assertEquals("\t", TreeTableClipboard.unescape(TreeTableClipboard.separators[1][1]));
		assertEquals(";", TreeTableClipboard.unescape(TreeTableClipboard.separators[0][1]));
		assertEquals("\r\n", TreeTableClipboard.unescape("\\r\\n"));
		// any other escaped character loses its backslash; a trailing lone backslash stays
		assertEquals("|\\", TreeTableClipboard.unescape("\\|\\"));
	}

	/**
	 * TreeTable.loadChildren (which the find walk and expansion use) does not open a node that already
	 * stands among its ancestors (a recursive call); the node itself (index 0) does not count.
	 */
	@Test
	public void recursionGuardLooksAtAncestorsOnly() {
		// "run" stands again at index 2, as an ancestor, so this is a recursion. In the next path
		// it stands only at index 0.
		Object[] path = { "run", "main", "run", "<root>" };
		assertTrue(TreeTableClipboard.containsInPath(path, "run"));
		assertFalse(TreeTableClipboard.containsInPath(new Object[] { "run", "main", "<root>" }, "run"));
		// A null path is never a recursion.
		assertFalse(TreeTableClipboard.containsInPath(null, "run"));
	}
}
