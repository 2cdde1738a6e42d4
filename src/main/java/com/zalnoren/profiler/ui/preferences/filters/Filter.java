package com.zalnoren.profiler.ui.preferences.filters;

/**
 * An instance of this class describes a filter rule
 */
public final class Filter {

	/**
	 * The class name pattern of this filter.
	 */
	private String className;
	
	/**
	 * The method name pattern of this filter.
	 */
	private String methodName;
	
	/**
	 * The includeChildren flag of this filter.
	 */
	private final boolean recursive;
	
	/**
	 * The on/off state of this filter.
	 */
	private final boolean enabled;

	/**
	 * Convenience constructor that takes the class and method name of this
	 * filter. Both the <i>includeChildren</i> and <i>on/off</i> states of the
	 * created filter are <i>true</i>.
	 * 
	 * @param className
	 *            the class name of the created filter
	 * @param methodName
	 *            the method name of the created filter
	 */
	public Filter(String className, String methodName) {
		// Both includeChildren and on/off default to true.
		this(className, methodName, true, true);
	}

	/**
	 * Constructor that takes the class and method name of this
	 * filter, as well as the boolean flags representing the <i>includeChildren</i>
	 * and <i>on/off</i> state of this filter.
	 * 
	 * @param className
	 *            the class name of the created filter
	 * @param methodName
	 *            the method name of the created filter
	 * @param recursive
	 *            the includeChildren flag of the created filter
	 * @param enabled
	 *            the on/off state of the created filter
	 */
	public Filter(String className, String methodName, boolean recursive, boolean enabled) {
		// Names are not checked for null here; equals later calls methods on them, so a null name
		// fails there.
		this.className = className;
		this.methodName = methodName;
		this.recursive = recursive;
		this.enabled = enabled;
	}
	
	/**
	 * Returns the flag indicating whether children of this filter should be included.
	 * 
	 * @return the boolean flag
	 */
	public boolean isRecursive() {
		return recursive;
	}
	
	/**
	 * Returns the flag indicating if this filter is on or off.
	 * 
	 * @return the boolean flag
	 */
	public boolean isEnabled() {
		return enabled;
	}
	
	/**
	 * Returns the class name of this filter.
	 * 
	 * @return the class name
	 */
	public String getClassName() {
		return className;
	}
	
	/**
	 * Sets the class name of this filter.
	 * 
	 * @param className the class name to set
	 */
	public void setClassName(String className) {
		// Changing the name changes equality, so a filter already in a hash-based collection can
		// no longer be found after this.
		this.className = className;
	}
	
	/**
	 * Returns the method name of this filter.
	 * 
	 * @return the method name
	 */
	public String getMethodName() {
		return methodName;
	}
	
	/**
	 * Sets the method name of this filter.
	 * 
	 * @param methodName the method name to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	
	/**
	 * Two filters are equal when class and method names match exactly; the recursive and enabled
	 * flags are ignored. hashCode is not overridden, so equal filters need not share a hash code.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Filter) {
			final Filter that = (Filter) obj;
			if (this.className.equals(that.className) && this.methodName.equals(that.methodName)) {
				return true;
			}
			return false;
		}
		return false;
	}
	
}
