/*
 * Resolves and validates the class and method text of trigger rows against the Java model.
 * searchScope and findType turn a project, or the whole workspace when the project is null, into a
 * search scope or a resolved IType, drilling into '$'-separated nested types. validate checks a
 * class and method spec in a fixed order and returns null when everything passes. It returns an
 * ERROR status for malformed text and a WARNING status when a well-formed class or method cannot
 * be found. methodSignature gives the formatted string that method specs are compared against.
 */
package com.zalnoren.profiler.launcher.dialogs.triggers;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUIPlugin;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.MethodSignatures;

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
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchScope;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.TableItem;

public final class TypeUtils {
	/**
	 * A null project means workspace scope, a Java project means that project's scope, and a
	 * project without the Java nature or one whose nature cannot be read gives null, with the
	 * error logged.
	 */
	static IJavaSearchScope searchScope(final IProject project) {
		IJavaSearchScope scope = null;
		if (project != null) {
			try {
				IJavaProject javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
				if (javaProject != null) {
					scope = SearchEngine.createJavaSearchScope(new IJavaElement[] { javaProject });
				}
			} catch (CoreException e) {
				ProfilerUtils.error("TypeUtils.getSearchScope", null, e);
			}
		} else {
			scope = SearchEngine.createWorkspaceScope();
		}
		return scope;

	}

	/**
	 * Formats the method's key with Signatures, so validate can compare a method spec and a real
	 * method as equal strings.
	 */
	static String methodSignature(IType declaringType, IMethod m) throws JavaModelException {
		final String key = MethodSignatures.getMethodKey(m);
		return Signatures.formatSignature(key);
	}

	static IType findType(IProject project, String type) {
		IType javaType = null;
		// Only the part before the first '$' is looked up, because the lookups below resolve
		// top-level names. Any CoreException makes the result null.
		final String actualType = truncateAt(type, '$');
		if (project != null) {
			try {
				IJavaProject javaProject = (IJavaProject) project.getNature(JavaCore.NATURE_ID);
				if (javaProject == null) {
					return null;
				}
				javaType = javaProject.findType(actualType, (IProgressMonitor) null);
			} catch (CoreException e) {
				return null;
			}
		} else {
			try {
				javaType = findTypeInScope(actualType, SearchEngine.createWorkspaceScope());
			} catch (CoreException e) {
				return null;
			}
		}
		// For a.b.Outer$Mid$In, the lookup finds a.b.Outer, and the nested part is Outer$Mid$In
		// with its first '$' at index 5.
		if (javaType != null && !actualType.equals(type)) {
			/*
			 * The specified type was a multi-nested one - a non-top-level one.
			 * Tokenize it and drill-in.
			 */
			String nestedPart = type.substring(type.lastIndexOf('.') + 1);
			int i = nestedPart.indexOf('$');
			javaType = resolveNestedType(i, javaType, nestedPart);
		}
		return javaType;
	}

	private static String truncateAt(final String origin, final char ch) {
		final int i = origin.indexOf(ch);
		return i == -1 ? origin : origin.substring(0, i);
	}

	private static IType findTypeInScope(final String actualType, final IJavaSearchScope scope) throws CoreException {
		// Empty names and names ending in '.' are rejected before a search pattern is built, and
		// createPattern can still return null for other malformed text.
		if (actualType == null || actualType.length() == 0 || actualType.endsWith(".")) { //$NON-NLS-1$
			return null;
		}
		List elements = new ArrayList();
		SearchPattern rawPattern = SearchPattern.createPattern(actualType, IJavaSearchConstants.TYPE,
				IJavaSearchConstants.DECLARATIONS, SearchPattern.R_EXACT_MATCH);
		if (rawPattern == null) {
			return null;
		}
		SearchRequestor requestor = new MatchCollector(elements);
		SearchEngine engine = new SearchEngine();
		engine.search(rawPattern, new SearchParticipant[] { SearchEngine.getDefaultSearchParticipant() }, scope,
				requestor, null);
		// When several declarations match, the first one collected is used.
		if (!elements.isEmpty()) {
			return (IType) elements.get(0);
		}
		return null;

	}

	private static IType resolveNestedType(int position, IType javaType, String nestedPart) {
		IType children = javaType;
		// Each pass takes the name between one '$' and the next. For Outer$Mid$In, position 5
		// reads "Mid" from index 6 to 9; then i becomes 9 and searchIndex 10, reading "In" up to
		// the length of 12. After that, i is -1 and the loop ends.
		for (int i = position, searchIndex = position + 1; i != -1 && children != null; i = nestedPart.indexOf('$',
				i + 1), searchIndex = i + 1) {
			int nextIndex = nestedPart.indexOf('$', searchIndex);
			if (nextIndex == -1) {
				nextIndex = nestedPart.length();
			}
			final String nestedName = nestedPart.substring(searchIndex, nextIndex);
			children = children.getType(nestedName);
		}
		// fall back to the outer type if the nested one does not exist
		children = children != null && children.exists() ? children : javaType;
		return children;
	}

	/**
	 * The class text is trimmed but the method text is not; messages include details, and package
	 * wildcards are not accepted.
	 */
	static IStatus validateRow(final TableItem item, final int classColumn, final int methodColumn, IProject project) {
		final String type = item.getText(classColumn).trim();
		final String method = item.getText(methodColumn);
		return validate(type, method, project, true, false);
	}

