/*
 * Carries a text, returned by toString as the label, together with an image that can be shown
 * beside it.
 */
package com.zalnoren.profiler.ui.treetable;

import org.eclipse.swt.graphics.Image;

/**
 * Label with image.
 */
public final class ImageLabel {

    private final String text;
    private final Image image;

    public ImageLabel(String text, Image image) {
        this.text = text;
        this.image = image;
    }

    public String toString() {
        return text;
    }

    public Image getImage() {
        return image;
    }
}
