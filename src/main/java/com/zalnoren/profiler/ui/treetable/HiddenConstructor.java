package com.zalnoren.profiler.ui.treetable;

/**
 * Class with a private constructor only.
 */
final class HiddenConstructor {

    /**
     * With only a private constructor, no instance can be made outside this class.
     */
    private HiddenConstructor() {
    }
}
