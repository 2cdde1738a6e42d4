package com.zalnoren.profiler.ui.table;

/**
 * Type of the marker object held by a tree item whose children have not been loaded yet.
 * Only its identity is used.
 */
final class EmptyMarker {
}
