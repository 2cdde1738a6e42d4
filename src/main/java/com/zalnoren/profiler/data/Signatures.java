package com.zalnoren.profiler.data;

import com.zalnoren.profiler.NLSMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that convert between JNI type descriptors, readable Java type names, heap size
 * estimates and thread status codes used by the profiler.
 */
final public class Signatures {

    private static final String[] primitiveTypeNames = {
        "boolean", "byte", "char", "double",
        "float", "int", "long", "short", "void"
    };
    
	/**
	 * Object type codes 2 and 4 to 11 map to byte sizes. Any other code throws, so callers must
	 * filter codes first.
	 */
	public static int getSizeByObjectType(int objType) {
		switch (objType) {
		case 2:
			return 4;
		case 4:
			return 1;
		case 5:
			return 2;
		case 6:
			return 4;
		case 7:
			return 8;
		case 8:
			return 1;
		case 9:
			return 2;
		case 10:
			return 4;
		case 11:
			return 8;
		default:
			throw new IllegalArgumentException("Unsupported object type = "
					+ objType);
		}
	}

	public static int getSizeByDescriptor(char descriptor) {
		switch (descriptor) {
		case 'B':
			return 1;
		case 'C':
			return 2;
		case 'D':
			return 8;
		case 'F':
			return 4;
		case 'I':
			return 4;
		case 'J':
			return 8;
		case 'S':
			return 2;
		case 'Z':
			return 1;
		default:
			throw new IllegalArgumentException("Invalid primitive type: "
					+ descriptor);
		}
	}
	
	public static boolean isPrimitiveTypeName(String typeName) {
    	for (int i = 0; i < primitiveTypeNames.length; i++) {
    		if (primitiveTypeNames[i].equals(typeName))
    			return true;
    	}
    	return false;
    }

	/**
	 * This uses the same codes as getSizeByObjectType, except code 2, which has a size but no type
	 * name and throws here.
	 */
	public static String getTypeNameByObjectType(int objType) {
		switch (objType) {
		case 4:
			return "boolean";
		case 5:
			return "char";
		case 6:
			return "float";
		case 7:
			return "double";
		case 8:
			return "byte";
		case 9:
			return "short";
		case 10:
			return "int";
		case 11:
			return "long";
		default:
			throw new IllegalArgumentException("Unsupported object type = "
					+ objType);
		}
	}

	/**
	 * The size is a 12 byte header plus elementSize * length, rounded up to a multiple of 8, e.g.
	 * 4 * 3 + 12 = 24 stays 24 and 4 * 4 + 12 = 28 becomes 32. A large product can overflow int.
	 */
	public static int getArrayObjectSize(int elementSize, int length) {
		return alignToEightBytes(12 + elementSize * length);
	}

	/**
	 * This reverses getArrayObjectSize only up to alignment padding, so padded bytes count as
	 * extra elements, e.g. size 32 with elementSize 4 gives 5, not 4. An elementSize of 0 throws
	 * ArithmeticException.
	 */
	public static int getArrayLength(int elementSize, int size) {
		return (size - 12) / elementSize;
	}

	/**
	 * A negative size gives a negative remainder here, so the result is not a multiple of 8.
	 */
	private static int alignToEightBytes(int objectSize) {
		int mod = objectSize % 8;
		return mod != 0 ? objectSize + 8 - mod : objectSize;
	}

	public static String asArrayType(String typeName, boolean isArray) {
		if (isArray && !typeName.endsWith("[]"))
			return typeName + "[]";
		else
			return typeName;
	}

	public static String formatArrayObjectId(String typeName, int length,
			int objId) {
		StringBuffer sb = new StringBuffer();
		// An existing "[]" suffix gets the length inside the first bracket pair, e.g. "int[][]"
		// with length 5 becomes "int[5][]@id". A typeName without "[" would have the length put
		// first, and an empty typeName throws.
		if (typeName.charAt(typeName.length() - 1) == ']') {
			int lsIdx = typeName.indexOf('[');
			sb.append(typeName.substring(0, lsIdx + 1)).append(length).append(
					typeName.substring(lsIdx + 1));
		} else
			sb.append(typeName).append('[').append(length).append(']');
		sb.append('@').append(objId);
		return sb.toString();
	}

