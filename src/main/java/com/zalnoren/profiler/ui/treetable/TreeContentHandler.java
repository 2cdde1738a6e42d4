package com.zalnoren.profiler.ui.treetable;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;

/**
 * Tree content handler.
 */
public interface TreeContentHandler {

    /**
     * Checks whether the given data contains elements.
     *
     * @param data an array of elements or <code>null</code>.
     * @return boolean result.
     */
    boolean hasElements(Object[] data);

    /**
     * Provides the current tree roots.
     *
     * @param data an array of elements or <code>null</code>.
     * @return an array of tree roots.
     */
    Object[] getElements(Object[] data);

    /**
     * Provides the icons to be displayed in the tree's columns.
     *
     * @param element the element for which the image is provided.
     * @param parentItem the element's item.
     * @return image to be displayed.
     */
    Image getColumnImage(Object element, TreeItem parentItem);

    /**
     * Gets the value of a column as a text.
     *
     * @param element either tree node or tree data;
     * @param parentElement null or tree node;
     * @param columnIndex index of the column for which the text is requested;
     * @return the text representation of associated tree node.
     */
    String getColumnText(Object element, Object parentElement, int columnIndex);

    /**
     * Tells whether the given column of this element is in a selected state. Arguments follow
     * getColumnValue: the element is a tree node or tree data, and the parent is null or a tree
     * node.
     */
    boolean isColumnSelected(Object element, Object parentElement, int columnIndex);

    /**
     * Gets the value of a column as a number.
     *
     * @param element either tree node or tree data;
     * @param parentElement null or tree node;
     * @param columnIndex index of the column whose value is requested;
     * @return long representation of given value.
     */
    long getColumnValue(Object element, Object parentElement, int columnIndex);

    /**
     * Used to identify whether the specified child is associated with
     * the given parent element at specified level.
     *
     * @param child child tree's element/node/etc whose visibility is checked;
     * @param parentElement potential parent of the given child;
     * @param data tree box associated with the parent tree entry,
     * @param level parent level;
     * @return boolean result.
     */
    boolean isChildVisible(Object child, Object parentElement, Object data, int level);

    /**
     * Fills the context menu with its options.
     *
     * @param manager context menu's manager.
     */
    void fillContextMenu(IMenuManager manager);

    /**
     * Refreshes the item of the given data at the given level.
     */
    void refreshItem(Object data, int level);

    /**
     * Returns the tool tip text associated with the column value.
     *
     * @param data either tree node or tree data;
     * @param column column model associated with the table's column;
     * @param index index of the column whose tool tip text is requested;
     * @return tool tip text.
     */
    String getToolTip(Object data, Object column, int index);

    /**
     * Sorts the items according to given column & sort mode.
     *
     * @param index column index according to which the items
     *        should be sorted;
     * @param ascending the items order;
     * @return boolean result.
     */
    boolean setSorted(int index, boolean ascending);

    /**
     * Provides view's part.
     *
     * @return view's part.
     */
    IViewPart getViewPart();
}
