package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.model.ClassNameCodec;

public final class PrimitiveArrayClass extends ClassInfo {
	/**
	 * Only signatures 4 to 11 are accepted. The signature also serves as the entry id.
	 */
	public PrimitiveArrayClass(byte signature) {
		super(signature);
		if (signature < 4 || signature > 11) {
			throw new IllegalArgumentException("Invalid primitive class type");
		}
		className = ClassNameCodec.typeName(signature) + "[]";
		simpleName = className;
		displayName = ClassNameCodec.formatName(className, true);
		displaySimpleName = ClassNameCodec.formatName(simpleName, true);
		size = ClassNameCodec.sizeOfType(signature);
	}

	/**
	 * Always reports primitive, so these classes are grouped under the primitive package.
	 */
	public boolean isActive() {
		return true;
	}
}