	public static String formatObjectId(String typeName, int objId) {
		StringBuffer sb = new StringBuffer();
		sb.append(typeName).append('@').append(objId);
		return sb.toString();
	}

	/**
	 * Parses the type descriptor at the start of the given signature and
	 * returns its type name. Array types use the "<b>[]</b>" convention.
	 */
	public static String parseFirstType(String signature) {
		// The index sits in a one element array because parseDescriptorType moves it past each
		// type it reads.
		int idx[] = new int[1];
		idx[0] = 0;
		return parseDescriptorType(signature, idx);
	}

	/**
	 * Parse a method signature and return the method name.
	 */
	public static String getMethodName(String signature) {
		int lsIdx = signature.indexOf('(');
		if (lsIdx == -1)
			throw new IllegalArgumentException(
					"Invalid method signature:  '" + signature + "'");
		return signature.substring(0, lsIdx);
	}

	/**
	 * Parse a method signature and return the parameter type names. Array types
	 * use the "<b>[]</b>" convention.
	 */
	public static String getParameterTypes(String signature) {
		StringBuffer sb = new StringBuffer();
		int lsIdx = signature.indexOf('(');
		// Unlike getMethodName, a '(' at index 0 is rejected here, so a name is required. A
		// missing ')' makes charAt throw StringIndexOutOfBoundsException.
		if (lsIdx < 1)
			throw new IllegalArgumentException(
					"Invalid method signature:  '" + signature + "'");
		int idx[] = new int[1];
		idx[0] = lsIdx + 1;
		// Every descriptor moves idx past what it read, so the loop stops at ')'. A ", " goes
		// before each type except the first.
		while (signature.charAt(idx[0]) != ')') {
			if (idx[0] != lsIdx + 1)
				sb.append(", ");
			sb.append(parseDescriptorType(signature, idx));
		}
		return sb.toString();
	}

	/**
	 * Parse a method signature and return the return type descriptor as it
	 * appears after the closing bracket.
	 */
	public static String getReturnType(String signature) {
		int rsIdx = signature.indexOf(')');
		if (rsIdx == -1)
			throw new IllegalArgumentException(
					"Invalid method signature:  '" + signature + "'");
		return signature.substring(rsIdx + 1);
	}

	/**
	 * Parse a method signature and return the fully qualified "pretty print"
	 * representation. Array types use the "<b>[]</b>" convention.
	 */
	public static String formatSignature(String signature) {
		StringBuffer sb = new StringBuffer();
		int lsIdx = signature.indexOf('(');
		if (lsIdx == -1)
			return signature.trim();
		// When there is no name, the parameter list starts at index 0 and no return type is added.
		int rsIdx = lsIdx > 0 ? lsIdx : 0;
		boolean skipName = lsIdx > 0;
		if (skipName)
			sb.append(signature.substring(0, lsIdx).trim()).append('(');
		int idx[] = new int[1];
		idx[0] = rsIdx + 1;
		while (signature.charAt(idx[0]) != ')') {
			if (idx[0] != rsIdx + 1)
				sb.append(", ");
			sb.append(parseDescriptorType(signature, idx));
		}
		if (skipName) {
			sb.append(')').append(' ').append(':').append(' ');
			// This skips the ')' so the return descriptor is parsed next.
			idx[0]++;
			sb.append(parseDescriptorType(signature, idx));
		}
		return sb.toString();
	}

