/*
 * Describes a class loader by its heap object, flags, kind and name. Loaders read from a stream
 * are resolved to the profile's instance through findByKind, written back in the same layout, and
 * printed as an XML loader element. A shared system loader with no heap object, kind 1 and the
 * system name is built once in the static initializer. fromFrames picks the loader of the first
 * frame whose method's class has a loader of kind 2.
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
	private static final LoaderInfo SYSTEM;
	private static final String[] ATTRIBUTE_NAMES = { "object", //$NON-NLS-1$
			"name" //$NON-NLS-1$
	};

	public final HeapObject object;

	public int flags;

	public int kind;

	public String name;

	public int count;

	public int index;

	public int reserved;

	static {
		SYSTEM = new LoaderInfo(null);

		SYSTEM.kind = 0x0001;
		SYSTEM.name = NLSMessages.bundleSystem;
	}

	public LoaderInfo(HeapObject object) {
		this.object = object;
		flags = 0;
		kind = 0;
	}

	public static LoaderInfo getSystemLoader() {
		return SYSTEM;
	}

	public static LoaderInfo read(DataInputStream in, int version, ProfileSession profile)
			throws IOException {
		// The heap object is read with its id and matched to the profile's loader; flags and kind
		// follow only from stream version 327937 on, otherwise the matched loader keeps its
		// current values.
		LoaderInfo loader = profile
				.findByKind(HeapObject.readWithId(in, version, profile, 1));

		if (version >= 327937) {
			loader.flags = in.readInt();
			loader.kind = in.readInt();
		}

		loader.name = StreamUtil.readUtf(in);
		return loader;
	}

	/**
	 * Returns null when the stream holds no loader object, so a class read this way keeps a null
	 * loader.
	 */
	static LoaderInfo readOptional(DataInputStream in, int version, ProfileSession profile) {
		HeapObject object = HeapObject.readWithId(in, version, profile,
				1);
		if (object == null)
			return null;
		return profile.findByKind(object);
	}

	/**
	 * A null loader is written as the single int 0; otherwise the heap object header is written,
	 * the counterpart of readOptional.
	 */
	static void writeRef(DataOutputStream out, LoaderInfo loaderInfo) throws IOException {
		if (loaderInfo == null)
			out.writeInt(0);
		else
			loaderInfo.object.writeHeader(out);
	}

	public void write(DataOutputStream out) {
		try {
			object.writeHeader(out);
			out.writeInt(flags);
			out.writeInt(kind);
			StreamUtil.writeUtf(out, name);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public void printTo(PrintStream out, PrintOptions opts) {
		String[] values = new String[ATTRIBUTE_NAMES.length];
		values[0] = ProfilerUtils.toUnsignedString(object.hashKey);
		values[1] = XmlWriter.escape(toString());
		XmlWriter.element(out, 2, "loader", ATTRIBUTE_NAMES, values); //$NON-NLS-1$
	}

	/**
	 * Falls back from the name to the heap object's own text when its class is known, then to the
	 * unknown-loader label.
	 */
	public String toString() {
		if (name != null)
			return name;
		else if (object.classInfo != null)
			return object.toString();
		else
			return NLSMessages.unknownClassLoader;
	}

	public static LoaderInfo fromFrames(FrameInfo[] frames) {

		for (int i = 0; i < frames.length; i++) {
			LoaderInfo loader = loaderOf(frames[i].method);

			if (loader != null)
				return loader;
		}

		return null;
	}

	/**
	 * Only a kind-2 loader counts; a method without an owner class, a class without a loader, or
	 * any other kind gives null.
	 */
	public static LoaderInfo loaderOf(MethodRef method) {
		ClassInfo cl = method.owner;
		if (cl == null)
			return null;

		LoaderInfo loader = cl.loader;
		if (loader == null)
			return null;

		if (loader.kind == 2)
			return loader;

		return null;
	}

	/** Rethrows any throwable, checked or not, without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
