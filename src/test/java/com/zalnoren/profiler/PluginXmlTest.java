/*
 * Checks plugin.xml and the message bundle against the built classes. The first test reads every
 * extension element, looks its point up in TYPES and loads each class named there, requiring it to
 * have the point's type and not be abstract. A point missing from TYPES fails the test, so each
 * new extension point needs a row in the table. The second test reads every public field of
 * NLSMessages and fails on one without text.
 */
package com.zalnoren.profiler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The registrations in plugin.xml name classes that are in the build and have the type their
 * extension point creates, and every NLSMessages field gets its text from messages.properties.
 */
public class PluginXmlTest {

	/** Extension point, then the element/attribute that names a class, and the type it must have. */
	private static final String[][] TYPES = {
		{"org.eclipse.ui.startup", "startup/class", "org.eclipse.ui.IStartup"},
		{"org.eclipse.ui.perspectives", "perspective/class", "org.eclipse.ui.IPerspectiveFactory"},
		{"org.eclipse.ui.views", "view/class", "org.eclipse.ui.IViewPart"},
		{"org.eclipse.ui.actionSets", "action/class", "org.eclipse.ui.IWorkbenchWindowActionDelegate"},
		{"org.eclipse.debug.core.launchDelegates", "launchDelegate/delegate", "org.eclipse.debug.core.model.ILaunchConfigurationDelegate"},
		{"org.eclipse.debug.ui.launchConfigurationTabGroups", "launchConfigurationTabGroup/class", "org.eclipse.debug.ui.ILaunchConfigurationTabGroup"},
		{"org.eclipse.debug.ui.launchConfigurationTabs", "tab/class", "org.eclipse.debug.ui.ILaunchConfigurationTab"},
		{"org.eclipse.ui.preferencePages", "page/class", "org.eclipse.ui.IWorkbenchPreferencePage"},
		{"org.eclipse.ui.importWizards", "wizard/class", "org.eclipse.ui.IImportWizard"},
		{"org.eclipse.ui.exportWizards", "wizard/class", "org.eclipse.ui.IExportWizard"},
		{"org.eclipse.ui.console.consolePageParticipants", "consolePageParticipant/class", "org.eclipse.ui.console.IConsolePageParticipant"},
		{"org.eclipse.ui.editors", "editor/class", "org.eclipse.ui.IEditorPart"},
		{"org.eclipse.ui.commands", null, null},
	};

	@Test
	public void everyRegisteredClassIsBuiltWithItsExtensionPointType() throws Exception {
		// Keyed by extension point; if TYPES held a point twice, only the later row would count.
		final Map<String, String[]> types = new HashMap<>();
		for (final String[] t : TYPES) {
			types.put(t[0], t);
		}
		// plugin.xml is looked up in the basedir property's directory when it is set, else in the
		// working directory.
		final NodeList extensions = DocumentBuilderFactory.newInstance().newDocumentBuilder()
			.parse(new File(System.getProperty("basedir", "."), "plugin.xml")).getElementsByTagName("extension");
		// Without this, a file with no extensions would let the loop pass without checking
		// anything.
		assertTrue(extensions.getLength() > 0);
		for (int i = 0; i < extensions.getLength(); i++) {
			final Element extension = (Element) extensions.item(i);
			final String[] t = types.get(extension.getAttribute("point"));
			assertNotNull("extension point not known to this test: " + extension.getAttribute("point"), t);
			// A row without element and attribute, as for commands, only makes the point known;
			// its classes are not checked.
			if (t[1] == null) {
				continue;
			}
			// For example "launchDelegate/delegate" gives the element launchDelegate and its
			// attribute delegate.
			final String[] elementAndAttribute = t[1].split("/");
			// Elements at any depth below the extension match, not only direct children.
			final NodeList elements = extension.getElementsByTagName(elementAndAttribute[0]);
			for (int j = 0; j < elements.getLength(); j++) {
				// A missing attribute gives an empty string, which Class.forName cannot load, so
				// the test fails on it.
				final String className = ((Element) elements.item(j)).getAttribute(elementAndAttribute[1]);
				if (className.indexOf('/') >= 0) {
					continue; // "bundle/class": a class of the host's own bundle, not of this build
				}
				// Loaded through the test's class loader without running static initializers; only
				// the type and modifiers are inspected.
				final Class<?> c = Class.forName(className, false, getClass().getClassLoader());
				assertTrue(className + " is not a " + t[2], Class.forName(t[2]).isAssignableFrom(c));
				// Interfaces also count as abstract, so a registered interface fails here.
				assertFalse(className + " is abstract", Modifier.isAbstract(c.getModifiers()));
			}
		}
	}

	@Test
	public void everyMessageHasItsText() throws Exception {
		int count = 0;
		// getFields yields only public fields; each is read statically and cast to String.
		for (final Field f : NLSMessages.class.getFields()) {
			final String text = (String) f.get(null);
			assertNotNull(f.getName(), text);
			// Eclipse NLS gives a field without a key in the properties file a text starting with
			// "NLS missing message", so the null check alone would not catch it.
			assertFalse(f.getName() + ": " + text, text.startsWith("NLS missing message"));
			count++;
		}
		// Fails when NLSMessages has no public field, so the loop cannot pass without checking
		// anything.
		assertTrue(count > 0);
	}
}
