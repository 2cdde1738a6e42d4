/*
 * Holds what the profiler knows about one class: its name forms, source file, loader, superclass,
 * interfaces, instance size, methods and static and instance fields. An entry is obtained from the
 * session by id and then filled either from the agent channel (populate) or from a saved binary
 * stream (populateFromStream), both while holding the session lock. write emits the saved layout
 * and printTo emits an XML class element. resolveUniqueName normalises names and makes them
 * unique, and updateNames splits them into package and simple parts. When the session root's
 * extraFlag is set, fieldCount becomes -2, so getFieldCount totals inherited fields lazily for
 * findOwner, which maps a flat field index to the class that declares it.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.memory.hash.ChainEntry;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.NamedItem;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.IdentityHashMap;

public class ClassInfo extends ChainEntry implements Marker, NamedItem, Printable {
/***********************************************************************************************************************
 * INITIALIZER & GETTER
 **********************************************************************************************************************/

	public String className;
	/**
	 * These name forms hold the unknown-class label until updateNames runs on a non-null
	 * className.
	 */
	public String displayName;
	String simpleName;
	String displaySimpleName;
	private String packageName;

	public String sourceFile;
	public LoaderInfo loader;
	public ClassInfo superClass;
	public ClassInfo[] interfaces;
	public int size;
	public MethodRef[] methods;
	public FieldInfo[] staticFields;
	public FieldInfo[] instanceFields;
	/**
	 * -1 means never marked; -2 asks getFieldCount to compute and cache the number of fields
	 * declared above this class.
	 */
	public int fieldCount = -1;
	/**
	 * Reported by isActive; set for primitive arrays by resolveUniqueName or read from version
	 * 0x60001 streams.
	 */
	private boolean primitive;
	private boolean array;
	private static final String[] ATTRIBUTE_NAMES = new String[] { "id", "name", "src", "loader", "super", "size" };

	public ClassInfo(int id) {
		super(id);
		displayName = NLSMessages.unknownClass;
		simpleName = NLSMessages.unknownClass;
		displaySimpleName = NLSMessages.unknownClass;
		packageName = "";
	}

	/**
	 * The session entry for the id read from the channel is filled under the session lock, so
	 * other code that locks it never sees a half-populated class.
	 */
	public static ClassInfo read(DataChannel pipe, ProfileSession s) {
		synchronized (s.getLock()) {
			ClassInfo i = s.getFrame(pipe.available(), true);
			i.populate(pipe, s);
			return i;
		}
	}

	public static ClassInfo readFromStream(DataInputStream in, int version, ProfileSession s) throws IOException {
		synchronized (s.getLock()) {
			ClassInfo i = s.getFrameAt(in.readInt());
			i.populateFromStream(in, version, s);
			return i;
		}
	}

	/**
	 * Looks up an existing entry without populating it; if it has a loader whose flags are 0 or 1,
	 * they are raised to 3, and any other value is left unchanged.
	 */
	public static ClassInfo findExisting(DataChannel pipe, ProfileSession s) {
		ClassInfo i = s.getThread(pipe.available());

		synchronized (s.getLock()) {
			if (i != null && i.loader != null) {
				switch (i.loader.flags) {
					case 0:
					case 1:
						i.loader.flags = 3;
						break;
					default:
						break;
				}
			}
		}
		return i;
	}

	/**
	 * Reads in a fixed order that must match the agent's output: name, source file, loader id,
	 * superclass id, interface ids, size (without extraFlag), methods, static fields, then
	 * instance fields.
	 */
	private void populate(DataChannel pipe, ProfileSession s) {
		className = resolveUniqueName(pipe.readLine(), s);
		updateNames();
		sourceFile = pipe.readLine();
		if (sourceFile != null) {
			// This marker becomes null, so getPath shows the unknown-class label.
			if ("<no debug info>".equals(sourceFile)) {
				sourceFile = null;
			} else {
				// Keeps only the base name and adds ".java" when missing, e.g. "com/x/Foo" becomes
				// "Foo.java"; an empty string stays empty.
				int lastSlash = sourceFile.lastIndexOf('/');
				if (lastSlash != -1) {
					sourceFile = sourceFile.substring(lastSlash + 1);
				}
				if (sourceFile.length() > 0 && !sourceFile.endsWith(".java")) {
					sourceFile = sourceFile + ".java";
				}
			}
		}
		// An id of 0 means no loader and leaves the field null; the superclass and interface ids
		// below follow the same rule.
		int loaderId = pipe.available();
		if (loaderId != 0) {
			loader = s.findNode(loaderId, false);
		}

		int parentId = pipe.available();
		if (parentId != 0) {
			superClass = s.getFrame(parentId, false);
		}

		int ifaceCount = pipe.readChar();
		if (ifaceCount > 0) {
			interfaces = new ClassInfo[ifaceCount];
			for (int i = 0; i < ifaceCount; i++) {
				int ifaceId = pipe.available();
				if (ifaceId != 0) {
					interfaces[i] = s.getFrame(ifaceId, false);
				}
			}
		}
		// Under extraFlag the channel sends no size here; resolveUniqueName may already have set
		// it for a one-level primitive array.
		if (!s.getRoot().extraFlag) {
			size = pipe.readChar();
		}

		int methodCount = pipe.readChar();
		if (methodCount > 0) {
			// Only while the session has no first method yet, and only for java.lang.Object, is
			// its "<init>" method recorded through setFirst.
			boolean createDummySessions = s.getRoot().extraFlag && s.getFirst() == null && "java.lang.Object".equals(className);

			// For the tracker class, "ObjectInit" is stored with setLast and "NewArray" with
			// setCurrent, but only while the session has no last method yet.
			boolean createTrackerSessions = s.getRoot().extraFlag && s.getLast() == null
					&& "com.zalnoren.profiler.tools.ZalnorenTracker".equals(className);

			methods = new MethodRef[methodCount];
			for (int i = 0; i < methodCount; i++) {
				methods[i] = MethodRef.readFrom(pipe, s);
				// The back-reference is what loaderOfMethod follows from a method to its class and
				// loader.
				methods[i].owner = this;

				if (createDummySessions && "<init>".equals(methods[i].name)) {
					s.setFirst(methods[i]);
				}
				if (createTrackerSessions) {
					if ("ObjectInit".equals(methods[i].name)) {
						s.setLast(methods[i]);
					}
					if ("NewArray".equals(methods[i].name)) {
						s.setCurrent(methods[i]);
					}
				}
			}
		}


		int staticFieldCount = pipe.readChar();
		if (staticFieldCount > 0) {
			staticFields = new FieldInfo[staticFieldCount];
			for (int i = 0; i < staticFieldCount; i++) {
				staticFields[i] = new FieldInfo(pipe, s);
			}
		}


		int instanceFieldCount = pipe.readChar();
		if (instanceFieldCount > 0) {
			instanceFields = new FieldInfo[instanceFieldCount];
			for (int i = 0; i < instanceFieldCount; i++) {
				instanceFields[i] = new FieldInfo(pipe, s);
			}
		}

		// Marks the inherited-field total for lazy computation by getFieldCount.
		if (s.getRoot().extraFlag) {
			fieldCount = -2;
		}
	}

	/**
	 * Reads every count as an int, in the order write produces; the leading hashKey that write
	 * emits has already been read by readFromStream to pick this entry.
	 */
	private void populateFromStream(DataInputStream in, int version, ProfileSession s) throws IOException {
		int i;

		intKey = in.readInt();
		className = StreamUtil.readUtf(in);
		updateNames();
		sourceFile = StreamUtil.readUtf(in);
		loader = LoaderInfo.readOptional(in, version, s);

		int superId = in.readInt();
		if (superId != 0) {
			superClass = s.getFrameAt(superId);
		}

		int ifaceCount = in.readInt();
		if (ifaceCount > 0) {
			interfaces = new ClassInfo[ifaceCount];
			for (i = 0; i < ifaceCount; i++) {
				int ifaceId = in.readInt();
				if (ifaceId != 0) {
					interfaces[i] = s.getFrameAt(ifaceId);
				}
			}
		}

		size = in.readInt();

		int methodCount = in.readInt();
		if (methodCount > 0) {
			methods = new MethodRef[methodCount];
			for (i = 0; i < methodCount; i++) {
				methods[i] = MethodRef.readFromStream(in, version, s);
				methods[i].owner = this;
			}
		}

		int staticFieldCount = in.readInt();
		if (staticFieldCount > 0) {
			staticFields = new FieldInfo[staticFieldCount];
			for (i = 0; i < staticFieldCount; i++) {
				staticFields[i] = new FieldInfo(in, version, s);
			}
		}

		int instanceFieldCount = in.readInt();
		if (instanceFieldCount > 0) {
			instanceFields = new FieldInfo[instanceFieldCount];
			for (i = 0; i < instanceFieldCount; i++) {
				instanceFields[i] = new FieldInfo(in, version, s);
			}
		}
		// The primitive and array flags exist only from version 0x60001; older streams leave them
		// as they were.
		if (version >= 0x60001) {
			primitive = in.readBoolean();
			array = in.readBoolean();
		}
		if (s.getRoot().extraFlag) {
			fieldCount = -2;
		}
	}

	/**
	 * Null arrays are written as a count of 0, and missing superclass or interface entries as id
	 * 0, so populateFromStream can read the result back at version 0x60001 or later.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeInt(hashKey);
		out.writeInt(intKey);
		StreamUtil.writeUtf(out, className);
		StreamUtil.writeUtf(out, sourceFile);
		LoaderInfo.writeRef(out, loader);
		out.writeInt(superClass == null ? 0 : superClass.hashKey);
		if (interfaces != null) {
			out.writeInt(interfaces.length);
			for (int i = 0; i < interfaces.length; i++) {
				out.writeInt(interfaces[i] == null ? 0 : interfaces[i].hashKey);
			}
		} else {
			out.writeInt(0);
		}
		out.writeInt(size);
		if (methods != null) {
			out.writeInt(methods.length);
			for (int i = 0; i < methods.length; i++) {
				methods[i].write(out);
			}

		} else {
			out.writeInt(0);
		}
		if (staticFields != null) {
			out.writeInt(staticFields.length);
			for (int i = 0; i < staticFields.length; i++) {
				staticFields[i].write(out);
			}

		} else {
			out.writeInt(0);
		}
		if (instanceFields != null) {
			out.writeInt(instanceFields.length);
			for (int i = 0; i < instanceFields.length; i++) {
				instanceFields[i].write(out);
			}

		} else {
			out.writeInt(0);
		}
		out.writeBoolean(primitive);
		out.writeBoolean(array);
	}

	/**
	 * Emits a class element at depth 2 and its interface, method and field children at depth 3,
	 * then closes it; null interface slots are skipped.
	 */
	public void printTo(PrintStream out, PrintOptions opts) {
		String[] v = new String[ATTRIBUTE_NAMES.length];
		v[0] = ProfilerUtils.toUnsignedString(hashKey);
		v[1] = XmlWriter.escape(className == null ? NLSMessages.unknownClass : className);
		v[2] = sourceFile;
		v[3] = loader == null ? null : ProfilerUtils.toUnsignedString(loader.object.hashKey);
		v[4] = superClass == null ? null : ProfilerUtils.toUnsignedString(superClass.hashKey);
		v[5] = Integer.toString(size);
		XmlWriter.startElement(out, 2, "class", ATTRIBUTE_NAMES, v);

		if (interfaces != null) {
			String[] ifaceAttr = { "id" };
			String[] ifaceVal = new String[1];
			for (int i = 0; i < interfaces.length; i++) {
				if (interfaces[i] == null) {
					continue;
				}
				ifaceVal[0] = ProfilerUtils.toUnsignedString(interfaces[i].hashKey);
				XmlWriter.element(out, 3, "interface", ifaceAttr, ifaceVal);
			}
		}

		if (methods != null) {
			for (int i = 0; i < methods.length; i++) {
				methods[i].printTo(out, opts);
			}
		}
		if (staticFields != null) {
			for (int i = 0; i < staticFields.length; i++) {
				staticFields[i].printAs(out, "static");
			}
		}
		if (instanceFields != null) {
			for (int i = 0; i < instanceFields.length; i++) {
				instanceFields[i].printAs(out, "instance");
			}
		}
		XmlWriter.endElement(out, 2, "class");
	}

	/**
	 * Returns the package part, "" for the default package; getName2 returns the full class name.
	 */
	public String getName() {
		return packageName;
	}

	public String getDescription() {
		return simpleName;
	}

	public String getPath() {
		return sourceFile == null ? NLSMessages.unknownClass : sourceFile;
	}

	/**
	 * Answers whether the class is primitive, not whether it is in use.
	 */
	public boolean isActive() {
		return primitive;
	}

	public boolean isArray() {
		return array;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (obj instanceof ClassInfo) {
			return isSameClass((ClassInfo) obj);
		} else {
			return false;
		}
	}

	/**
	 * Equality depends only on the full name, so two entries named alike are equal even if their
	 * loaders differ.
	 */
	public boolean isSameClass(ClassInfo other) {
		if (this == other)
			return true;

		if (!this.getName2().equals(other.getName2()))
			return false;

		return true;
	}

	public String toString() {
		return getName2();
	}

	/**
	 * Takes "java.util.Map" to "java.util", takes a name with no dot to the default-package label,
	 * and takes primitive classes to the primitive label.
	 */
	public static String packageNameOf(ClassInfo i) {
		if (i == null) {
			return NLSMessages.unknownClass;
		} else if (i.isActive()) {
			return NLSMessages.packagePrimitive;
		} else {
			String packageName = i.getName();
			return packageName.length() == 0 ? NLSMessages.packageDefault : packageName;
		}
	}

	/**
	 * An empty loader name, including no loader at all, is shown as the system class loader.
	 */
	public static String classLoaderNameOf(ClassInfo i) {
		if (i == null) {
			return NLSMessages.unknownClass;
		} else {
			String loaderName = i.getLoaderName();
			return loaderName.length() == 0 ? NLSMessages.classLoaderSystem : loaderName;
		}
	}

	public String simpleNameFor(boolean display) {
		return display ? displaySimpleName : simpleName;
	}

	public String nameFor(boolean display) {
		return display ? displayName : getName2();
	}

	public String getName2() {
		return className == null ? NLSMessages.unknownClass : className;
	}

	public String getLoaderName() {
		return loader == null || loader.name == null ? "" : loader.name;
	}

	public ClassInfo classOfMember(int fieldIndex) {
		int[] offset = new int[1];
		return findOwner(fieldIndex, offset);
	}

	/**
	 * Fields of superclasses come first in the flat index. E.g. with one superclass A holding 2
	 * fields and no interfaces, total is 2: index 3 stays in this class with offset 2, while index
	 * 1 moves to A, where total drops to 0, giving offset 0.
	 */
	private ClassInfo findOwner(int fieldIndex, int[] outputOffset) {
		int total = getFieldCount();
		ClassInfo c = this;
		while (fieldIndex < total) {
			c = c.superClass;
			if (c == null) {
				return null;
			}
			if (c.staticFields != null) {
				total -= c.staticFields.length;
			}
			if (c.instanceFields != null) {
				total -= c.instanceFields.length;
			}
		}
		// The one-element array serves as an out parameter for the offset to subtract from the
		// flat index.
		outputOffset[0] = total;
		return c;
	}

	public String memberNameAt(int fieldIndex) {
		int[] offset = new int[1];
		ClassInfo c = findOwner(fieldIndex, offset);
		return c == null ? null : c.fieldNameForId(fieldIndex - offset[0]);
	}

	/**
	 * Matches on each field's fieldId, not its position in the array, and checks static fields
	 * before instance fields.
	 */
	private String fieldNameForId(int fieldIndex) {
		if (staticFields != null)
			for (int i = 0; i < staticFields.length; i++) {
				if (staticFields[i].fieldId == fieldIndex) {
					return staticFields[i].name;
				}
			}
		if (instanceFields != null)
			for (int i = 0; i < instanceFields.length; i++) {
				if (instanceFields[i].fieldId == fieldIndex) {
					return instanceFields[i].name;
				}
			}
		return null;
	}

	/**
	 * On first use after being marked -2, sums static and instance fields of every superclass (not
	 * this class), plus static fields of each distinct interface reachable from this class or its
	 * superclasses, then caches the sum.
	 */
	private int getFieldCount() {
		if (fieldCount == -2) {
			fieldCount = 0;
			IdentityHashMap interfaces = new IdentityHashMap();
			collectInterfaces(interfaces, this);
			for (ClassInfo curr = superClass; curr != null; curr = curr.superClass) {
				if (curr.staticFields != null)
					fieldCount += curr.staticFields.length;
				if (curr.instanceFields != null)
					fieldCount += curr.instanceFields.length;
				collectInterfaces(interfaces, curr);
			}

			for (Object element : interfaces.keySet()) {
				ClassInfo curr = (ClassInfo) element;
				if (curr.staticFields != null)
					fieldCount += curr.staticFields.length;
			}

		}
		return fieldCount;
	}

	/**
	 * The identity map's key set ends up holding each reachable interface once, however many paths
	 * lead to it.
	 */
	private static void collectInterfaces(IdentityHashMap set, ClassInfo c) {
		if (c.interfaces == null)
			return;
		for (int i = 0; i < c.interfaces.length; i++) {
			ClassInfo iface = c.interfaces[i];
			if (iface != null && set.put(iface, null) == null) {
				collectInterfaces(set, iface);
			}
		}

	}

	/**
	 * Turns slashes into dots. Under extraFlag, an array descriptor sets array, and one not ending
	 * in ';' is primitive; a two-character one such as "[I" also takes its size from the element
	 * character.
	 */
	private String resolveUniqueName(String rawName, ProfileSession s) {
		String name = rawName.replace('/', '.');
		String base;
		if (s.getRoot().extraFlag) {
			if (name.charAt(0) == '[') {
				array = true;
				if (name.charAt(name.length() - 1) != ';') {
					if (name.length() == 2) {
						size = Signatures.getSizeByDescriptor(name.charAt(1));
					}
					primitive = true;
				}
			}
			base = Signatures.parseFirstType(name);
		} else if (name.charAt(0) == '[') {
			// A JVMPI agent names an array by its element class, so such a class is named after the arrays
			// of it; a JVMTI agent names an array by its own class, as parseFirstType renders it.
			base = Signatures.parseFirstType(name) + (s.getRoot().jvmti ? "" : "[]");
		} else {
			base = name;
		}
		// Another class already uses this name: append a counter to make it unique
		ClassInfo existing = s.getEntry(base);
		if (existing != null && existing != this) {
			// Numbering starts at 2, so a second "Foo" becomes "Foo (2)" and the next free number
			// is used after that; past 9999 only a warning is logged and the search goes on.
			for (int k = 2;; k++) {
				if (k > 9999) {
					ProfilerUtils.warn("InfoClass.read", "Number of classes with the same name is greater than 9999");
				}
				String newName = base + " (" + k + ")";
				if (s.getEntry(newName) == null) {
					return newName;
				}
			}

		}
		return base;
	}

	/**
	 * E.g. "java.util.Map" gives the interned package "java.util" and the simple name "Map"; with
	 * no dot, packageName keeps its earlier value, "" from the constructor.
	 */
	public final void updateNames() {
		if (className == null) {
			return;
		}
		int lastDot = className.lastIndexOf('.');
		if (lastDot != -1) {
			packageName = className.substring(0, lastDot).intern();
			simpleName = className.substring(lastDot + 1);
		} else {
			simpleName = className;
		}
		displayName = Signatures.asArrayType(className, true);
		displaySimpleName = Signatures.asArrayType(simpleName, true);
	}
}