	/**
	 * This reads one descriptor starting at idx[0] and leaves idx[0] just past it, so a caller can
	 * read a list of descriptors one after another. Each leading '[' adds one "[]" through
	 * recursion.
	 */
	public static String parseDescriptorType(String signature, int idx[]) {
		String result = null;
		char typeCh = signature.charAt(idx[0]);
		idx[0]++;
		switch (typeCh) {
		case '[':
			result = parseDescriptorType(signature, idx) + "[]";
			break;
		case 'L':
		case 'Q':
		case 'T':
			// For 'L', 'Q' and 'T' the name runs up to the next ';', and slashes become dots.
			int scIdx = signature.indexOf(';', idx[0]);
			if (scIdx == -1)
				throw new IllegalArgumentException(
						"Invalid JNI signature character at index: "
								+ idx[0] + " '" + signature + "'");
			result = signature.substring(idx[0], scIdx).replace('/', '.');
			idx[0] = scIdx + 1;
			break;
		case 'Z':
			result = "boolean";
			break;
		case 'C':
			result = "char";
			break;
		case 'B':
			result = "byte";
			break;
		case 'S':
			result = "short";
			break;
		case 'I':
			result = "int";
			break;
		case 'J':
			result = "long";
			break;
		case 'F':
			result = "float";
			break;
		case 'D':
			result = "double";
			break;
		case 'V':
			result = "void";
			break;
		default:
			throw new IllegalArgumentException(
					"Invalid JNI signature character at index: "
							+ (idx[0] - 1) + " '" + signature + "'");
		}
		return result;
	}

    /**
	 * Converts a raw thread state bit set into the profiler's thread status:
	 * 1 running, 2 monitor wait, 3 condition variable wait, with 0x4000 set
	 * when interrupted and 0x8000 set when suspended.
	 */
    public static int toThreadStatus(int status) {
        int threadStatus;
        // The monitor wait bit is checked before the condition wait bit, so if both are set the
        // result is 2.
        if ((status & 0x400) != 0) {
            threadStatus = 2;
        } else if ((status & 0x80) != 0) {
            threadStatus = 3;
        } else {
            threadStatus = 1;
        }
        if ((status & 0x200000) != 0) {
            threadStatus |= 0x4000;
        }
        if ((status & 0x100000) != 0) {
            threadStatus |= 0x8000;
        }
        return threadStatus;
    }
    
	/**
	 * Returns a readable description of the given thread's status
	 */
    public static String describeThreadStatus(int status) {
        StringBuffer description = new StringBuffer();
        int threadStatus = status;

        // The flag bits are cleared after they are described, so the switch sees only the base
        // status 1 to 3. A status with no base value shows as unknown.
        if ((threadStatus & 0x8000) != 0) {
            description.append(NLSMessages.dumpMonitorsStatusSuspended);
            threadStatus &= ~0x8000;
        }
        if ((threadStatus & 0x4000) != 0) {
            description.append(NLSMessages.dumpMonitorsStatusInterrupted);
            threadStatus &= ~0x4000;
        }
        switch (threadStatus) {
            case 1:
                description.append(NLSMessages.dumpMonitorsStatusRunning);
                break;
            case 2:
                description.append(NLSMessages.dumpMonitorsStatusMonWait);
                break;
            case 3:
                description.append(NLSMessages.dumpMonitorsStatusCondvarWait);
                break;
            default:
                description.append(NLSMessages.dumpMonitorsStatusUnknown);
                break;
        }
        return description.toString();
    }
    
	/**
	 * Converts a readable method signature such as
	 * "name(int, java.lang.String) : void" into its internal JNI form, here
	 * "name(ILjava/lang/String;)V". A string without brackets is returned as
	 * given; an invalid signature yields an empty string.
	 * 
	 * @see #splitMethodSignature
	 */
	public static String toInternalSignature(String signature) {
		String[] array = splitMethodSignature(signature);
		// splitMethodSignature gives null for an invalid signature. It never gives an empty array,
		// but that case is handled the same way.
		if (array == null || array.length == 0)
			return "";
        else if (array.length == 1)
            return array[0]; // no brackets: returned as given
		else {
			StringBuffer sb = new StringBuffer();
			appendSlashedName(sb, array[0]);
			// append method args
			sb.append('(');
			// The name is the first element and the return descriptor is the last, so only the
			// elements in between are parameters.
			for (int i = 1; i < array.length - 1; i++) {
				appendSlashedName(sb, array[i]);
			}
			sb.append(')');
			appendSlashedName(sb, array[array.length - 1]);
			return sb.toString();
		}
	}

	private static void appendSlashedName(StringBuffer sb, String name) {
		sb.append(name.replace('.', '/'));
	}

