/*
 * Holds one loaded class of a profile: its name forms, source file, loader, superclass,
 * interfaces, methods and fields, plus primitive and array flags. Instances come from ProfileData
 * by id and are filled either from the live record channel (fromReader, initFrom) or from a saved
 * stream (fromStream, readFrom). write emits the layout that readFrom consumes, and print renders
 * the class as an XML element. Both loaders call updateNames right after setting className, which
 * derives the package, simple and display names. In the extended format the slot count is left at
 * -2 and computed on first use by walking superclasses and interfaces, so fieldNameAt can map a
 * flat slot number to the declaring class and its field.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.Collectible;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.Printable;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.model.tree.AbstractNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.util.IdentityHashMap;
import java.util.Iterator;

public class ClassInfo extends AbstractNode implements Marker, Collectible, Printable {
	/**
	 * Attribute names for the class element in print; their order must match the indices of the
	 * attributes array filled there.
	 */
	private static final String[] COLUMN_NAMES = { "id", //$NON-NLS-1$
			"name", //$NON-NLS-1$
			"src", //$NON-NLS-1$ 
			"loader", //$NON-NLS-1$ 
			"super", //$NON-NLS-1$
			"size" //$NON-NLS-1$
	};

	public String className;

	public String displayName = NLSMessages.unknownClass;

	String simpleName = NLSMessages.unknownClass;

	String displaySimpleName = NLSMessages.unknownClass;

	private String packageName = ""; //$NON-NLS-1$

	public String sourceFile;

	public LoaderInfo loader;

	public ClassInfo superClass;

	public ClassInfo[] interfaces;

	public int size;

	public StackFrame2[] methods;

	public FieldInfo[] staticFields;

	public FieldInfo[] instanceFields;

	/**
	 * -1 when never set up for lazy computation; -2 marks a pending computation in
	 * computeSlotCount, after which it holds the first slot number of this class's own fields.
	 */
	public int slotCount = -1;

	private boolean primitive;

	private boolean array;

	public static ClassInfo fromReader(DataChannel reader, ProfileData profile) {
		ClassInfo ci;
		// The id lookup and the filling of the fields happen as one step under the profile lock.
		synchronized (profile.getLock()) {
			ci = profile.getClassInfo(reader.readId(), true);
			ci.initFrom(reader, profile);
		}

		return ci;
	}

	public static ClassInfo fromStream(DataInputStream in, int version, ProfileData profile) {
		try {
			ClassInfo ci;
			synchronized (profile.getLock()) {
				// The id is read here, before readFrom, which starts with the serial; write emits
				// id and serial in that same order.
				ci = profile.getClassInfo(in.readInt());
				ci.readFrom(in, version, profile);

			}
			return ci;
		}
		catch (Throwable t) {
			// rethrow never returns normally; the throw only lets the compiler see that this path
			// ends.
			throw rethrow(t);
		}
	}

	public static ClassInfo find(DataChannel reader, ProfileData profile) {
		// Returns null for an unknown id; a found class whose loader flag is 0 or 1 has it raised
		// to 3 under the lock.
		ClassInfo cl = profile.findClassInfo(reader.readId());
		synchronized (profile.getLock()) {
			if (cl != null && cl.loader != null) {
				int lt = cl.loader.flags;
				if (lt == 0 || lt == 1)
					cl.loader.flags = 3;
			}
		}
		return cl;
	}

	/**
	 * Reads the live record layout in a fixed order: name, source file, loader id, superclass id,
	 * interface ids, size (only outside the extended format), methods, static fields, instance
	 * fields. An id of 0 means none and leaves the field or array entry null.
	 */
	private void initFrom(DataChannel reader, ProfileData profile) {
		// resolveName may set array, primitive and size as a side effect; updateNames then derives
		// the short and display names from its result.
		className = resolveName(reader.readString(), profile);
		updateNames();

		sourceFile = reader.readString();
		if (sourceFile != null) {
			if ("<no debug info>".equals(sourceFile)) //$NON-NLS-1$
				sourceFile = null;
			else {
				int iSlash;
				// Keeps only the part after the last slash and adds .java when missing:
				// com/acme/Foo becomes Foo.java, while an empty string stays empty.
				iSlash = sourceFile.lastIndexOf('/');
				if (iSlash != -1)
					sourceFile = sourceFile.substring(iSlash + 1);

				if (sourceFile.length() > 0 && !sourceFile.endsWith(".java")) //$NON-NLS-1$
					sourceFile += ".java"; //$NON-NLS-1$
			}
		}

		int objectId;
		objectId = reader.readId();
		if (objectId != 0)
			loader = profile.getLoaderInfo(objectId, false);

		objectId = reader.readId();
		if (objectId != 0)
			superClass = profile.getClassInfo(objectId, false);

		int count;
		count = reader.readInt();
		if (count > 0) {
			interfaces = new ClassInfo[count];
			for (int i = 0; i < count; i++) {
				objectId = reader.readId();
				if (objectId != 0)
					interfaces[i] = profile.getClassInfo(objectId, false);
			}
		}

		if (!profile.getSettings().extendedFormat)
			size = reader.readInt();

		count = reader.readInt();
		if (count > 0) {
			// In the extended format, reading java.lang.Object or the tracker class also registers
			// its <init>, ObjectInit and NewArray methods with the profile, provided none was
			// registered before this class was read.
			boolean isObject = profile.getSettings().extendedFormat && profile.getObjectConstructor() == null
					&& "java.lang.Object".equals(className); //$NON-NLS-1$

			boolean isTracker = profile.getSettings().extendedFormat && profile.getTrackerObjectInit() == null
					&& "com.zalnoren.profiler.tools.ZalnorenTracker".equals(className); //$NON-NLS-1$

			methods = new StackFrame2[count];
			for (int i = 0; i < count; i++) {
				methods[i] = StackFrame2.fromRecord(reader, profile);
				// Each method links back to this class as its declaring class.
				methods[i].declaringClass = this;

				if (isObject && "<init>".equals(methods[i].methodName)) //$NON-NLS-1$
					profile.setObjectConstructor(methods[i]);

				if (isTracker) {
					if ("ObjectInit".equals(methods[i].methodName)) { //$NON-NLS-1$
						profile.setTrackerObjectInit(methods[i]);
					}
					if ("NewArray".equals(methods[i].methodName)) { //$NON-NLS-1$
						profile.setTrackerNewArray(methods[i]);
					}
				}
			}
		}

		count = reader.readInt();
		if (count > 0) {
			staticFields = new FieldInfo[count];
			for (int i = 0; i < count; i++)
				staticFields[i] = new FieldInfo(reader, profile);
		}

		count = reader.readInt();
		if (count > 0) {
			instanceFields = new FieldInfo[count];
			for (int i = 0; i < count; i++)
				instanceFields[i] = new FieldInfo(reader, profile);
		}

		// slot count is computed lazily from the class hierarchy
		if (profile.getSettings().extendedFormat)
			slotCount = -2;
	}

	public ClassInfo(int n) {
		super(n);
	}

	/**
	 * Stream layout mirrors write: serial, name, source, loader reference, superclass id,
	 * interface ids, size, methods, static fields, instance fields, then the primitive and array
	 * flags, which exist only from stream version 393217 on; older streams leave both false.
	 */
	private void readFrom(DataInputStream in, int version, ProfileData profile) {
		try {
			serial = in.readInt();

			className = StringCodec.read(in);
			updateNames();
			sourceFile = StringCodec.read(in);
			loader = LoaderInfo.readOptional(in, version, profile);

			int objectId;
			objectId = in.readInt();
			// 0 stands for no superclass; interface entries with id 0 stay null in the array.
			if (objectId != 0)
				superClass = profile.getClassInfo(objectId);

			int count;
			count = in.readInt();
			if (count > 0) {
				interfaces = new ClassInfo[count];
				for (int i = 0; i < count; i++) {
					objectId = in.readInt();
					if (objectId != 0)
						interfaces[i] = profile.getClassInfo(objectId);
				}
			}

			size = in.readInt();

			count = in.readInt();
			if (count > 0) {
				methods = new StackFrame2[count];
				for (int i = 0; i < count; i++) {
					methods[i] = StackFrame2.readFrame(in, version, profile);
					methods[i].declaringClass = this;
				}
			}

			count = in.readInt();
			if (count > 0) {
				staticFields = new FieldInfo[count];
				for (int i = 0; i < count; i++)
					staticFields[i] = new FieldInfo(in, version, profile);
			}

			count = in.readInt();
			if (count > 0) {
				instanceFields = new FieldInfo[count];
				for (int i = 0; i < count; i++)
					instanceFields[i] = new FieldInfo(in, version, profile);
			}

			if (version >= 393217) {
				primitive = in.readBoolean();
				array = in.readBoolean();
			}

			if (profile.getSettings().extendedFormat)
				slotCount = -2;
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Nulls go out as 0 ids or 0 counts, so a null array reads back as null; the two flags are
	 * always written, matching readers at the newer stream version.
	 */
	public void write(DataOutputStream out) {
		try {
			out.writeInt(id);
			out.writeInt(serial);

			StringCodec.write(out, className);
			StringCodec.write(out, sourceFile);
			LoaderInfo.writeRef(out, loader);

			out.writeInt(superClass == null ? 0 : superClass.id);

			if (interfaces != null) {
				out.writeInt(interfaces.length);
				for (int i = 0; i < interfaces.length; i++)
					out.writeInt(interfaces[i] == null ? 0 : interfaces[i].id);
			} else
				out.writeInt(0);

			out.writeInt(size);

			if (methods != null) {
				out.writeInt(methods.length);
				for (int i = 0; i < methods.length; i++)
					methods[i].write(out);
			} else
				out.writeInt(0);

			if (staticFields != null) {
				out.writeInt(staticFields.length);
				for (int i = 0; i < staticFields.length; i++)
					staticFields[i].write(out);
			} else
				out.writeInt(0);

			if (instanceFields != null) {
				out.writeInt(instanceFields.length);
				for (int i = 0; i < instanceFields.length; i++)
					instanceFields[i].write(out);
			} else
				out.writeInt(0);

			out.writeBoolean(primitive);
			out.writeBoolean(array);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Emits a class element at indent 2 with interface children at indent 3, then each method and
	 * each field; null attributes such as a missing source file or loader are passed on to
	 * XmlWriter.
	 */
	public void print(PrintStream out, PrintOptions options) {
		String attributes[] = new String[COLUMN_NAMES.length];
		attributes[0] = ProfilerLog.idToString(id);
		attributes[1] = className == null ? NLSMessages.unknownClass : className;
		attributes[2] = sourceFile;
		attributes[3] = loader == null ? null : ProfilerLog.idToString(loader.object.id);
		attributes[4] = superClass == null ? null : ProfilerLog.idToString(superClass.id);
		attributes[5] = Integer.toString(size);

		XmlWriter.openElement(out, 2, "class", COLUMN_NAMES, attributes); //$NON-NLS-1$

		if (interfaces != null) {
			String attrNames[] = { "id" //$NON-NLS-1$ 
			};
			String attrValues[] = new String[1];

			for (int i = 0; i < interfaces.length; i++) {
				if (interfaces[i] != null) {
					attrValues[0] = ProfilerLog.idToString(interfaces[i].id);
					XmlWriter.writeElement(out, 3, "interface", attrNames, attrValues); //$NON-NLS-1$
				}
			}
		}

		if (methods != null) {
			for (int i = 0; i < methods.length; i++)
				methods[i].print(out, options);
		}

		if (staticFields != null) {
			for (int i = 0; i < staticFields.length; i++)
				staticFields[i].print(out, "static"); //$NON-NLS-1$
		}

		if (instanceFields != null) {
			for (int i = 0; i < instanceFields.length; i++)
				instanceFields[i].print(out, "instance"); //$NON-NLS-1$
		}

		XmlWriter.closeElement(out, 2, "class"); //$NON-NLS-1$
	}

	public String getPackageName() {
		return packageName;
	}

	public String getSimpleName() {
		return simpleName;
	}

	public String getSourceFile() {
		return sourceFile == null ? NLSMessages.unknownClass : sourceFile;
	}

	public boolean isPrimitive() {
		return primitive;
	}

	public boolean isArray() {
		return array;
	}

	/**
	 * Two instances are equal when their class names match, with the unknown-class text standing
	 * in for a null name.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o instanceof ClassInfo)
			return sameAs((ClassInfo) o);

		return false;
	}

	public boolean sameAs(ClassInfo ci) {
		if (this == ci)
			return true;

		if (!getClassName().equals(ci.getClassName()))
			return false;

		return true;
	}

	public String toString() {
		return getClassName();
	}

	/**
	 * A null class gives the unknown text, a primitive class a fixed primitive label, and the
	 * empty package the default-package label.
	 */
	public static String packageDisplayName(ClassInfo ci) {
		if (ci == null)
			return NLSMessages.unknownClass;

		if (ci.isPrimitive())
			return NLSMessages.packagePrimitive;

		String s = ci.getPackageName();
		if (s.length() == 0)
			return NLSMessages.packageDefault;

		return s;
	}

	/**
	 * An empty loader name, which covers a missing loader or a loader without a name, maps to the
	 * system loader label.
	 */
	public static String loaderName(ClassInfo ci) {
		if (ci == null)
			return NLSMessages.unknownClass;

		String s = ci.getLoaderName();
		if (s.length() == 0)
			return NLSMessages.classLoaderSystem;

		return s;
	}

	public String simpleNameFor(boolean showArray) {
		return showArray ? displaySimpleName : simpleName;
	}

	public String qualifiedNameFor(boolean showArray) {
		return showArray ? displayName : getClassName();
	}

	public String getClassName() {
		return className == null ? NLSMessages.unknownClass : className;
	}

	public String getLoaderName() {
		if (loader != null && loader.name != null)
			return loader.name;
		else
			return ""; //$NON-NLS-1$
	}

	/**
	 * Returns the class whose fields cover the flat slot, or null when the slot lies below every
	 * superclass's fields.
	 */
	public ClassInfo ownerOfSlot(int slot) {
		int ret[] = new int[1];
		return findOwner(slot, ret);
	}

	/**
	 * Starts at this class's computed slot count, the first slot of its own fields, and walks up
	 * the superclasses subtracting each one's field count until the slot is at or above the
	 * running start. Example: a superclass B with two fields over a field-less root gives a count
	 * of 2; slot 3 stays in this class with start 2, slot 1 moves to B with start 0. ret[0]
	 * receives that start.
	 */
	private ClassInfo findOwner(final int slot, final int ret[]) {
		int nextSlot = computeSlotCount();
		ClassInfo cur = this;

		while (slot < nextSlot) {
			cur = cur.superClass;
			if (cur == null)
				return null;

			if (cur.staticFields != null)
				nextSlot -= cur.staticFields.length;

			if (cur.instanceFields != null)
				nextSlot -= cur.instanceFields.length;
		}

		ret[0] = nextSlot;
		return cur;
	}

	/**
	 * Subtracts the owner's start slot and searches its fields by that local slot; null when no
	 * owner or field matches.
	 */
	public String fieldNameAt(int slot) {
		int ret[] = new int[1];
		ClassInfo ci = findOwner(slot, ret);
		if (ci != null)
			return ci.findFieldName(slot - ret[0]);

		return null;
	}

	private String findFieldName(int slot) {
		if (staticFields != null) {
			for (int i = 0; i < staticFields.length; i++) {
				if (staticFields[i].slot == slot)
					return staticFields[i].name;
			}
		}

		if (instanceFields != null) {
			for (int i = 0; i < instanceFields.length; i++) {
				if (instanceFields[i].slot == slot)
					return instanceFields[i].name;
			}
		}

		return null;
	}

	/**
	 * Sums static and instance field counts of every superclass plus the static fields of each
	 * interface reached from this class or a superclass; the identity map holds each interface
	 * once, so none is counted twice. The sum is cached only when slotCount was -2; any other
	 * value is returned as is.
	 */
	private int computeSlotCount() {
		if (slotCount == -2) {
			slotCount = 0;

			IdentityHashMap interfaces = new IdentityHashMap();
			collectInterfaces(interfaces, this);

			for (ClassInfo cur = superClass; cur != null; cur = cur.superClass) {
				if (cur.staticFields != null)
					slotCount += cur.staticFields.length;

				if (cur.instanceFields != null)
					slotCount += cur.instanceFields.length;

				collectInterfaces(interfaces, cur);
			}

			for (Iterator iter = interfaces.keySet().iterator(); iter.hasNext();) {
				ClassInfo cif = (ClassInfo) iter.next();

				if (cif.staticFields != null)
					slotCount += cif.staticFields.length;
			}
		}

		return slotCount;
	}

	/**
	 * Adds each non-null interface of ci to the identity map and recurses into that interface's
	 * own interfaces.
	 */
	private static void collectInterfaces(IdentityHashMap set, ClassInfo ci) {
		if (ci.interfaces == null)
			return;

		for (int i = 0; i < ci.interfaces.length; i++) {
			if (ci.interfaces[i] != null && set.put(ci.interfaces[i], null) == null)
				collectInterfaces(set, ci.interfaces[i]);
		}
	}

	private String resolveName(String name, ProfileData profile) {
		String cname = name.replace('/', '.');
		if (profile.getSettings().extendedFormat) {
			if (cname.charAt(0) == '[') {
				array = true;

				if (cname.charAt(cname.length() - 1) != ';') {
					if (cname.length() == 2)
						size = Signatures.getSizeByDescriptor(cname.charAt(1));
					primitive = true;
				}
			}

			cname = Signatures.parseFirstType(cname);
		} else {
			if (cname.charAt(0) == '[')
				cname = Signatures.parseFirstType(cname) + "[]"; //$NON-NLS-1$
		}

		// another class already has this name: append a free sequence number
		ClassInfo ci = profile.findClassByName(cname);
		// A clash with a different class is resolved by trying Foo (2), Foo (3) and so on until
		// findClassByName finds nothing; past 9999 each further try is logged but the search goes
		// on.
		if (ci != null && ci != this) {
			int sequence = 2;
			String numbered;

			do {
				if (sequence > 9999)
					ProfilerLog.log("InfoClass.read", //$NON-NLS-1$
							"Number of classes with the same name is greater than 9999"); //$NON-NLS-1$

				numbered = cname + " (" + sequence //$NON-NLS-1$
						+ ")"; //$NON-NLS-1$

				sequence++;

			} while (profile.findClassByName(numbered) != null);

			return numbered;
		}

		return cname;
	}

	/**
	 * Without a dot the package name keeps its previous value and the simple name is the whole
	 * name; the display forms come from Signatures.asArrayType.
	 */
	public final void updateNames() {
		if (className == null)
			return;

		int dot = className.lastIndexOf('.');
		if (dot != -1) {
			packageName = className.substring(0, dot).intern();

			simpleName = className.substring(dot + 1);
		} else
			simpleName = className;

		displayName = Signatures.asArrayType(className, true);
		displaySimpleName = Signatures.asArrayType(simpleName, true);
	}

	/** Rethrows any throwable, checked or not, without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
