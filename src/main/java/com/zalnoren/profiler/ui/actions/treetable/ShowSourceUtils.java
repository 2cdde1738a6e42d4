/*
 * Resolves a profiler item to a Java element through the source containers of the profiled launch
 * and opens it, falling back to a source-not-found editor. showSource reads class, file and
 * package strings from the item through the three getSource switches. findJavaElement then locates
 * a compilation unit or class file, and findType and findNestedType narrow it to the outer and
 * nested type. For types 1 to 3 it narrows further to a method or field. openElement and gotoLine
 * both work on the active workbench page, so gotoLine relies on openElement having made the opened
 * editor active first.
 */
package com.zalnoren.profiler.ui.actions.treetable;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.Converter;
import com.zalnoren.profiler.model.Metadata;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.MethodSignatures;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.ui.ProfilerEditorInput;
import com.zalnoren.profiler.ui.ProfilerTarget;
import com.zalnoren.profiler.ui.actions.HideEditorAction;
import com.zalnoren.profiler.ui.preferences.ProfilerPreferencePage;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.sourcelookup.AbstractSourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.jdt.core.IClassFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IInitializer;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IParent;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.javaeditor.ClassFileEditor;
import org.eclipse.jdt.internal.ui.javaeditor.EditorUtility;
import org.eclipse.jdt.internal.ui.javaeditor.IClassFileEditorInput;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.actions.OpenAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.texteditor.AbstractTextEditor;
import org.eclipse.ui.texteditor.IDocumentProvider;

