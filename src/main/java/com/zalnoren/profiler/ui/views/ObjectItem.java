/*
 * Wraps a call-tree method node with three counters, forwards its label getters to the node, and
 * treats the item and the node itself as equal by identity.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Descriptor;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.Tagged;
import com.zalnoren.profiler.calltree.MethodNode;

final class ObjectItem implements Tagged, Descriptor, Labels {
    final MethodNode node;
    int countFirst;
    int countSecond;
    int countThird;
    ObjectItem(MethodNode node) {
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

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ObjectItem) {
            ObjectItem other = (ObjectItem)obj;
            return node == other.node;
        }
        // A bare MethodNode matches when it is the very instance held here, so a search by node
        // finds this item.
        if (obj instanceof MethodNode) {
            return node == obj;
        }
        return false;
    }
}
