/*
 * Tree node pairing a frame info with its owning thread info and parent, forwarding its metadata
 * getters for title, owner, count, url, host and file to the frame.
 */
package com.zalnoren.profiler.ui.views;

import com.zalnoren.profiler.model.Metadata;
import com.zalnoren.profiler.classinfo.FrameInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;

final class ServiceItem extends ViewNode implements Metadata {
    final FrameInfo service;

    ServiceItem(ThreadInfo owner, ServiceItem parent, FrameInfo service, int index) {
        super(owner, parent, index);
        this.service = service;
    }

    public String getTitle() {
        return service.getTitle();
    }

    /**
     * Returns the frame's owner string, not the ThreadInfo held in the owner field.
     */
    public String getOwner() {
        return service.getOwner();
    }

    public int getCount() {
        return service.getCount();
    }

    public String getUrl() {
        return service.getUrl();
    }

    public String getHost() {
        return service.getHost();
    }


    public String getFile() {
        return service.getFile();
    }


    /**
     * Equal only when both the owner and the frame are the same instances; parent and index are
     * ignored.
     */
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj instanceof ServiceItem) {
            ServiceItem other = (ServiceItem)obj;
            return owner == other.owner && service == other.service;
        }
        return false;
    }
}