public final class ShowSourceUtils
{
    /**
     * Opens the source of the given element. The type is 0 for a class, 1 for a method,
     * 2 for a field and 3 for a line.
     */
    public static void showSource(int type, Object parent, Object element)
    {
        // Each missing piece (target, launch, lookup director) logs a warning and returns without
        // opening anything or showing a dialog.
        ProfilerTarget pTarget = ProfilerTarget.getInstance();
        if (pTarget == null) {
            ProfilerUtils.warning("ShowSourceUtils.showSource", NLSMessages.treeTableNoTarget, null);
            return;
        }
        ILaunch launch = pTarget.getLaunch();
        if (launch == null) {
            ProfilerUtils.warning("ShowSourceUtils.showSource", NLSMessages.treeTableNoLaunch, null);
            return;
        }
        ISourceLocator sourceLocator = launch.getSourceLocator();
        // Only an AbstractSourceLookupDirector exposes the source containers that every later
        // lookup in this class searches.
        if (!(sourceLocator instanceof AbstractSourceLookupDirector)) {
            ProfilerUtils.warning("ShowSourceUtils.showSource", NLSMessages.treeTableNoSourceLocator, null);
            return;
        }

        ISourceContainer[] srcContainers = ((AbstractSourceLookupDirector) sourceLocator).getSourceContainers();
        // The parent must be a NamedItem for type 0, Labels for 1, Converter for 2 and Metadata
        // for 3, or these casts throw ClassCastException.
        String className = getSourceClassName(type, parent);
        String sourceFileName = getSourceFileName(type, parent);
        String packageName = getSourcePackageName(type, parent);

        // Use the package name and source file name from the collectible class if there is such.
        if (type == 2) {
            // For a field request, element is parsed by the Converter; if that yields a NamedItem,
            // its description, path and name replace the strings read from the Converter itself.
            Object pPropertyValue = ((Converter) parent).parseValue(element);
            if (pPropertyValue instanceof NamedItem) {
                NamedItem collectible = (NamedItem) pPropertyValue;
                className = collectible.getDescription();
                sourceFileName = collectible.getPath();
                packageName = collectible.getName();
            }
        }
        // A null or empty file name ends here with both a logged warning and an error dialog,
        // before any container is searched.
        if ((sourceFileName == null) || (sourceFileName.length() == 0)) {
            ProfilerUtils.warning("ShowSourceUtils.showSource", NLSMessages.treeTableNoSourceFile, null);
            // Show message dialog if there is no linked source file
            MessageDialog.openError(null, NLSMessages.messageTitle, NLSMessages.treeTableNoSourceFile);
            return;
        }

        IJavaElement javaElement = null;
        // The element found by class and file name is kept as the fallback when type narrowing
        // finds nothing that exists.
        javaElement = findJavaElement(srcContainers, className, sourceFileName);
        // Narrowing runs for every type except line requests, which take it only when the Metadata
        // count is -3; other line requests open the file element and then jump to the line.
        if ((type != 3) || (((Metadata) parent).getCount() == -3)) {
            // find the associated java type (the actual type if we can)
            IType foundType = findType(srcContainers, javaElement, className, sourceFileName, packageName);

            // find the correct type for nested types
            if (foundType != null && foundType.exists()) {
                // An index of -1 (no '$' in the name) returns foundType unchanged; for Outer$Inner
                // the index is 5 and the search descends into Inner.
                IType nestedType = findNestedType(packageName.indexOf('$'), foundType, packageName);
                javaElement = nestedType;
                if (type == 1) {
                    // find the associated method
                    IJavaElement method =
                        findMethodElement(
                            nestedType,
                            ((Labels) parent).getNote(),
                            ((Labels) parent).getSubtitle(),
                            packageName);
                    // A method or field replaces javaElement only when it is found and exists, so
                    // a failed member lookup still opens the enclosing type.
                    if (method != null && method.exists()) {
                        javaElement = method;
                    }
                }
                else if (type == 2) {
                    // find the associated field
                    IJavaElement field = findFieldElement(nestedType, ((Converter) parent).formatValue(element));
                    if (field != null && field.exists()) {
                        javaElement = field;
                    }
                }
                else if (type == 3) {
                    // find the associated method
                    Metadata frame = (Metadata) parent;
                    // Here the frame's file is used as the parameter descriptor and its host as
                    // the method name.
                    IJavaElement method =
                        findMethodElement(
                            nestedType,
                            frame.getFile(),
                            frame.getHost(),
                            packageName);
                    if (method != null && method.exists()) {
                        javaElement = method;
                    }
                }
            }
        }

        // A null or non-existent element takes the else branch and opens the source-not-found
        // editor instead.
        if (javaElement != null && javaElement.exists()) {
            // the element was found, open it in editor
            openElement(javaElement);
            if (type == 3) {
                Metadata frame = (Metadata) parent;
                // A count of -3 already selected a method above and skips the line jump.
                if (frame.getCount() != -3) {
                    gotoLine(frame);
                }
            }
        }
        else {
            // open the source-not-found editor
            IWorkbenchPage page = getActiveEditorPage();
            if (page != null) {
                try {
                    // The editor input carries the type, the item and the file name, and opens
                    // under the given editor id on the page chosen by getActiveEditorPage.
                    page.openEditor(
                        new ProfilerEditorInput(type, parent, sourceFileName),
                        "com.zalnoren.profiler.ui.sourceNotFoundEditor");
                    // When the open-source preference is set, HideEditorAction is notified with
                    // null arguments once the editor has opened.
                    if (ProfilerPreferencePage.getOpenSource()) {
                        HideEditorAction action = HideEditorAction.getInstance();
                        if (action != null) {
                            action.selectionChanged(null, null);
                        }
                    }
                }
                catch (PartInitException e) {
                    // A failure to open logs the exception and shows an error dialog rather than
                    // propagating.
                    ProfilerUtils.warning("ShowSourceUtils.showSource", "OpenEditor failed with: ", e);
                    MessageDialog.openError(null, NLSMessages.messageTitle, NLSMessages.treeTableSourceNotFound);
                }
            }
        }
    }