	public static IStatus validate(String type, final String methodSpec, IProject project, final boolean useDetails,
			final boolean allowWildcard) {
		if (type.length() == 0) {
			return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
					NLSMessages.triggersTabInvalidClassEmptyMsg);
		}
		boolean packageWildcard = false;
		// With allowWildcard, "com.acme.*" is checked as the package name com.acme.
		if (allowWildcard && type.endsWith(".*")) {
			packageWildcard = true;
			// erase the .* from the type
			type = type.substring(0, type.length() - 2);
		}
		// '$' is treated as '.' so nested names pass the syntax check under source level 1.3. Only
		// ERROR severity rejects the name, so warnings pass.
		final IStatus typeStatus = JavaConventions.validateJavaTypeName(type.replace('$', '.'), "1.3", "1.3"); //$NON-NLS-1$ //$NON-NLS-2$
		if (typeStatus.getSeverity() == IStatus.ERROR) {
			return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
					useDetails ? NLS.bind(NLSMessages.triggersTabInvalidClassMsg, type) : NLSMessages.triggersTabInvalidClassMsg1);
		}
		// a wildcard on package indicates that only a wildcard can be used on
		// the method
		if (packageWildcard) {
			// A package wildcard allows only an empty method or "*", and it returns before any
			// type lookup.
			if (methodSpec.length() > 0 && !methodSpec.equals("*")) {
				return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
						useDetails ? NLS.bind(NLSMessages.triggersTabInvalidMethodMsg, methodSpec)
								: NLSMessages.triggersTabNotWildcardMethod);
			}
			return null; // ok
		}
		IType javaType = findType(project, type);
		// An unresolved class is only a WARNING, and it returns before the method text is
		// examined.
		if (javaType == null) {
			return new Status(IStatus.WARNING, ProfilerUIPlugin.getSymbolicName2(),
					useDetails ? NLS.bind(NLSMessages.triggersTabNotFoundClassMsg, type) : NLSMessages.triggersTabNotFoundClassMsg1);
		}
		if (methodSpec.length() > 0 && !methodSpec.equals("*")) {
			String[] parts = Signatures.splitMethodSignature(methodSpec);
			if (parts == null) {
				return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
						useDetails ? NLS.bind(NLSMessages.triggersTabInvalidMethodMsg, methodSpec)
								: NLSMessages.triggersTabInvalidMethodMsg1);
			}
			String methodName = parts[0];
			// Constructors named <init> skip the method-name check.
			if (!"<init>".equals(methodName)) {
				IStatus methodStatus = JavaConventions.validateMethodName(methodName, "1.3", "1.3");
				if (methodStatus.getSeverity() == IStatus.ERROR) {
					return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
							useDetails ? NLS.bind(NLSMessages.triggersTabInvalidMethodMsg, methodName) : NLSMessages.triggersTabInvalidMethodMsg1);
				}
			}
			for (int i = 1; i < parts.length; i++) {
				String part = parts[i];
				// strip dimensions
				while (part.charAt(0) == '[') {
					part = part.substring(1);
				}
				if (part.charAt(0) == 'L') {
					part = part.substring(1);
				}
				int length = part.length();
				if (part.charAt(length - 1) == ';') {
					part = part.substring(0, length - 1);
				}
				if (!Signatures.isPrimitiveTypeName(part)) {
					final IStatus partStatus = JavaConventions.validateJavaTypeName(part, "1.3", "1.3"); //$NON-NLS-1$ //$NON-NLS-2$
					if (partStatus.getSeverity() == IStatus.ERROR) {
						return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
								useDetails ? NLS.bind(NLSMessages.triggersTabInvalidClassMsg, part)
										: NLSMessages.triggersTabInvalidClassMsg1);
					}
				}
			}
			// The spec is normalized to the same formatted form that methodSignature produces, so
			// the two can be compared as strings.
			final String signature = Signatures.formatSignature(Signatures.toInternalSignature(methodSpec));
			// try to find a matching method
			try {
				// Only methods returned by getMethods on the resolved type are compared, and the
				// first equal signature ends the search.
				IMethod[] methods = javaType.getMethods();
				boolean found = false;
				for (int i = 0; i < methods.length; i++) {
					IMethod currentMethod = methods[i];
					if (methodSignature(javaType, currentMethod).equals(signature)) {
						found = true;
						break;
					}
				}
				// A method that is well formed but not found is a WARNING that names both the
				// signature and the type.
				if (!found) {
					return new Status(IStatus.WARNING, ProfilerUIPlugin.getSymbolicName2(),
							useDetails ? NLS.bind(NLSMessages.triggersTabNotFoundMethodMsg, signature, type)
									: NLSMessages.triggersTabNotFoundMethodMsg1);
				}
			} catch (JavaModelException e) {
				return new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(),
						useDetails ? NLS.bind(NLSMessages.triggersTabInvalidClassMsg, type)
								: NLSMessages.triggersTabInvalidClassMsg1);
			}
		}
		// A null status means valid, so callers must check for null before reading a severity.
		return null; // ok
	}
}
