/*
 * Models a tree node that carries a display label, a data object, an expandable flag and a level.
 * Unlike the other fields, the level can be changed after construction, and equality depends only
 * on the data object.
 */
package com.zalnoren.profiler.ui.treetable;

/**
 * Node of the tree.
 * Represents node's data id, its expandability state,
 * height (level in the tree) and label.
 */
public final class TreeNode {

    private final String label;

    private final Object data;
    private final boolean expandable;
    /**
     * Not final, because setLevel can move the node to another depth.
     */
    private int level;

    public TreeNode(String label, Object data, boolean expandable, int level) {
        this.label = label;
        this.data = data;
        this.expandable = expandable;
        this.level = level;
    }

    public boolean isExpandable() {
        return expandable;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String toString() {
        return label;
    }

    /**
     * Two nodes with equal data are equal even if their labels, levels or expandable flags differ.
     * Two nodes with null data are also equal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other instanceof TreeNode) {
            TreeNode node = (TreeNode) other;

            return (data == null && node.data == null) ||
                  (data != null && data.equals(node.data));
        }

        return false;
    }
}
