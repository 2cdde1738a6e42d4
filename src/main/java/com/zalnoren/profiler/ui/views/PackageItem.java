/*
 * Tree item for a sampled method record that forwards its label getters to the record and matches
 * other items or the bare record through the record's own equals.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.Token;
import com.zalnoren.profiler.cpu.sampling.MethodRecord;

final class PackageItem extends ViewItem implements Token, Labels {
    final MethodRecord pkg;
    PackageItem(MethodRecord pkg, PackageItem parent) {
        super(null);
        this.pkg = pkg;
    }

    public String getHeader() {
        return pkg.getHeader();
    }

    public String getFooter() {
        return pkg.getFooter();
    }


    public String getCaption() {
        return pkg.getCaption();
    }


    public String getSubtitle() {
        return pkg.getSubtitle();
    }

    public String getNote() {
        return pkg.getNote();
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof PackageItem) {
            PackageItem other = (PackageItem)obj;
            return pkg.equals(other.pkg);
        }
        // A bare MethodRecord is compared through pkg.equals, so equality here depends on
        // MethodRecord's equals rather than on identity.
        if (obj instanceof MethodRecord) {
            MethodRecord node = (MethodRecord)obj;
            return pkg.equals(node);
        }
        return false;
    }


}
