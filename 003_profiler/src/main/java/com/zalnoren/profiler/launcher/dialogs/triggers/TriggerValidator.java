package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.data.MethodSignatures;
import com.zalnoren.profiler.data.Signatures;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.TableItem;

/**
 * Methods to validate trigger specifications.
 */
public final class TriggerValidator {

    /**
     * Returns a search scope for only the project and its prerequisite projects.
     * If project is null, the workspace scope is used.
     * 
     * @param project
     *            the project, or null to use the entire workspace
     */
    static IJavaSearchScope getSearchScope(IProject project) {
        // Stays null if reading the nature fails or the project has no Java nature; both cases
        // return a null scope rather than the workspace scope.
        IJavaProject javaProject = null;
        if (project != null) {
            try {
                javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID); //get JavaProject
            } catch (CoreException e) {
                ProfilerUtils.error("TypeUtils.getSearchScope", null, e);
            }
            if (javaProject != null) {
                return SearchEngine.createJavaSearchScope(new IJavaElement[]{javaProject});
            } else {
                return null;
            }
        } else {
            return SearchEngine.createWorkspaceScope();
        }
    }

    /**
     * Returns the method signature (in standard method signature format).
     * 
     * @param declaringType
     *            the type that declares the method
     * @param method
     *            the method
     */
    static String methodSignature(IType declaringType, IMethod method) {
        // declaringType is not used; the signature comes from the method alone.
        return Signatures.formatSignature(MethodSignatures.fromMethod(method));
    }

    /**
     * Returns the type with the given type name.
     */
    static IType findType(IProject project, String typeName) {
        IType type = null;

        // Strip off any nested type names to get the top-level type.
        String origTypeName = typeName;
        // Only the top-level part before the first '$' is looked up; for "a.b.Outer$Inner" the
        // lookup uses "a.b.Outer" and the nested part is resolved afterwards from origTypeName.
        typeName = cutAtChar(typeName, '$');

        if (project != null) {
            try {
                IJavaProject javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID); //get JavaProject
                // A project without the Java nature yields no type rather than falling back to the
                // workspace search.
                if (javaProject == null) {
                    return null;
                }
                type = javaProject.findType(typeName, (IProgressMonitor) null);
            } catch (CoreException e) {
                return null;
            }
        } else {
            try {
                type = findFirstType(typeName, SearchEngine.createWorkspaceScope());
            } catch (CoreException e) {
                return null;
            }
        }
        // Only the simple-name segment after the last '.' is walked for '$' parts, so
        // "a.b.Outer$In1$In2" resolves Outer, then In1, then In2.
        if (type != null && !typeName.equals(origTypeName)) {
            // A nested type.
            String nestedTypeName = origTypeName.substring(origTypeName.lastIndexOf('.') + 1);
            type = resolveNestedType(nestedTypeName.indexOf('$'), type, nestedTypeName);
        }
        return type;
    }

    private static String cutAtChar(final String s, final char c) {
        String pref;
        final int pos = s.indexOf(c);
        if (pos != -1) {
            pref = s.substring(0, pos);
        } else {
            pref = s;
        }
        return pref;
    }

    /*
     * Returns the first type which matches name or null if no such an type found under the given scope.
     * 
     * @param name Full qualified type name.
     * 
     * @param scope Scope to look in.
     */
    private static IType findFirstType(final String name, final IJavaSearchScope scope) throws CoreException {
        // Empty names and names ending in '.' would give a pattern that matches nothing useful, so
        // they are rejected before searching.
        if (name == null || name.length() == 0 || name.endsWith(".")) {
            return null;
        }

        final List<IType> elements = new ArrayList<IType>();

        // A null pattern means the name could not be turned into a search pattern; treat it as not
        // found.
        final SearchPattern pattern = SearchPattern.createPattern(name, 0, 0, 0);
        if (pattern == null) {
            return null;
        }
        final SearchRequestor requestor = new TypeCollector(elements);

        final SearchEngine searchEngine = new SearchEngine();
        final SearchParticipant[] participants = new SearchParticipant[]{SearchEngine.getDefaultSearchParticipant()};
        searchEngine.search(pattern, participants, scope, requestor, null);

        // Only the first match is used; when several types share the name, the result depends on
        // the search order.
        if (!elements.isEmpty()) {
            return (IType)elements.get(0);
        }
        return null;
    }

    /**
     * Resolves the nested type specified by nestedTypeName in the specified type. Example:
     * 
     * Given an top-level type named a.b.Type and a nested type "Nested" from within that type, retuns the IType corresponding to that
     * nested type. If the nested type cannot be resolved, the top level type is returned.
     * 
     * @param firstDollarSign
     *            the index of the first dollar sign in nestedTypeName, or -1 if no dollar sign exists
     * @param topLevelType
     *            the top level type in which the nested type shall be resolved
     * @param nestedTypeName
     *            the name of the nested type to be resolved
     */
    private static IType resolveNestedType(int firstDollarSign, IType topLevelType, String nestedTypeName) {
        IType nestedType = topLevelType;
        int dollarSign = firstDollarSign;

        // Each pass takes the segment between this '$' and the next (or the end); for "Outer$A$B"
        // with firstDollarSign 5 it asks for "A", then "B".
        while (dollarSign != -1 && nestedType != null) {
            int nextDollarSign = nestedTypeName.indexOf('$', dollarSign + 1);
            int end = (nextDollarSign == -1 ? nestedTypeName.length() : nextDollarSign);
            nestedType = nestedType.getType(nestedTypeName.substring(dollarSign + 1, end));
            dollarSign = nestedTypeName.indexOf('$', dollarSign + 1);
        }
        // getType returns a handle even for types that do not exist, so existence is checked here
        // and any failure falls back to the top-level type.
        return (nestedType != null && nestedType.exists()) ? nestedType : topLevelType;
    }

    /**
     * Validates the class and trigger cells of a table row. Returns null if the row is valid, otherwise an error or warning
     * status with a detailed message.
     * 
     * @param triggerItem
     *            the table item
     * @param classIndex
     *            the index of the class column in triggerItem
     * @param triggerIndex
     *            the index of the trigger column in triggerItem
     * @param project
     *            the project to look the class up in, or null to use the entire workspace
     */
    static IStatus validateTableRow(TableItem triggerItem, int classIndex, int triggerIndex, IProject project) {
        // Only the class cell is trimmed; the trigger text is validated as entered, and wildcards
        // are never accepted for rows.
        String className = triggerItem.getText(classIndex).trim();
        String triggerOtherwise = triggerItem.getText(triggerIndex);
        return validateTrigger(className, triggerOtherwise, project, true, false);
    }

    /**
     * Validates a class name and a trigger method signature. Returns null if they are valid, otherwise an error status, or a
     * warning status if the class or method cannot be found.
     * 
     * @param className
     *            the className of the trigger
     * @param trigger
     *            the method signature of the trigger; if empty or "*", any method of the class matches
     * @param project
     *            the project to look the class up in, or null to use the entire workspace
     * @param detailedErrorMsg
     *            Determines the set of error messages used if any. If true, maximum amount of problem details used. Otherwise, short
     *            generic messages used.
     * @param wildcardAllowed
     *            If true, the className argument is allowed to be in a form of package.* as a class wildcard.
     */
    public static IStatus validateTrigger(String className, String trigger, IProject project, boolean detailedErrorMsg, boolean wildcardAllowed) {
        String methodName = trigger;

        // Checked before anything else, so an empty class never reaches type-name validation or
        // lookup.
        if (className.length() == 0) {
            return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), NLSMessages.triggersTabInvalidClassEmptyMsg);
        }

        boolean isClassWildcard = false;
        // For "a.b.*" the last two characters are removed, leaving "a.b" to be checked as a name.
        if (wildcardAllowed && className.endsWith(".*")) {
            isClassWildcard = true;
            className = className.substring(0, className.length() - 2);
        }

        // Nested-type separators are turned into dots so that "Outer$Inner" passes the Java
        // type-name check.
        if (JavaConventions.validateJavaTypeName(className.replace('$', '.'), JavaCore.VERSION_1_3, JavaCore.VERSION_1_3).getSeverity() == IStatus.ERROR) {
            return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
                              detailedErrorMsg ? NLS.bind(NLSMessages.triggersTabInvalidClassMsg, className)
                                               : NLSMessages.triggersTabInvalidClassMsg1);
        }

        // the class name is valid
        if (isClassWildcard) {
            // but if it's a wildcard, it should be a class wildcard
            if (methodName.length() > 0 && !methodName.equals("*")) {
                // and not a method with class wildcard
                return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
                                  detailedErrorMsg ? NLS.bind(NLSMessages.triggersTabInvalidMethodMsg, methodName)
                                                   : NLSMessages.triggersTabNotWildcardMethod);
            }
            // so if it's valid, we're done (it's just a class wildcard)
            return null;
        }

        // look the type up in the project, or in the whole workspace if project is null
        IType javaType = findType(project, className);
        // A class that cannot be found is only a warning, so the trigger can still be kept.
        if (javaType == null) {
            return new Status(IStatus.WARNING, ProfilerUIPlugin.getSymbolicName2(),
                              detailedErrorMsg ? NLS.bind(NLSMessages.triggersTabNotFoundClassMsg, className)
                                               : NLSMessages.triggersTabNotFoundClassMsg1);
        }
        // so it's valid and found
        if (methodName.length() > 0 && !methodName.equals("*")) {
            // if there's a method name too, it can be a wildcard, in which case nothing more to check
            // if not, it should be a method/constructor signature
            String[] internalSignature = Signatures.splitMethodSignature(methodName);
            if (internalSignature == null) // the string is not a valid method signature
            {
                return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
                                  detailedErrorMsg ? NLS.bind(NLSMessages.triggersTabInvalidMethodMsg, methodName)
                                                   : NLSMessages.triggersTabInvalidMethodMsg1);
            } // it is method signature of signature format [methodName(o;o;o)r]
            // Index 0 holds the method name; the remaining entries are parameter type signatures.
            String name = internalSignature[0];
            // check for valid method name
            if (!"<init>".equals(name)) // not a constructor
            {
                if (JavaConventions.validateMethodName(name, JavaCore.VERSION_1_3, JavaCore.VERSION_1_3)
                                   .getSeverity() == IStatus.ERROR)                         // but the name is not valid
                {
                    return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
                                      detailedErrorMsg ? NLS.bind(NLSMessages.triggersTabInvalidMethodMsg, name)
                                                       : NLSMessages.triggersTabInvalidMethodMsg1); // so invalid
                }
            }

            // check for valid parameter types
            for (int i = 1; i < internalSignature.length; i++) {
                String signature = internalSignature[i];
                // Each entry is assumed non-empty; strip all array dimensions so
                // "[[Ljava/lang/String;" becomes "Ljava/lang/String;".
                while (signature.charAt(0) == '['
                
            ) // cut array brackets
                {
                    signature = signature.substring(1);
                }
                if (signature.charAt(0) == 'L'
            ) // cut class indicator
                {
                    signature = signature.substring(1);
                }
                int sigLength = signature.length();
                if (signature.charAt(sigLength - 1) == ';'
            ) // cut class terminator
                {
                    signature = signature.substring(0, sigLength - 1);
                }
                // Primitive names such as "int" are accepted without checking them as type names.
                if (Signatures.isPrimitiveTypeName(signature)) {
                    continue;
                }

                if (JavaConventions.validateJavaTypeName(signature, JavaCore.VERSION_1_3, JavaCore.VERSION_1_3)
                                   .getSeverity() == IStatus.ERROR) {
                    return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
                                      detailedErrorMsg ? NLS.bind(NLSMessages.triggersTabInvalidClassMsg, signature)
                                                       : NLSMessages.triggersTabInvalidClassMsg1);
                }
            }

            // normalize the signature for comparison with the methods of the type
            String formatedSignature = Signatures.formatSignature(Signatures.toInternalSignature(methodName));
            // check if class have one method/constructor with such signature
            boolean found = false;
            try {
                // Only methods declared directly in the type are compared; inherited methods give
                // a "not found" warning.
                final IMethod[] methods = javaType.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methodSignature(javaType, methods[i]).equals(formatedSignature)) {
                        found = true;
                        break;
                    }
                }
            } catch (JavaModelException e) {
                // A failure to read the type's methods is reported as an invalid class, not as a
                // missing method.
                return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
                                  detailedErrorMsg ? NLS.bind(NLSMessages.triggersTabInvalidClassMsg, className)
                                                   : NLSMessages.triggersTabInvalidClassMsg1);
            }
            // A signature that does not match any method is a warning, not an error.
            if (!found) {
                return new Status(IStatus.WARNING, ProfilerUIPlugin.getSymbolicName2(),
                                  detailedErrorMsg ? NLS.bind(NLSMessages.triggersTabNotFoundMethodMsg,
                                                              formatedSignature, className)
                                                   : NLSMessages.triggersTabNotFoundMethodMsg1);

            }
        } // else any method matches
        return null;
    }
}
