package com.zalnoren.profiler.model;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeParameter;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;

/**
 * Builds JVM-style method keys and signatures from JDT source or binary methods.
 */
public final class MethodSignatures {

    /**
     * Constructors use "<init>"; for example, a source method foo(int) returning void gives
     * "foo(I)V".
     */
    public static String getMethodKey(IMethod method) throws JavaModelException {
        StringBuffer key = new StringBuffer();
        if (method.isConstructor()) {
            key.append("<init>");
        } else {
            key.append(method.getElementName());
        }
        key.append(MethodSignatures.getMethodSignature(method));
        return key.toString();
    }

    public static String getMethodSignature(IMethod method) throws JavaModelException {
        // Binary methods already have a resolved signature, so it is returned as is.
        if (method.isBinary()) {
            return method.getSignature();
        }

        StringBuffer signature = new StringBuffer();
        signature.append('(');

        IType declaringClass = method.getDeclaringType();
        String[] parms = method.getParameterTypes();

        // if this method is a constructor of an object-level member class, we
        // need
        // to append the enclosing type as first parameter type
        if (method.isConstructor() && MethodSignatures.isInnerClass(declaringClass)) {
            // An inner-class constructor takes the outer instance as a hidden first parameter, so
            // "Lp/Outer;" is put before the declared parameters.
            String outerTypeSignature = MethodSignatures
                    .getTypeSignature(MethodSignatures
                    .getEnclosingType(declaringClass));
            // If no enclosing type is found, the declared parameters are used unchanged.
            if (outerTypeSignature != null) {
                String[] extendedParms = new String[parms.length + 1];
                extendedParms[0] = outerTypeSignature;
                System.arraycopy(parms, 0, extendedParms, 1, parms.length);
                parms = extendedParms;
            }
        }
        for (int i = 0; i < parms.length; i++) {
            // append parameter types with qualified names
            MethodSignatures.appendParameter(signature, method, declaringClass,
                    parms[i]);
        }
        signature.append(')');

        // append return type with qualified names
        MethodSignatures.appendParameter(signature, method, declaringClass,
                method.getReturnType());
        return signature.toString();
    }

    /**
     * Only non-static member types count, so top-level, local and static nested types return
     * false.
     */
    private static boolean isInnerClass(IType type) throws JavaModelException {
        if (type.isMember()) {
            return !Flags.isStatic(type.getFlags());
        }
        return false;
    }

    private static IType getEnclosingType(IJavaElement element) {
        IJavaElement parent = element;
        // For a type, the search starts at its parent so the type itself is not returned.
        if (element.getElementType() == IJavaElement.TYPE) {
            parent = element.getParent();
        }
        if (parent != null) {
            return (IType) parent.getAncestor(IJavaElement.TYPE);
        }
        return null;
    }

    // replace ',' for inner classes with $
    private static String getTypeSignature(IType type) {
        if (type == null) {
            return null;
        }
        // The ',' separator keeps nesting apart from package dots, so p.Outer,Inner becomes
        // "Lp/Outer$Inner;".
        String fqn = type.getFullyQualifiedName(',');
        fqn = fqn.replace('.', '/');
        fqn = fqn.replace(',', '$');
        return new StringBuffer(String.valueOf('L')).append(fqn)
                .append(';').toString();
    }

    private static void appendParameter(StringBuffer sb, IMethod method,
            IType declaringType, String paramType) throws JavaModelException {
        String resolvedName = MethodSignatures.resolveParameter(paramType,
                declaringType);
        // An empty or null resolution falls back to the type variable's erasure.
        if (resolvedName == null || resolvedName.length() <= 0) {
            // type variable could not be resolved -> take erasure as result
            MethodSignatures.appendResolvedType(sb, method, paramType);
            return;
        }
        MethodSignatures.appendString(sb, resolvedName);
    }

    private static void appendString(StringBuffer sb, String str) {
        sb.append(str);
    }

