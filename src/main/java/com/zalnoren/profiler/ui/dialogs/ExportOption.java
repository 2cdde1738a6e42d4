package com.zalnoren.profiler.ui.dialogs;

/**
 * An export dialog option with a mode and an enabled state
 * 
 */
final class ExportOption {
    private final int mode;
    private final boolean enabled;
    
    /**
     * Creates an export option
     * @param mode the mode
     * @param enabled whether the option is enabled
     */
    ExportOption(int mode, boolean enabled) {
        this.mode = mode;
        this.enabled = enabled;
    }

    /**
     * Gets the mode
     */
    static int getMode(ExportOption option) {
        return option.mode;
    }
    
    /**
     * Gets whether the mode is enabled
     */
    static boolean getEnabled(ExportOption option) {
        return option.enabled;
    }
}