    /**
     * Each type maps to a different accessor of the item's class; any type outside 0 to 3 throws,
     * as in the two getters below.
     */
    private static String getSourceClassName(int type, Object parent)
    {
        switch (type) {
        case 0:
            return ((NamedItem) parent).getDescription();
        case 1:
            return ((Labels) parent).getFooter();
        case 2:
            return ((Converter) parent).getSuffix();
        case 3:
            return ((Metadata) parent).getUrl();
        default:
            throw new IllegalArgumentException("Unknown show source type: " + type);
        }
    }

    /**
     * Supplies the file name, which must be non-empty for showSource to search at all.
     */
    private static String getSourceFileName(int type, Object parent)
    {
        switch (type) {
        case 0:
            return ((NamedItem) parent).getPath();
        case 1:
            return ((Labels) parent).getCaption();
        case 2:
            return ((Converter) parent).getLabel();
        case 3:
            return ((Metadata) parent).getOwner();
        default:
            throw new IllegalArgumentException("Unknown show source type: " + type);
        }
    }

    /**
     * The result may carry '$' separators, which findType and findNestedType use to reach nested
     * classes.
     */
    private static String getSourcePackageName(int type, Object parent)
    {
        switch (type) {
        case 0:
            return ((NamedItem) parent).getName();
        case 1:
            return ((Labels) parent).getHeader();
        case 2:
            return ((Converter) parent).getPrefix();
        case 3:
            return ((Metadata) parent).getTitle();
        default:
            throw new IllegalArgumentException("Unknown show source type: " + type);
        }
    }

    /**
     * Tries each container in order and returns the first Java element found. It first asks for
     * className.fileName; for example com.acme and Foo.java give com.acme.Foo.java. If that fails
     * or throws, it asks for the path form com/acme/Foo.java. An IFile hit is converted with
     * JavaCore.create. Any other IStorage is opened in an editor, and the element is then taken
     * from the active editor's input. A CoreException on one container is logged and the next
     * container is tried.
     */
    private static IJavaElement findJavaElement(ISourceContainer[] srcContainers, String className, String fileName)
    {
        for (int i = 0; i < srcContainers.length; i++) {
            try {
                ISourceContainer container = srcContainers[i];
                // try java file
                Object[] elements = null;
                try {
                    // This inner catch lets a failing dotted lookup still fall through to the
                    // path-style lookup on the same container.
                    elements = container.findSourceElements(className + '.' + fileName);
                }
                catch (CoreException e) {
                    ProfilerUtils.warning("ShowSourceUtils.findJavaElement", "Failed with: ", e);
                }
                // check for non-java files or for non-jdt container
                if ((elements == null) || (elements.length == 0)) {
                    elements = container.findSourceElements(className.replace('.', '/') + '/' + fileName);
                    // if it is a file resource, try create and IJavaElement
                    if (elements.length != 0) {
                        Object element = elements[0];
                        if (element instanceof IFile) {
                            // JavaCore.create turns a workspace file into its compilation unit or
                            // class file handle, or returns null for a file it cannot map.
                            elements[0] = JavaCore.create((IFile) element);
                        }
                        // if not create java element, open in editor.
                        // find the java element for that opened element.
                        else if (element instanceof IStorage) {
                            // Opening the storage makes its editor active, which is what the
                            // active-editor query below reads.
                            ShowSourceUtils.openElement((IStorage) element);
                            IWorkbenchPage page = getActivePage();
                            if (page == null) {
                                // With no active page or editor the whole search returns null and
                                // skips the remaining containers.
                                return null;
                            }
                            IEditorPart editor = page.getActiveEditor();
                            if (editor == null) {
                                return null;
                            }
                            elements[0] = EditorUtility.getEditorInputJavaElement(editor, false);
                        }
                    }
                }
                // Results that are not an IJavaElement, such as null from JavaCore.create, fall
                // through to the next container.
                if ((elements != null) && (elements.length != 0) && (elements[0] instanceof IJavaElement)) {
                    return (IJavaElement) elements[0];
                }
            }
            catch (CoreException e) {
                ProfilerUtils.warning("ShowSourceUtils.findJavaElement", "Failed with: ", e);
            }
        }

        return null;
    }

