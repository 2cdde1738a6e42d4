package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.data.PrintOptions;
import com.zalnoren.profiler.data.Printable;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.TextWriter;
import com.zalnoren.profiler.heap.ObjectInstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The loader entry for a heap object. The flags, kind and name fields travel with it when it is
 * written out.
 */
public final class LoaderInfo implements Printable {
	/**
	 * A shared entry with no object. Calling write or print on it would dereference a null object.
	 */
	private static final LoaderInfo SYSTEM;
	private static final String[] ATTRIBUTE_NAMES = { "object", //$NON-NLS-1$
			"name" //$NON-NLS-1$
	};

	public final ObjectInstance object;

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

	public LoaderInfo(ObjectInstance object) {
		this.object = object;
		flags = 0;
		kind = 0;
	}

	public static LoaderInfo getSystemLoader() {
		return SYSTEM;
	}

	public static LoaderInfo read(DataInputStream in, int version, ProfileData profile)
			throws IOException {
		LoaderInfo loader = profile
				.getLoaderInfo(ObjectInstance.readObjectRef(in, version, profile, 1));

		// Flags and kind are stored only when version is 327937 or higher; older data leaves both
		// at 0.
		if (version >= 327937) {
			loader.flags = in.readInt();
			loader.kind = in.readInt();
		}

		loader.name = StringCodec.read(in);
		return loader;
	}

	/**
	 * A null object reference means the class has no loader.
	 */
	static LoaderInfo readOptional(DataInputStream in, int version, ProfileData profile) {
		ObjectInstance object = ObjectInstance.readObjectRef(in, version, profile,
				1);
		if (object == null)
			return null;
		return profile.getLoaderInfo(object);
	}

	static void writeRef(DataOutputStream out, LoaderInfo loaderInfo) throws IOException {
		if (loaderInfo == null)
			out.writeInt(0);
		else
			loaderInfo.object.writeTo(out);
	}

	public void write(DataOutputStream out) {
		try {
			object.writeTo(out);
			out.writeInt(flags);
			out.writeInt(kind);
			StringCodec.write(out, name);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	public void print(PrintStream out, PrintOptions opts) {
		String[] values = new String[ATTRIBUTE_NAMES.length];
		values[0] = ProfilerLog.idToString(object.id);
		values[1] = TextWriter.escape(toString());
		TextWriter.writeElement(out, 2, "loader", ATTRIBUTE_NAMES, values); //$NON-NLS-1$
	}

	public String toString() {
		if (name != null)
			return name;
		else if (object.classInfo != null)
			return object.toString();
		else
			return NLSMessages.unknownClassLoader;
	}

	/**
	 * Returns the first loader of kind 2 found in the frames, searching from index 0. Returns null
	 * if there is none.
	 */
	public static LoaderInfo fromFrames(StackFrame[] frames) {

		for (int i = 0; i < frames.length; i++) {
			LoaderInfo loader = loaderOf(frames[i].method);

			if (loader != null)
				return loader;
		}

		return null;
	}

	public static LoaderInfo loaderOf(StackFrame2 method) {
		ClassInfo cl = method.declaringClass;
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
