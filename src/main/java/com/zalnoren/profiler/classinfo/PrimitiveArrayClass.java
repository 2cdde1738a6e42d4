/*
 * A class entry for an array of a primitive type, built from a type code between 4 and 11 that
 * also serves as its id; name, display forms and size come from Signatures, and isActive always
 * reports it as primitive.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.data.Signatures;

public final class PrimitiveArrayClass extends ClassInfo {
	public PrimitiveArrayClass(byte signature) {
		super(signature);
		if (signature < 4 || signature > 11) {
			throw new IllegalArgumentException("Invalid primitive class type");
		}
		className = Signatures.getTypeNameByObjectType(signature) + "[]";
		simpleName = className;
		displayName = Signatures.asArrayType(className, true);
		displaySimpleName = Signatures.asArrayType(simpleName, true);
		size = Signatures.getSizeByObjectType(signature);
	}

	public boolean isActive() {
		return true;
	}
}
