/*
 * Describes a class loader seen in a profile: the heap object that stands for it, an integer
 * status and kind, and an optional display name. read resolves the loader through the session from
 * a heap-object id and then fills in its fields, and writeTo emits the same fields in the same
 * order. The package-level readNullable and write pair carries only the object reference, with 0
 * written for no loader. loaderOfMethod and loaderOfFrames report only loaders whose kind is 2. A
 * shared system-loader instance with kind 1 and no heap object stands for the system loader.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.heap.HeapObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class LoaderInfo implements Printable {
/***********************************************************************************************************************
 * INITIALIZER & GETTER
 **********************************************************************************************************************/

	public final HeapObject loaderObject;
	/**
	 * Raw value carried through read and writeTo; the constructor starts it at 0.
	 */
	public int status;
	/**
	 * Kind 2 is the only value loaderOfMethod reports, the system loader uses 1, and the
	 * constructor starts at 0.
	 */
	public int kind;
	public String loaderName;
	public int reservedA;
	public int reservedB;
	public int reservedC;
	private static final LoaderInfo SYSTEM_LOADER;
	private static final String[] ATTRIBUTE_NAMES = new String[] { "object", "name" };

	public LoaderInfo(HeapObject loaderObject) {
		this.loaderObject = loaderObject;
		this.status = 0;
		this.kind = 0;
	}

	public static LoaderInfo getSystemLoader() {
		return SYSTEM_LOADER;
	}

	/**
	 * Does not build a new instance: the LoaderInfo comes from the session lookup for the heap
	 * object, and its fields are overwritten in place.
	 */
	public static LoaderInfo read(DataInputStream in, int version, ProfileSession s) throws IOException {
		HeapObject obj = HeapObject.readWithId(in, version, s, 1);
		LoaderInfo li = s.findByKind(obj);
		// Streams older than this version carry no status or kind, so the instance keeps the
		// values it already had.
		if (version >= 0x50101) {
			li.status = in.readInt();
			li.kind = in.readInt();
		}
		li.loaderName = StreamUtil.readUtf(in);
		return li;
	}

	static LoaderInfo readNullable(DataInputStream in, int version, ProfileSession s) {
		HeapObject obj = HeapObject.readWithId(in, version, s, 1);
		return obj == null ? null : s.findByKind(obj);
	}

	/**
	 * A null loader is written as a single int 0 in place of the object header.
	 */
	static void write(DataOutputStream out, LoaderInfo loader) throws IOException {
		if (loader == null) {
			out.writeInt(0);
		} else {
			loader.loaderObject.writeHeader(out);
		}
	}

	/**
	 * Always writes status and kind, so the output follows the layout that read expects at version
	 * 0x50101 or later.
	 */
	public void writeTo(DataOutputStream out) throws IOException {
		loaderObject.writeHeader(out);
		out.writeInt(status);
		out.writeInt(kind);
		StreamUtil.writeUtf(out, loaderName);
	}

	public void printTo(PrintStream out, PrintOptions opts) {
		String[] v = new String[ATTRIBUTE_NAMES.length];
		v[0] = ProfilerUtils.toUnsignedString(loaderObject.id);
		v[1] = XmlWriter.escape(toString());
		XmlWriter.element(out, 2, "loader", ATTRIBUTE_NAMES, v);
	}

	/**
	 * An explicit name wins; otherwise the heap object's text is used, or the unknown-loader label
	 * when the object has no class info.
	 */
	public String toString() {
		if (loaderName == null)
			return loaderObject.classInfo == null ? NLSMessages.unknownClassLoader : loaderObject.toString();
		else
			return loaderName;
	}

	/**
	 * Checks frames from index 0 upward and returns the first loader of kind 2; it returns null
	 * for an empty array or when no frame qualifies.
	 */
	public static LoaderInfo loaderOfFrames(FrameInfo frames[]) {
		for (int i = 0; i < frames.length; i++) {
			LoaderInfo res = loaderOfMethod(frames[i].method);
			if (res != null)
				return res;
		}

		return null;
	}

	public static LoaderInfo loaderOfMethod(MethodRef method) {
		ClassInfo clazz = method.owner;
		if (clazz == null)
			return null;
		LoaderInfo loader = clazz.loader;
		if (loader == null)
			return null;
		// A loader of any other kind, including the system loader's 1, counts as no loader here.
		return loader.kind != 2 ? null : loader;
	}

	static {
		// The system loader has no heap object, so toString relies on the name set below.
		SYSTEM_LOADER = new LoaderInfo(null);
		SYSTEM_LOADER.kind = 1;
		SYSTEM_LOADER.loaderName = NLSMessages.bundleSystem;
	}
}