	/**
	 * Splits the given method signature into an array. The first element is the
	 * name of the method or field. The type arguments are converted to JNI
	 * descriptors. The return type is encoded as the last array element and
	 * <code>void</code> is specified if not given.
	 * 
	 * @return an array containing the result or <code>null</code> if the
	 *         signature string is invalid.
	 * @see #toInternalSignature
	 */
	public static String[] splitMethodSignature(String signature) {
		if (signature == null || signature.length() == 0) {
			return null;
		}
		int lparen = signature.indexOf('(');
		// The search for ')' starts after '(' so that a ')' before '(' is not taken as the closing
		// bracket.
		int rparen = signature.indexOf(')', lparen + 1);
		if (lparen == -1) {
			// In this case there are no left and right parens. And
			// this method signature is of field. It should be that
			// there is no right paren.
			if (rparen != -1) {
				return null;
			}
			return new String[] {signature};
		} else {
			// If left paren exists then there must be also right paren.
			if (rparen == -1) return null;
		}
		
		String name = signature.substring(0, lparen).trim();
		if (name.length() == 0) return null;

		ArrayList list = new ArrayList();
		list.add(name);

		// Only the separators ')', ',' and ':' update previousSymbol, and ordinary characters skip
		// that update through continue. A ',' or ':' in the wrong place, or a second ')', makes
		// the signature invalid.
		char previousSymbol = '(';
		StringBuffer part = new StringBuffer();
		String workString = signature.substring(lparen + 1);
		for (int i = 0, last = workString.length(); i < last; i++) {
			char c = workString.charAt(i);
			if (c == ')') {
				if (previousSymbol == ')') {
					return null;
				}
				if (!addPartToList(list, part)) {
					// An empty part before ')' is allowed only right after '(', as in "m()".
					if (previousSymbol != '(') {
						return null;
					}
				}
			} else if (c == ',') {
				if (previousSymbol == ')') {
					return null;
				}
				if (previousSymbol == ':') {
					return null;
				}
				if (!addPartToList(list, part)) {
					return null;
				}
			} else if (c == ':') {
				if (previousSymbol != ')') {
					return null;
				}
			} else {
				if (c == '[' || c == ']') {
					int j = part.length();
					// Spaces in front of '[' or ']' are removed, so "int [ ]" becomes "int[]"
					// before it is turned into a descriptor.
					while (j > 0 && part.charAt(j - 1) == ' ') {
						j--;
					}
					part.setLength(j);
				}
				part.append(c);
				continue;
			}
			previousSymbol = c;
		}
		// If text follows ':' it becomes the return type. previousSymbol is then reset so that no
		// default "V" is added.
		if (addPartToList(list, part)) {
			previousSymbol = 0;
		}
		// When the signature ends at ')' with no ':' part, the return type is void. A ':' with
		// nothing after it is invalid.
		if (previousSymbol == ')') {
			list.add("V");
		} else if (previousSymbol == ':') {
			return null;
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	private static boolean addPartToList(List list, StringBuffer part) {
		String partString = toDescriptor(part.toString().trim());
		part.setLength(0);
		if (partString.length() > 0) {
			list.add(partString);
			return true;
		} else {
			return false;
		}
	}

	private static String toDescriptor(String name) {
		int length = name.length();
		if (length == 0) return "";
		if (name.equals("byte")) return "B";
		if (name.equals("char")) return "C";
		if (name.equals("double")) return "D";
		if (name.equals("float")) return "F";
		if (name.equals("int")) return "I";
		if (name.equals("long")) return "J";
		if (name.equals("short")) return "S";
		if (name.equals("boolean")) return "Z";
		if (name.equals("void")) return "V";
		// Each trailing "[]" becomes a leading '['. Any other name is treated as a class, e.g.
		// "java.lang.String[]" becomes "[Ljava.lang.String;", with the dots turned into slashes
		// later by appendSlashedName.
		if (length > 2 && name.charAt(length - 2) == '[' 
			      && name.charAt(length - 1) == ']') {
			name = name.substring(0, length - 2);
			return '[' + toDescriptor(name);
		}
		return 'L' + name + ';';
	}
}
