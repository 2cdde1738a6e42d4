/*
 * Pairs a class with an array flag and prints it through Signatures.asArrayType, so the same class
 * can be shown as element or array type.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.data.Signatures;

public final class ClassRef {
	public final ClassInfo classInfo;
	public final boolean isArray;

	public ClassRef(ClassInfo classInfo, boolean isArray) {
		this.classInfo = classInfo;
		this.isArray = isArray;
	}

	public String toString() {
		return Signatures.asArrayType(classInfo.toString(), isArray);
	}
}
