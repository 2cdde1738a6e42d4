/*
 * Tree node that pairs a method reference with its owning thread info and parent, forwarding each
 * label getter to the method reference.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.classinfo.MethodRef;
import com.zalnoren.profiler.classinfo.ThreadInfo;

final class ClassNode extends ViewNode implements Labels {
    final MethodRef node;
    ClassNode(ThreadInfo owner, ClassNode parent, MethodRef node, int index) {
        super(owner, parent, index);
        this.node = node;
    }


    public String getHeader() {
        return node.getHeader();
    }


    public String getFooter() {
        return node.getFooter();
    }


    public String getCaption() {
        return node.getCaption();
    }


    public String getSubtitle() {
        return node.getSubtitle();
    }


    public String getNote() {
        return node.getNote();
    }

    /**
     * Two nodes are equal only when both owner and method reference are the same instances; a
     * different parent or index does not matter, and a bare MethodRef never matches.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ClassNode) {
            ClassNode other = (ClassNode)obj;
            return owner == other.owner && node == other.node;
        }
        return false;
    }
}
