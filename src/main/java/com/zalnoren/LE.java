package com.zalnoren;

/** <b><code>LE</code></b> is a helper class that provides access to the native
* library named by the <code>security.le.libName</code> system property
* (<code>le</code> by default).
 */
public final class LE {
	
	/** Native library name. */
	private static String libraryName = null;
	
	/** Static initialization loads the native library. */
	static {
		libraryName = System.getProperty("security.le.libName", "le");
		try {
			// A load failure is swallowed, so a missing library surfaces only when nGetKey is
			// first called, as an UnsatisfiedLinkError.
			System.loadLibrary(libraryName);
		} catch (Throwable e) {}
	}

	/*============================ Public methods ============================*/

	/** 
	 * Native method that returns the license key.
	 * 
	 * @return license key 
	 */
	public static native String nGetKey();
	
	/**
	 * Private constructor not allows instantiation of the <code>LE</code> class. 
	 * This is static API class.
	 */
	private LE() {
	}

}
