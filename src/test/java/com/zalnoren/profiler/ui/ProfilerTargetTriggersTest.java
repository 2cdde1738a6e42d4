/*
 * Checks that the ProfilerTarget constructor turns a launch configuration's trigger rows into
 * MethodEvent triggers. It leaves out a row marked disabled and a row whose event is not a number,
 * and keeps a row that has no enabled entry at all. The configuration is a dynamic proxy that
 * answers getAttribute from a map. The resulting list is read by reflection from the private field
 * triggers.
 */
package com.zalnoren.profiler.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.profiler.records.MethodEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.junit.Test;

/**
 * The trigger rows the triggers tab stores, as the launch reads them: LaunchSupport.finishLaunch
 * builds the ProfilerTarget once the licence check has passed, and its constructor turns the rows into
 * the triggers that onStart sends to the agent.
 */
public class ProfilerTargetTriggersTest {

	/**
	 * Passing null for enabled leaves that key out of the row, and the constructor then treats the
	 * row as enabled: row 0 below is kept.
	 */
	private static Map row(String enabled, String className, String method, String event, String action) {
		Map row = new HashMap();
		if (enabled != null) {
			row.put("com.zalnoren.profiler.launcher.TRIGGER_ENABLED", enabled);
		}
		row.put("com.zalnoren.profiler.launcher.TRIGGER_CLASS", className);
		row.put("com.zalnoren.profiler.launcher.TRIGGER_METHOD", method);
		row.put("com.zalnoren.profiler.launcher.TRIGGER_EVENT", event);
		row.put("com.zalnoren.profiler.launcher.TRIGGER_ACTION", action);
		return row;
	}

	@Test
	public void rowsWithARefusedValueAreLeftOut() throws Exception {
		final Map attributes = new HashMap();
		attributes.put("com.zalnoren.profiler.launcher.TRIGGERS_COUNT", Integer.valueOf(4));
		// "*" is any method; 2 = exit; 64 = dump heap
		attributes.put("com.zalnoren.profiler.launcher.TRIGGER_0", row(null, "app.Main", "*", "2", "64"));
		attributes.put("com.zalnoren.profiler.launcher.TRIGGER_1", row("false", "app.Off", "run()V", "1", "8"));
		// an event that is not a code is refused
		attributes.put("com.zalnoren.profiler.launcher.TRIGGER_2", row("true", "app.Bad", "run()V", "exit", "8"));
		attributes.put("com.zalnoren.profiler.launcher.TRIGGER_3", row("true", "app.Work", "go(I)V", "1", "12"));
		// Only the two-argument getAttribute(name, default) is answered; a missing key yields the
		// caller's default, as a real configuration does.
		ILaunchConfiguration configuration = (ILaunchConfiguration) Proxy.newProxyInstance(
				ILaunchConfiguration.class.getClassLoader(), new Class[] { ILaunchConfiguration.class },
				(p, m, args) -> {
					if (m.getName().equals("getAttribute") && args.length == 2) {
						return attributes.containsKey(args[0]) ? attributes.get(args[0]) : args[1];
					}
					// Any other call fails at once, so a test pass means the constructor asked for
					// nothing but these attributes.
					throw new UnsupportedOperationException(m.getName());
				});

		ProfilerTarget target = new ProfilerTarget(configuration, "127.0.0.1", 5115, null, null, 0, null);

		Field f = ProfilerTarget.class.getDeclaredField("triggers");
		f.setAccessible(true);
		List triggers = (List) f.get(target);
		// Rows 1 (enabled "false") and 2 (event "exit") are dropped, and the two kept triggers
		// stay in row order: 0, then 3.
		assertEquals(2, triggers.size());
		MethodEvent any = (MethodEvent) triggers.get(0);
		assertEquals("app.Main", any.className);
		// The "*" method becomes a null methodName, and the action code is stored in depth: 64 for
		// row 0, 12 for row 3.
		assertNull(any.methodName);
		assertEquals(2, any.kind);
		assertEquals(64, any.depth);
		MethodEvent work = (MethodEvent) triggers.get(1);
		assertEquals("app.Work", work.className);
		assertEquals("go(I)V", work.methodName);
		assertEquals(1, work.kind);
		assertEquals(12, work.depth);
	}
}
