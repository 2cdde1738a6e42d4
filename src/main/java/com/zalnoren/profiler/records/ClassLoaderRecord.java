package com.zalnoren.profiler.records;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.heap.MemorySession;

/**
 * Represents data record from the agent that used for creation of the class
 * loader information.
 */
public final class ClassLoaderRecord implements Marker {
	/**
	 * The kind of the record.
	 */
	public final byte kind;
	/**
	 * The id of the class loader.
	 */
	public final int loaderId;
	/**
	 * The value for the class loader.
	 */
	public final int entryValue;
	/**
	 * The status of the class loader.
	 */
	public final byte status;
	/**
	 * The flag that indicates whether information for this value has been
	 * replaced with new one.
	 */
	public final boolean replaced;

	/**
	 * Creates a new class loader record.
	 * 
	 * @param channel
	 *            the in channel from which the object should be initialised
	 * @param session
	 *            the current profile session object
	 * @param kind
	 *            the kind of the record (which is the same as input parameter)
	 */
	public ClassLoaderRecord(DataChannel channel, ProfileSession session, byte kind) {
		String loaderName;
		int intKey;
		LoaderInfo info;

		this.kind = kind;
		// Default entry value; a failed record with status 3 overrides it with the existing loader
		// object's key.
		intKey = channel.available();
		this.loaderId = channel.readInt();
		boolean loaderReplaced = false;

		// kind 97 marks a failed class loader record carrying an error code
		if (kind == 97) {
			// The error status replaces the loader name with a localized message; unknown codes
			// use the general error text.
			this.status = channel.readByte();
			switch (this.status) {
				case 1 :
					loaderName = NLSMessages.toStringErrUnav;
					break;
				case 2 :
					loaderName = NLSMessages.toStringErrVerReason;
					break;
				case 3 :
					loaderName = NLSMessages.toStringErrGc;
					break;
				case 4 :
					loaderName = NLSMessages.toStringErrVmNotSupp;
					break;
				case 5 :
					loaderName = NLSMessages.toStringErrBuffer;
					break;
				case 6 :
					loaderName = NLSMessages.toStringErrNotFound;
					break;
				default:
					loaderName = NLSMessages.toStringErrGeneral;
					break;
			}
		} else {
			status = 0;
			loaderName = channel.readLine();
		}

		// Session updates are done under the payload lock so loader info is not changed
		// concurrently.
		synchronized (session.getPayload()) {
			MemorySession allMarker = session.getBuffer();

			if (allMarker != null) {
				allMarker.putString(this.loaderId, loaderName);
			}
			info = session.getValueAt(this.loaderId);

			if (info != null) {
				if (kind == 97) {
					// Status 3 marks the loader as replaced only the first time; a repeated status
					// 3 leaves it unchanged.
					if (status == 3) {
						intKey = info.object.intKey;
						if (info.flags != 3) {
							loaderReplaced = true;
							info.flags = 0;
						}
					} else {
						info.flags = -1;
					}
				} else {
					// A successful record marks the loader as resolved and strips a known
					// framework prefix from its name.
					info.flags = 2;

					if (loaderName.startsWith(NLSMessages.classProviderNewTag)) {
						loaderName = loaderName.substring(NLSMessages.classProviderNewTag.length());
						info.kind = 2;
						session.compact();
					} else if (loaderName.startsWith(NLSMessages.classProviderTag)) {
						loaderName = loaderName.substring(NLSMessages.classProviderTag.length());
						info.kind = 2;
						session.compact();
					} else if (loaderName.startsWith("EclipseClassLoader for ")) {
						loaderName = loaderName.substring("EclipseClassLoader for ".length());
						info.kind = 2;
						session.compact();
					} else if (loaderName.startsWith("KnopflerfishClassLoader for ")) {
						loaderName = loaderName.substring("KnopflerfishClassLoader for ".length());
						info.kind = 2;
						session.compact();
					} else if (loaderName.startsWith("FelixClassLoader for ")) {
						loaderName = loaderName.substring("FelixClassLoader for ".length());
						info.kind = 2;
						session.compact();
					} else {
						info.kind = 1;
					}

					// Must run after prefix stripping so uniqueness is checked against the
					// displayed name.
					info.name = uniqueLoaderName(session, info, loaderName);
				}
			}
		}
		this.entryValue = intKey;
		this.replaced = loaderReplaced;
	}

	/**
	 * Returns the base name if it is free or already owned by this loader, otherwise appends "
	 * (2)", " (3)" and so on until an unused name is found.
	 */
	private static String uniqueLoaderName(ProfileSession session, LoaderInfo loader, String baseName) {
		LoaderInfo oldNameLoader = session.getValue(baseName);
		if (oldNameLoader == null || oldNameLoader == loader) {
			return baseName;
		}
		int i = 2;
		String newName;
		while (true) {
			// Only warns past 9999; the search continues until a free name is found.
			if (i > 9999) {
				ProfilerUtils.warn("InfoClassLoader.getLoaderName",
						"Number of class loaders with the same name is greater than 9999");
			}
			newName = baseName + " (" + i + ")";
			++i;
			if (session.getValue(newName) == null) {
				break;
			}
		}
		return newName;
	}
}
