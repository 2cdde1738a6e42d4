/*
 * Holds the shared SWT colors used by profiler widgets and releases them when the plug-in stops.
 * All colors are created in the static initializer on the workbench display, so the workbench must
 * be running when the class is first touched. ProfilerUIPlugin.stop calls disposeColors, which
 * uses reflection to dispose every public Color field. A new color therefore needs only a new
 * public static Color field.
 */
package com.zalnoren.profiler;

import java.lang.reflect.Field;

import org.eclipse.swt.graphics.Color;

/**
 * Contains colors used for UI widgets.
 *
 */
public final class b {
	// Used to instantiate Class objects lazily.
	static Class uiColorClass, swtColorClass;

	/**
	 * Each field creates its own Color from red, green and blue components, here 0xF7, 0xF7, 0xFB.
	 * Fields with equal values, such as colorRed, colorRed2, colorRed3 and colorRed4, are still
	 * separate objects and are each disposed on their own.
	 */
	public static final Color  colorBackground = new Color(ProfilerUIPlugin.getDisplay2(), 0xF7, 0xF7, 0xFB);
	public static final Color  colorLightBlue = new Color(ProfilerUIPlugin.getDisplay2(), 0xD0, 0xE0, 0xE8);
	public static final Color  colorSlate = new Color(ProfilerUIPlugin.getDisplay2(), 0x70, 0x80, 0xA0);

	public static final Color  colorBlack = new Color(ProfilerUIPlugin.getDisplay2(), 0x00, 0x00, 0x00);
	public static final Color  colorRed = new Color(ProfilerUIPlugin.getDisplay2(), 0xFF, 0x00, 0x00);
	public static final Color  colorGreen = new Color(ProfilerUIPlugin.getDisplay2(), 0x00, 0xD0, 0x00);
	public static final Color  colorBlue = new Color(ProfilerUIPlugin.getDisplay2(), 0x00, 0x00, 0xFF);
	public static final Color  colorPeach = new Color(ProfilerUIPlugin.getDisplay2(), 0xFF, 0xD6, 0xCC);
	public static final Color  colorLightYellow = new Color(ProfilerUIPlugin.getDisplay2(), 0xFB, 0xFF, 0xCC);
	public static final Color  colorLavender = new Color(ProfilerUIPlugin.getDisplay2(), 0xC8, 0xB9, 0xF0);

	public static final Color  colorGreen2 = new Color(ProfilerUIPlugin.getDisplay2(), 0x00, 0xD0, 0x00);
	public static final Color  colorAmber = new Color(ProfilerUIPlugin.getDisplay2(), 0xFF, 0xC4, 0x00);
	public static final Color  colorRed2 = new Color(ProfilerUIPlugin.getDisplay2(), 0xFF, 0x00, 0x00);
	public static final Color  colorBlue2 = new Color(ProfilerUIPlugin.getDisplay2(), 0x00, 0x00, 0xFF);

	public static final Color  colorGray = new Color(ProfilerUIPlugin.getDisplay2(), 0xC0, 0xC0, 0xC0);
	public static final Color  colorPaleBlue = new Color(ProfilerUIPlugin.getDisplay2(), 0xE7, 0xEF, 0xF3);
	public static final Color  colorRed3 = new Color(ProfilerUIPlugin.getDisplay2(), 0xFF, 0x00, 0x00);
	public static final Color  colorRed4 = new Color(ProfilerUIPlugin.getDisplay2(), 0xFF, 0x00, 0x00);

	// Utility class
	private b() {
	}
	
	
    /**
     * Disposes all colors created in this class.
     */
    static void disposeColors() {
        // If this call is the class's first use, class initialization runs before it and creates
        // every color that is then disposed. The Class lookups are cached the same way as in
        // UIImage.
        Class lcUIColor = uiColorClass;
        if (lcUIColor == null) {
            try {
                lcUIColor = Class.forName("com.zalnoren.profiler.b");
            } catch (ClassNotFoundException e) {
                throw new java.lang.NoClassDefFoundError(e.getMessage());
            }
            uiColorClass = lcUIColor;
        }
        final Field[] fields = lcUIColor.getFields();
        for (int i = 0; i < fields.length; i++) {
            final Class fieldType = fields[i].getType();
            Class swtColorCls = swtColorClass;
            if (swtColorCls == null) {
                try {
                    swtColorCls = Class.forName("org.eclipse.swt.graphics.Color");
                } catch (ClassNotFoundException e) {
                    throw new java.lang.NoClassDefFoundError(e.getMessage());
                }
                swtColorClass = swtColorCls;
            }
            // Only fields whose declared type is exactly Color are disposed. A failure on one
            // field is logged, and the loop goes on to the next.
            if (fieldType == swtColorCls) {
                try {
                    ((Color)fields[i].get(null)).dispose();
                } catch (final Throwable th) {
                    ProfilerUtils.debug("UIColor.dispose", //NOI18N
                                  "Could not dispose color for: " + fields[i].getName(), //NOI18N
                                  th);
                }
            }
        }
    }
}