    /**
     *  Finds the IType for the given element.
     *  @param containers
     *  @param element
     *  @param className
     *  @param fileName
     *  @param packageName
     *  @return -
     */
    private static IType findType(
        ISourceContainer[] containers,
        IJavaElement element,
        String className,
        String fileName,
        String packageName)
    {
        // For a compilation unit, the type is looked up by packageName directly, falling back to
        // the primary type. For other parents such as class files, the first child is taken. If
        // the file name before its first '.' differs from packageName before its first '$', the
        // containers are searched for className.<outer>.java and the first type of that unit is
        // returned. For example, file Outer$Inner.class and name Outer$Inner strip to Outer$Inner
        // and Outer, which differ, so Outer.java is searched.
        IType type = null;
        if (element instanceof ICompilationUnit) {
            final ICompilationUnit unit = (ICompilationUnit) element;
            // direct lookup, fail or succeed
            type = unit.getType(packageName);
            if (type == null || !type.exists()) {
                // fall back to the primary type
                type = unit.findPrimaryType();
            }
        }
        else if (element instanceof IParent) {
            IParent parent = (IParent) element;
            try {
                type = (IType) parent.getChildren()[0];
                String fileNameWithoutExtension = stripAfterChar(packageName, '$');

                String parentFileNameWithoutExtension = stripAfterChar(fileName, '.');
                if (!parentFileNameWithoutExtension.equals(fileNameWithoutExtension)) {

                    // search the containers for the source of the outer class
                    for (int i = 0; i < containers.length; i++) {
                        // The same name is built on every pass; only the container changes.
                        String searchName = className + '.' + fileNameWithoutExtension + ".java"; //NON-NLS-1$
                        Object[] srcElements = containers[i].findSourceElements(searchName);
                        if (srcElements.length != 0) {
                            IJavaElement outerClassElement = (IJavaElement) srcElements[0];
                            if (outerClassElement instanceof IParent) {
                                // use the first type of the outer class source
                                return (IType) ((IParent) outerClassElement).getChildren()[0];
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any exception, including an empty child array or a first child that is not an
                // IType, is logged, and the type set so far is returned.
                ProfilerUtils.warning("ShowSourceUtils.findIType", "Failed with: ", e);
            }
        }
        return type;
    }

    /**
     * Returns name up to the first c, or the whole name if c is absent; for example, Foo.java with
     * '.' gives Foo.
     */
    private static String stripAfterChar(String name, char c)
    {
        int index = name.indexOf(c);
        if (index != -1) {
            return name.substring(0, index);
        }
        return name;
    }

    /**
     *  Returns the nested IType named by the '$' separated parts of the given name,
     *  or the given type if no such nested type exists.
     *  @param classNameStartIndex first $ char index in nested className
     *  @param type type to search in
     *  @param packageName '$' separated nested class name
     *  @return -
     */
    private static IType findNestedType(final int classNameStartIndex, final IType type, final String packageName)
    {
        // Walks each '$' segment in turn: for A$B$C starting at index 1, it asks for B, then for C
        // inside B. If the final handle does not exist, the original outer type is returned, not
        // an intermediate one.
        int nextDollarIndex = classNameStartIndex;
        IType nestedType = type;
        while ((nextDollarIndex != -1) && (nestedType != null)) {
            int nextEndDollarIndex = packageName.indexOf('$', nextDollarIndex + 1);
            if (nextEndDollarIndex == -1) {
                nextEndDollarIndex = packageName.length();
            }
            String innerTypeName = packageName.substring(nextDollarIndex + 1, nextEndDollarIndex);
            nestedType = nestedType.getType(innerTypeName);
            nextDollarIndex = packageName.indexOf('$', nextDollarIndex + 1);
        }
        if (nestedType != null && nestedType.exists()) {
            return nestedType;
        }

        return type;
    }

    /**
     * @param type
     * @param descriptor
     * @param name
     * @param className
     * @return -
     */
    private static IJavaElement findMethodElement(IType type, String descriptor, String name, String className)
    {
        // A <clinit> name maps to the type's first initializer; with none, it falls through to the
        // ordinary name search.
        if (type == null) {
            return null;
        }
        IJavaElement element = null;
        try {
            if ("<clinit>".equals(name)) { //NON-NLS-1$
                // for static initializers
                IInitializer[] initializers = type.getInitializers();
                if (initializers.length != 0) {
                    element = initializers[0];
                    return element;
                }
            }
            String simpleClassName = name;
            // Constructors are matched by the simple class name after the last '$' of className;
            // for example, Outer$Inner gives Inner. A trailing '$' or no '$' leaves className
            // whole.
            if ("<init>".equals(name)) { //NON-NLS-1$
                simpleClassName = className;
                // find the last nesting class
                int lastNestingDollar = simpleClassName.lastIndexOf('$');
                if ((lastNestingDollar != -1) && (lastNestingDollar != (simpleClassName.length() - 1))) {
                    simpleClassName = simpleClassName.substring(lastNestingDollar + 1);
                }
            }
            // calculate the "relaxed" parameter list
            String normalizedParams = ShowSourceUtils.normalizeParameterList(descriptor);
            List variants = new ArrayList();
            IMethod[] methods = type.getMethods();
            for (int i = 0; i < methods.length; i++) {
                IMethod method = methods[i];
                // An exact formatted-signature match returns at once. Signatures equal only to the
                // descriptor with package prefixes stripped are collected.
                if (method.getElementName().equals(simpleClassName)) {
                    // try the standard signature
                    String sigParams = Signatures.formatSignature(getMethodSignature(method));
                    if (sigParams.equals(descriptor)) {
                        element = method;
                        return element;
                    }
                    else if (sigParams.equals(normalizedParams)) {
                        variants.add(method);
                    }
                }
            }
            // A relaxed match is accepted only when it is unique, so two overloads that differ
            // only in package yield null.
            if (variants.size() == 1) {
                element = (IJavaElement) variants.get(0);
            }
        }
        catch (JavaModelException e) {
            ProfilerUtils.warning("ShowSourceUtils.getMethodElement", "Failed with: ", e);
        }
        return element;
    }

    private static String normalizeParameterList(String parameterList)
    {
        // Splits on commas, trims each part, keeps the text after the last '.', and rejoins with
        // ", "; for example, java.lang.String,int becomes String, int. An empty list gives an
        // empty string.
        StringBuffer buffer = new StringBuffer();
        StringTokenizer tokenizer = new StringTokenizer(parameterList, ",");
        while (tokenizer.hasMoreTokens()) {
            String type = tokenizer.nextToken().trim();
            // strip the package part
            int dotIndex = type.lastIndexOf('.');
            if (dotIndex != -1) {
                type = type.substring(dotIndex + 1);
            }
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(type);
        }
        return buffer.toString();
    }

    private static String getMethodSignature(IMethod method)
    {
        // Falls back from MethodSignatures to the JDT signature and then to the bare element name,
        // logging each failure, so no JavaModelException escapes.
        String methodSignature;
        try {
            methodSignature = MethodSignatures.getMethodSignature(method);
        }
        catch (JavaModelException e) {
            ProfilerUtils.warning("ShowSourceUtils.getJdtMethodSignature", "Failed with: ", e);
            try {
                methodSignature = method.getSignature();
            }
            catch (JavaModelException e1) {
                ProfilerUtils.warning("ShowSourceUtils.getSignature", "Failed with: ", e1);
                methodSignature = method.getElementName();
            }
        }
        return methodSignature;
    }

    private static IJavaElement findFieldElement(IType type, String fieldName)
    {
        if (type == null) {
            return null;
        }
        // Returns the first field whose name equals fieldName exactly; no match or a model failure
        // yields null.
        try {
            IField[] fields = type.getFields();
            for (int i = 0; i < fields.length; i++) {
                IField field = fields[i];
                if (field.getElementName().equals(fieldName)) {
                    return field;
                }
            }
        }
        catch (JavaModelException e) {
            ProfilerUtils.warning("ShowSourceUtils.getFieldElement", "Failed with: ", e);
        }
        return null;
    }

    /**
     * Opens the specified element using editor.
     * @param element element to open
     */
    private static void openElement(Object element)
    {
        // OpenAction needs the site of an active part; without one the element is silently not
        // opened.
        IWorkbenchPage page = ShowSourceUtils.getActiveEditorPage();
        if ((page == null) || (page.getActivePart() == null)) {
            return;
        }
        StructuredSelection selection = new StructuredSelection(element);
        OpenAction action = new OpenAction(page.getActivePart().getSite());
        action.run(selection);
    }

    /**
     * Returns the active editor page.
     * @return the active editor page
     */
    private static IWorkbenchPage getActiveEditorPage()
    {
        IWorkbenchPage activePage = getActivePage();
        if (activePage == null) {
            return null;
        }

        // Only when the editor area is hidden and the open-source preference is off does it switch
        // the window to the Java perspective and return that page. If the switch fails, the
        // original page is returned.
        if (!activePage.isEditorAreaVisible() && !ProfilerPreferencePage.getOpenSource()) {
            IWorkbench workbench = PlatformUI.getWorkbench();
            IWorkbenchWindow activeWindow = workbench.getActiveWorkbenchWindow();
            if (activeWindow != null) {
                // switch to Java Perspective.
                try {
                    activePage = workbench.showPerspective(JavaUI.ID_PERSPECTIVE, activeWindow);
                }
                catch (WorkbenchException e) {
                    ProfilerUtils.warning("ShowSourceUtils.getActiveEditorPage", "Failed with: ", e);
                }
            }
        }

        return activePage;
    }

    /**
     * Scrolls the editor to the line number specified in the frame.
     * @param frame stack frame info
     */
    private static void gotoLine(Metadata frame)
    {
        IWorkbenchPage page = ShowSourceUtils.getActivePage();
        if (page == null) {
            return;
        }
        IEditorPart editor = page.getActiveEditor();
        if (editor instanceof AbstractTextEditor) {
            AbstractTextEditor textEditor = (AbstractTextEditor) editor;
            IDocumentProvider provider = textEditor.getDocumentProvider();
            IDocument document = provider.getDocument(editor.getEditorInput());
            int lineNumber = frame.getCount() - 1;
            if (lineNumber < 0) {
                return;
            }
            try {
                boolean hasValidSourceRange = true;
                // For a class-file editor, the jump is skipped when the class file has no source
                // range or its range cannot be read.
                if (textEditor instanceof ClassFileEditor) {
                    IClassFile classFile = ((IClassFileEditorInput) textEditor.getEditorInput()).getClassFile();
                    try {
                        if (classFile.getSourceRange() == null) {
                            hasValidSourceRange = false;
                        }
                    }
                    catch (JavaModelException e) {
                        hasValidSourceRange = false;
                    }
                }
                if (hasValidSourceRange) {
                    textEditor.selectAndReveal(document.getLineOffset(lineNumber), 0);
                    // Activating the editor moves focus to it after the caret is placed at the
                    // start of the line.
                    page.activate(textEditor);
                }
            }
            catch (BadLocationException e) {
                // A line past the end of the document only logs a warning; the editor stays open
                // where it was.
                ProfilerUtils.warning("ShowSourceUtils.gotoLine", NLSMessages.treeTableLineNumberOutOfRange, null);
            }
        }
    }

    /**
     * Returns the active workbench page.
     * @return the active workbench page
     */
    private static IWorkbenchPage getActivePage()
    {
        // Returns null when there is no active workbench window, and the callers then do nothing.
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        if (window == null) {
            return null;
        }
        return window.getActivePage();
    }
}
