package com.zalnoren.profiler.launcher;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.junit.Test;

/**
 * The launch delegates' getVMArguments adds the profiler agent to the profiled VM's command line
 * through ProfilerLaunchHelper.buildVmArguments, with the port from the configuration (PROF_PORT,
 * written by the profiler options tab and by LaunchSupport.prepareLaunch).
 */
public class ProfilerLaunchHelperTest {

	/** A launch configuration of the local Java application type holding the given attributes. */
	private static ILaunchConfiguration configuration(final Map attributes) {
		// The type answers only getIdentifier, with the local Java application id.
		final ILaunchConfigurationType type = (ILaunchConfigurationType) proxy(ILaunchConfigurationType.class,
				"getIdentifier", IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION);
		return (ILaunchConfiguration) Proxy.newProxyInstance(ILaunchConfiguration.class.getClassLoader(),
				new Class[] { ILaunchConfiguration.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) {
						if (m.getName().equals("getType")) {
							return type;
						}
						// getAttribute(name, default) gives the stored value or the default; any
						// other call throws, so unexpected use fails the test.
						if (m.getName().equals("getAttribute") && args.length == 2) {
							return attributes.containsKey(args[0]) ? attributes.get(args[0]) : args[1];
						}
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	/** A VM install whose type has the given name (not a standard VM, so no version lookup). */
	private static IVMInstall vm(String typeName) {
		Object vmType = Proxy.newProxyInstance(IVMInstallType.class.getClassLoader(),
				new Class[] { IVMInstallType.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] args) {
						// getId gives a fixed id; every other method, the type name among them,
						// gives typeName.
						return m.getName().equals("getId") ? "test.vmType" : typeName;
					}
				});
		return (IVMInstall) proxy(IVMInstall.class, "getVMInstallType", vmType);
	}

	/**
	 * A proxy of the given interface that answers one method with a fixed result and throws for
	 * all others.
	 */
	private static Object proxy(Class type, final String method, final Object result) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) {
				if (m.getName().equals(method)) {
					return result;
				}
				throw new UnsupportedOperationException(m.getName());
			}
		});
	}

	@Test
	public void jvmtiConfigurationGetsTheAgentLibraryWithItsPort() throws Exception {
		Map attributes = new HashMap();
		attributes.put("com.zalnoren.profiler.launcher.PROF_PORT", Integer.valueOf(6123));
		attributes.put("com.zalnoren.profiler.launcher.PROF_INTF", "JVMTI");

		// With PROF_INTF JVMTI, -Xnojit and the agent library with the configured port follow the
		// given arguments.
		assertEquals("-Xmx64m -Xnojit -agentlib:proft=attach=6123",
				ProfilerLaunchHelper.buildVmArguments(configuration(attributes), vm("J9 VM"), "-Xmx64m"));
	}

	@Test
	public void withoutAnInterfaceANonStandardVmGetsTheJvmpiLibraryOnTheDefaultPort() throws Exception {
		// With no PROF_PORT the port defaults to 5115; with no PROF_INTF a non-standard VM gets
		// -Xrunprof.
		assertEquals("-ea -Xrunprof:attach=5115",
				ProfilerLaunchHelper.buildVmArguments(configuration(new HashMap()), vm("Other VM"), "-ea"));
	}
}
