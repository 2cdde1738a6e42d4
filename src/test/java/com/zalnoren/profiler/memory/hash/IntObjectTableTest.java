package com.zalnoren.profiler.memory.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Enumeration;

import org.junit.Test;

public class IntObjectTableTest {

	@Test
	public void keepsCollidingKeysThroughRemoveAndGrowth() {
		// as the sessions keep their method statistics by method id; 3, 14, 25 and 36 all
		// start at slot 3 of 11 slots
		IntObjectTable table = new IntObjectTable("methods", 11);
		// 3, 14 and 25 are equal mod 11, so they share one chain.
		table.put(3, "a");
		table.put(14, "b");
		table.put(25, "c");
		// Putting an existing key replaces its value, so the size stays 3.
		table.put(14, "b2");
		assertEquals(3, table.size());
		assertEquals("b2", table.get(14));

		// a removed key leaves the chain to the keys behind it intact
		assertEquals("b2", table.remove(14));
		assertNull(table.get(14));
		assertEquals("c", table.get(25));
		assertNull(table.remove(14));

		// the fifth entry passes the threshold of 4 (11 * 0.4): the table grows and rehashes
		for (int key = 36; key <= 69; key += 11) {
			// Keys 36, 47, 58 and 69 also land on slot 3 and join 3 and 25: 6 entries.
			table.put(key, "k" + key);
		}
		assertEquals(6, table.size());
		assertEquals("a", table.get(3));
		assertEquals("c", table.get(25));
		assertEquals("k69", table.get(69));
		int count = 0;
		// The enumeration must reach every entry after the rehash.
		for (Enumeration e = table.elements(); e.hasMoreElements(); e.nextElement()) {
			count++;
		}
		assertEquals(6, count);
	}
}
