package com.zalnoren.profiler.ui.treetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The filter field rules of the tree table columns: text patterns for text columns, ranges for
 * number columns.
 */
public class FilterQueryTest {

  @Test
  public void textFilterSplitsIncludesExcludesAndKinds() {
    FilterQuery q = new FilterQuery();
    // Stars around a word are dropped. A leading "!" moves a word to excludes, "kind:" sets a kind
    // code, and quotes keep a space inside one pattern. True means the query changed.
    assertTrue(q.parseText("*Foo* !bar thread:main \"a b\""));
    assertEquals(3, q.includes.length);
    assertEquals("Foo", q.includes[0].pattern);
    // Kind 0 is a pattern written without a prefix.
    assertEquals(0, q.includes[0].kind);
    assertEquals("main", q.includes[1].pattern);
    assertEquals(2, q.includes[1].kind); // "thread" kind code
    assertEquals("a b", q.includes[2].pattern);
    assertEquals(1, q.excludes.length);
    assertEquals("bar", q.excludes[0].pattern);
    // the same text again is no change
    assertFalse(q.parseText("*Foo* !bar thread:main \"a b\""));
    // an unknown kind, or a lone "!", is rejected
    try {
      q.parseText("nokind:x");
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // A "!" with nothing after it leaves no pattern to exclude.
      new FilterQuery().parseText("a !");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void rangeFilterBounds() {
    FilterQuery q = new FilterQuery();
    assertTrue(q.parseRange("<10"));
    // Strict bounds become inclusive: <10 gives at most 9 and >10 gives at least 11. The open side
    // takes the limit of long.
    assertEquals(Long.MIN_VALUE, q.minValue);
    assertEquals(9, q.maxValue);
    q.parseRange(">10");
    assertEquals(11, q.minValue);
    // Spaces around the bounds and the colon are ignored.
    q.parseRange(" 3 : 7 ");
    assertEquals(3, q.minValue);
    assertEquals(7, q.maxValue);
    // "!" before one value gives the range 5..5 with negated set.
    q.parseRange("!5");
    assertTrue(q.negated);
    assertEquals(5, q.minValue);
    assertEquals(5, q.maxValue);
    // An empty range lifts every restriction and also clears the text includes.
    q.parseRange("");
    assertTrue(q.isUnrestricted());
    assertNull(q.includes);
  }
}