    private static void appendResolvedType(StringBuffer sb, IMethod method,
            String paramType) throws JavaModelException {
        IType declaringType = method.getDeclaringType();
        // Shorter than 3 characters means something like "I" or "[I", which has no type variable
        // to resolve.
        if (paramType.length() < 3) { // either primitive type, or array of
            // primitive type
            MethodSignatures.appendString(sb, paramType);
            return;
        }

        // determine number of dimensions of array type
        int arrayCount = Signature.getArrayCount(paramType);

        // extract type variable name
        String varName = paramType.substring(arrayCount + 1, paramType
                .length() - 1);
        // start at Method, since it's defined by the method
        ITypeParameter typeParm = method.getTypeParameter(varName);
        if (typeParm == null || !typeParm.exists()) {
            // if not defined by method, it's defined by class in which method
            // is defined
            typeParm = declaringType.getTypeParameter(varName);
        }
        // If neither the method nor the declaring type defines the variable, the handle may not
        // exist, and getBounds can then throw JavaModelException.
        String[] bounds = typeParm.getBounds();
        // An unbounded variable erases to Object, keeping the array dimensions, so T[] becomes
        // "[Ljava/lang/Object;".
        if (bounds.length == 0) {
            MethodSignatures.appendString(sb, Signature.createArraySignature(
                    "Ljava/lang/Object;", arrayCount));//$NON-NLS-1$
        } else {
            // use resolved version of upperbound
            String upperbound = bounds[0];
            // Only the first bound is used, matching Java erasure; it is wrapped as "Q...;" so it
            // resolves like a source type name.
            MethodSignatures.appendString(
                    sb,
                    Signature.createArraySignature(MethodSignatures.resolveParameter(
                            new StringBuffer(String.valueOf('Q')).append(upperbound)
                            .append(';').toString(), declaringType),
                            arrayCount));
        }
    }

    /**
     * Adds qualifier information for parameterized types and type variables.
     *
     * @param parm the parameter type signature to handle
     * @return fully qualified signature if type is parameterized or type
     * variable; else original signature
     */
    private static String resolveParameter(String parm, IType owner)
            throws JavaModelException {
        StringBuffer sb = new StringBuffer();

        // determine number of dimensions of array type
        int arrayCount = Signature.getArrayCount(parm);

        // only variable resolving is neccessary
        // (regardless if Q or L at this point)
        if (MethodSignatures.isNotClassOrVariable(parm.charAt(arrayCount))) {
            sb.append(parm);
        } else if (!MethodSignatures.isTypeVariable(parm, arrayCount)) {
            // no qualification needed
            sb.append(parm);
        } else {
            // is a type variable
            String resolvedName = MethodSignatures.resolveTypeName(parm,
                    owner);
            // If resolution fails, nothing is appended and the result is the empty string, which
            // callers treat as unresolved.
            if (resolvedName != null) {
                // add array brackets now
                while (arrayCount > 0) {
                    sb.append('[');
                    arrayCount--;
                }
                // For example, "[QList;" resolved to java/util/List becomes "[Ljava/util/List;".
                sb.append('L');
                sb.append(resolvedName);
                sb.append(';');
            }
        }
        return sb.toString();
    }

    private static boolean isNotClassOrVariable(char charAt) {
        return charAt != 'L' && charAt != 'Q';
    }

    /**
     * Resolves parameter type to fully qualified type name.
     *
     * @param parameterType parameter type signature
     * @return resolved parameter type signature
     */
    private static String resolveTypeName(String parameterType, IType owner)
            throws JavaModelException {
        int arrayCount = Signature.getArrayCount(parameterType);
        if (MethodSignatures.isTypeVariable(parameterType, arrayCount)) {
            // extract type variable name
            String var = ""; // $NON-NLS-1$
            // Generic arguments are stripped, so "QMap<QK;QV;>;" resolves the name "Map".
            if (parameterType.indexOf('<', arrayCount + 1) > 0) {
                // remove generic type information
                var = parameterType.substring(arrayCount + 1,
                        parameterType.indexOf('<', arrayCount + 1));
            } else {
                int delim = parameterType.indexOf(';', arrayCount + 1);
                // A Q signature with no ';' terminator is malformed and throws.
                if (delim == -1) {
                    throw new IllegalArgumentException();
                }
                var = parameterType.substring(arrayCount + 1, parameterType
                        .indexOf(';', arrayCount + 1));
            }
            // The first candidate is taken when the name is ambiguous.
            String[][] resolvedName = owner.resolveType(var);
            if (resolvedName != null && resolvedName.length > 0) {
                String[] rName = resolvedName[0];
                return MethodSignatures.qualifyName(rName[0], rName[1]);
            }
            return null; // cannot be resolved
        }
        // Non-variable signatures lose their array prefix here.
        return parameterType.substring(arrayCount);
    }

    /**
     * In JDT source signatures a leading 'Q' marks an unresolved name, not only a type variable.
     */
    private static boolean isTypeVariable(String parm, int arcount) {
        // a leading Q indicates a type variable
        return parm.charAt(arcount) == 'Q';
    }

    /**
     * For example, ("java.util", "Map.Entry") gives "java/util/Map$Entry"; an empty package gives
     * just the type name.
     */
    private static String qualifyName(String packagename, String typename) {
        StringBuffer sb = new StringBuffer();
        if (packagename != null && packagename.length() > 0) {
            packagename = packagename.replace('.', '/');
            sb.append(packagename);
        }

        if (typename != null && typename.length() > 0) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            // resolveType sends inner classes or inner interfaces with an
            // "." package separator in type name.  Need to replace these with
            // "$"
            typename = typename.replace('.', '$');
            sb.append(typename);
        }
        return sb.toString();
    }

}
