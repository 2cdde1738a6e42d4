/*
 * Extends CCombo with a small Label to the right of its text field. The label shows a clear image
 * while the field holds text and a blank image when it is empty. One handleEvent serves both
 * widgets: Modify and mouse hover over the label swap the image, a mouse release on the label
 * calls deselectAll, and Resize narrows the text field to make room for the label. The label
 * copies the text field's background and follows the combo's foreground, enabled state and
 * tooltip.
 */
package com.zalnoren.profiler.ui.treetable;

import com.zalnoren.profiler.UIImage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public final class ClearableCombo extends CCombo implements Listener {
  /**
   * Child Label inside the combo; updateIcon sets its image.
   */
  private final Label icon;
  /**
   * True while the mouse is over the label, not keyboard focus; it picks the enabled or disabled
   * form of the clear image.
   */
  private boolean hasFocus;

  public ClearableCombo(Composite composite, int i) {
    super(composite, i);
    icon = new Label(this, SWT.NONE);
    GridData griddata = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
    icon.setLayoutData(griddata);
    icon.setImage(UIImage.getImage("icons/empty.gif")); //$NON-NLS-1$
    Text text = findTextControl();
    if (text != null) {
      icon.setBackground(text.getBackground());
    }
    icon.addListener(SWT.MouseEnter, this);
    icon.addListener(SWT.MouseExit, this);
    icon.addListener(SWT.MouseUp, this);
    addListener(SWT.Resize, this);
    addListener(SWT.Modify, this);
  }
  
  /**
   * Adds the label's preferred width only when no width hint is given; with a fixed hint the
   * superclass size is returned unchanged.
   */
  public Point computeSize(int i, int j, boolean flag) {
    Point size = super.computeSize(i, j, flag);
    if (i == SWT.DEFAULT) {
      Point iconSize = icon.computeSize(SWT.DEFAULT, SWT.DEFAULT, flag);
      size.x += iconSize.x;
    }
    return size;
  }
  
  /**
   * The default implementation of CCombo's isFocusControl()
   * does not take into account the clear button. So we
   * override the method, and add the icon to the list of 
   * test items. 
   */
  public boolean isFocusControl() {
    checkWidget();
    if (icon.isFocusControl()) {
      return true;
    }
    return super.isFocusControl();
  }
  
  public void redraw() {
    super.redraw();
    icon.redraw();
  }
  
  public void setBackground(Color color) {
    super.setBackground(color);
    updateIconBackground();
  }
  
  /**
   * Internal; updates icon's background when our's changes
   */
  public void updateIconBackground() {
  	// icon is null until the constructor body assigns it, so calls that arrive during superclass
  	// construction skip the label.
  	if (icon != null) {
	  Text text = findTextControl();
	  if (text != null) {
	    icon.setBackground(text.getBackground());
	  }
  	}
  }
  
  public void setForeground(Color color) {
    super.setForeground(color);
    if (icon != null) {
      icon.setForeground(color);
    }
  }

  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    if (icon != null) {
      icon.setEnabled(enabled);
    }
  }

  public void setToolTipText(String string) {
    super.setToolTipText(string);
    icon.setToolTipText(string);
  }

  protected void checkSubclass() {
    // allows sub-classing CCombo
  }

  public void handleEvent(Event event) {
    switch(event.type) {
    case SWT.MouseUp: 
      deselectAll();
      break;
    case SWT.MouseEnter: 
      hasFocus = true;
      updateIcon();
      break;
    case SWT.MouseExit: 
      hasFocus = false;
      updateIcon();
      break;
    case SWT.Resize: 
      // Cuts the text field's width by the label's width and places the label in the freed space
      // at full text height; for example, a 200-pixel text with a 16-pixel label becomes 184 wide,
      // with the label at x 184.
      Text text = findTextControl();
      if (text != null) {
        Point size = text.getSize();
        Point afterComputeSize = icon.computeSize(SWT.DEFAULT, size.y, false);
        text.setSize(size.x - afterComputeSize.x, size.y);
        icon.setBounds(size.x - afterComputeSize.x, 0, afterComputeSize.x,
            size.y);
      }
      break;
    case SWT.Modify: 
      updateIcon();
      break;
    }
  }

  private void updateIcon() {
    String icnName = null;
    // Empty text shows the blank image; otherwise the clear image appears in its hover or
    // non-hover form.
    if (getText().equals("")) { //$NON-NLS-1$
      icnName = "icons/empty.gif"; //$NON-NLS-1$
    } else {
      icnName = hasFocus ? "org.eclipse.ui.IMG_ETOOL_CLEAR" : "org.eclipse.ui.IMG_ETOOL_CLEAR_DISABLED"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    icon.setImage(UIImage.getImage(icnName));
  }

  private Text findTextControl() {
    // Returns the first Text in the tab list, or null; the background copying and resize layout
    // depend on it.
    Control kids[] = getTabList();
    for (int i = 0; i < kids.length; i++) {
      if (kids[i] instanceof Text) {
        return (Text) kids[i];
      }
    }

    return null;
  }
}
