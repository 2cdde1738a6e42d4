/*
 * Turns one class loader record from the data channel into an id pair and updates the profile's
 * loader table as it goes. Type 'a' records carry a status byte that becomes an error-message
 * name. Other records carry the loader's real name. Under the profile lock the name is stored in
 * the memory session, and the LoaderInfo found by requestId gets its flags, kind and a unique
 * display name. For status 3 the record reports the known loader's instance id rather than the one
 * read.
 */
package com.zalnoren.profiler.records;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.heap.MemorySession;

public final class ClassLoaderRecord implements Marker {
	public final byte type;
	
	public final int classLoaderId;
	public final int requestId;
	public final byte status;
	public final boolean reused;

	public ClassLoaderRecord(DataChannel reader, ProfileData profile, byte type) {
		this.type = type;
		
		int classLoaderId = reader.readId();
		int requestId = reader.readInt();

		String name;
		
		// Status values 1 to 6 each map to their own message string, and any other value maps to
		// the general error text; that text stands in as the name from here on.
		if (type == 'a') {
			status = reader.readByte();
			switch (this.status) {
			case 1:
				name = NLSMessages.toStringErrUnav;
				break;
			case 2:
				name = NLSMessages.toStringErrVerReason;
				break;
			case 3:
				name = NLSMessages.toStringErrGc;
				break;
			case 4:
				name = NLSMessages.toStringErrVmNotSupp;
				break;
			case 5:
				name = NLSMessages.toStringErrBuffer;
				break;
			case 6:
				name = NLSMessages.toStringErrNotFound;
				break;
			default:
				name = NLSMessages.toStringErrGeneral;
				break;
			}
		} else {
			status = 0;
			name = reader.readString();
		}

		// Holding the profile lock keeps the loader lookup, the flag changes and the
		// name-uniqueness search in step with other code that locks on the same object.
		synchronized (profile.getLock()) {
			MemorySession heap = profile.getMemorySession();
			if (heap != null) {
				// The name is stored here before any prefix is stripped, so the memory session
				// keeps the name as received.
				heap.putString(requestId, name);
			}

			boolean reused = false;

			LoaderInfo classLoaderInfo = profile.getLoader(requestId);
			if (classLoaderInfo != null) {
				if (type == 'a') {
					// With status 3, reused turns true only when the loader's flags were not
					// already 3, and those flags are then reset to 0.
					if (this.status == 3) {
						classLoaderId = classLoaderInfo.instance.id;
						if (classLoaderInfo.flags != 3) {
							reused = true;
							classLoaderInfo.flags = 0;
						}
					} else {
						classLoaderInfo.flags = -1;
					}
				} else {
					classLoaderInfo.flags = 2;
					// The first matching prefix is stripped; any match sets kind 2 and counts one
					// class provider, while no match sets kind 1.
					if (name.startsWith(NLSMessages.classProviderNewTag)) {
						name = name.substring(NLSMessages.classProviderNewTag.length());
						classLoaderInfo.kind = 2;
						profile.classProviderAdded();
					} else if (name.startsWith(NLSMessages.classProviderTag)) {
						name = name.substring(NLSMessages.classProviderTag.length());
						classLoaderInfo.kind = 2;
						profile.classProviderAdded();
					} else if (name.startsWith("EclipseClassLoader for ")) {
						name = name.substring("EclipseClassLoader for ".length());
						classLoaderInfo.kind = 2;
						profile.classProviderAdded();
					} else if (name.startsWith("KnopflerfishClassLoader for ")) {
						name = name.substring("KnopflerfishClassLoader for ".length());
						classLoaderInfo.kind = 2;
						profile.classProviderAdded();
					} else if (name.startsWith("FelixClassLoader for ")) {
						name = name.substring("FelixClassLoader for ".length());
						classLoaderInfo.kind = 2;
						profile.classProviderAdded();
					} else {
						classLoaderInfo.kind = 1;
					}

					// Uniqueness is checked on the stripped name, so loaders differing only in
					// prefix can collide and get a suffix.
					name = resolveLoaderName(profile, classLoaderInfo, name);
					classLoaderInfo.name = name;
				}
			}

			this.classLoaderId = classLoaderId;
			this.requestId = requestId;
			this.reused = reused;
		}
	}
	
	/** Makes the name unique among the known class loaders by appending a " (n)" suffix */
	private static String resolveLoaderName(ProfileData profile, LoaderInfo classLoaderInfo, String name) {
		// If "app" belongs to another loader and "app (2)" is also taken, the loop returns "app
		// (3)"; a name held only by this same loader is kept unchanged.
		LoaderInfo info = profile.findLoader(name);
		if ((info == null) || (info == classLoaderInfo)) {
			return name;
		}
		for (int i = 2;; i++) {
			if (i > 9999) {
				ProfilerLog.log("InfoClassLoader.getLoaderName", "Number of class loaders with the same name is greater than 9999");
			}
			final String newName = new StringBuffer(name).append(" (").append(i).append(")").toString();
			info = profile.findLoader(newName);
			if (info == null) {
				return newName;
			}
		}
	}
}
