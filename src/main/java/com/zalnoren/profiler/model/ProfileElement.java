package com.zalnoren.profiler.model;

/**
 * Profile element type with no members.
 */
public interface ProfileElement {
}
