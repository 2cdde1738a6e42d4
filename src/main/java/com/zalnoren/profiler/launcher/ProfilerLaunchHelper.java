package com.zalnoren.profiler.launcher;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.ProfilerUIPlugin;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.internal.launching.LaunchingPlugin;
import org.eclipse.jdt.internal.launching.LibraryInfo;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall3;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.osgi.util.NLS;

/**
 * ProfilerLaunchHelper provides helper methods used by the profiler launcher
 * code.
 */
public final class ProfilerLaunchHelper {

  /** Name of the operation system this java virtual machine is running on. */
  private static final String osName = System.getProperty("os.name"); //$NON-NLS-1$

  /**
   * System properties queried from a VM to determine its architecture.
   */
  private static final String osArchProperties[] = new String[] { 
      "os.arch" //$NON-NLS-1$
    };

  /**
   * Values compared case-insensitively against the target VM's os.arch to detect a 64-bit VM.
   */
  private static final String x64Architectures[] =
    new String[] {
      "x86_64", //$NON-NLS-1$
      "x86-64", //$NON-NLS-1$
      "amd64", //$NON-NLS-1$
      "em64t" 
    }; //$NON-NLS-1$

  /**
   * Checks if the specified launch configuration uses JVMTI (Java VM Tool
   * Interface).
   * 
   * @param cfg
   *            launch configuration
   * @param cfgVm
   *            VM instance associated with the <code>cfg</code>. If it is
   *            <code>null</code> it is obtained using the
   *            {@link org.eclipse.jdt.launching.JavaRuntime#computeVMInstall(ILaunchConfiguration)}.
   * @return <code>true</code> if the launch configuration uses JVMTI interface
   *         or <code>false</code> otherwise; if an exception is raised it
   *         returns <code>false</code>
   */
  public static boolean isJvmtiInterface(ILaunchConfiguration cfg, IVMInstall cfgVm) {
    // A null VM is computed from the configuration; a failure or a null result yields false
    // instead of an exception.
    if (cfgVm == null) {
      // couldn't determine VM install
      try {
        cfgVm = JavaRuntime.computeVMInstall(cfg);
      } catch (CoreException e) {
        return false;
      }
      if (cfgVm == null) {
        return false;
      }
    }

    String profIntf = null;
    try {
      // A read failure leaves profIntf null, so the defaults below apply as if the attribute were
      // absent.
      profIntf = cfg.getAttribute("com.zalnoren.profiler.launcher.PROF_INTF", (String) null); //$NON-NLS-1$
    } catch (CoreException e) {
    }

    if (profIntf == null) {
      // profiling interface could be omitted. Check the default values.
      if (!isRemoteMbsTransport(cfg, false)) { 
        // remote launches without MBS transport do not default to JVMTI.
        if (isStandardVm(cfgVm)) {
          /*
           * For standard JVM check if it supports JVMTI
           */
          int vmVerion = getVmVersion(cfgVm);
          // Versions are encoded as minor*100+update, so 603 means 6 update 3; only a detectable
          // standard VM newer than that defaults to JVMTI.
          if (vmVerion != 0 && vmVerion > 603) {
            profIntf = "JVMTI"; //$NON-NLS-1$
          }
        }       
      }
    }

    return ("JVMTI".equals(profIntf)); //$NON-NLS-1$
  }

  /**
   * Checks if profiling applications from the type specified by cfg is
   * supported.
   * 
   * @param cfg
   *            launch configuration
   * @return <code>true</code> if profiling is supported for this configuration;
   *         otherwise <code>false</code>
   */
  public static boolean isProfilingSupported(ILaunchConfiguration cfg) {
    // Remote OSGi launches over MBS skip all VM checks, because the VM is not local.
    if (isRemoteMbsTransport(cfg, false))  {
      return true;
    }

    IVMInstall cfgVm = null;
    try {
      cfgVm = JavaRuntime.computeVMInstall(cfg);
    } catch (CoreException e) {
      return false;
    }
    if (cfgVm == null) {
      // couldn't determine VM install
      return false;
    }

    boolean isJvmti = isJvmtiInterface(cfg, cfgVm);
    boolean is64bit = is64Bit(cfgVm);
    String vmInstTypeId = cfgVm.getVMInstallType().getId();

    if ("com.zalnoren.eclipse.launching.perc.PercType".equals(vmInstTypeId)) { //$NON-NLS-1$
      /*
       * Personal CORE is supported only without JVMTI.
       */
      return !isJvmti;
    }

    if ("com.zalnoren.eclipse.launching.cvm.CVMType".equals(vmInstTypeId)) { //$NON-NLS-1$
      /* CVM is always supported. */
      return true;
    }

    String vmName = cfgVm.getVMInstallType().getName();
    // An unknown version (0) skips the version checks and the VM is treated as supported.
    if (isStandardVm(cfgVm)) {
      int vmVerion = getVmVersion(cfgVm);
      if (vmVerion != 0) {
        if (isJvmti) {
          /*
           * JVMTI requires 5.0; 64-bit JVMTI requires 6 update 14
           */
          if (vmVerion < 500) {
            return false;
          } else if (is64bit && vmVerion < 614) {
            return false;
          }
        } else {
          // there is no 64-bit JVMPI
          if (is64bit) {
            return false;
          }
          // JVMPI is supported from 1.2 up to 6 update 3.
          if (vmVerion < 200 || vmVerion > 603) {
            return false;
          }
        }
      }
    } else {
      if ("Skelmir VM".equals(vmName)) { //$NON-NLS-1$
        /*
         * Skelmir VM is supported only without JVMTI.
         */
        return !isJvmti;
      }
      // Standard 1.1.x VM is not supported
      if ("Standard 1.1.x VM".equals(vmName)) { //$NON-NLS-1$
        return false;
      }
    }
    // Every VM type not rejected above, including unknown types, counts as supported.
    return true;
  }

  /**
   * Returns launch configuration type identifier
   * 
   * @param cfg
   *            launch configuration
   * @return type identifier or
   *         org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants.ID_LOCAL_JAVA_APPLICATION_TYPE
   *         if <code>cfg</code> is <code>null</code> or the identifier
   *         couldn't be obtained
   */
  public static String getTypeIdentifier(ILaunchConfiguration cfg) {
    String result = IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION;
    if (cfg != null) {
        try {
            // On failure the local Java application type is returned after logging, so callers
            // never receive null.
            result = cfg.getType().getIdentifier();
        } catch (CoreException e) {
            ProfilerUtils.error(
                "Parser.getTypeIdentifier", //$NON-NLS-1$
                "Getting type identifier failed with: " + e.getMessage(), //$NON-NLS-1$
                e);
        }
    }
    return result;
  }

  /**
   * Indicates if the configuration is a remote OSGi launch whose use of the
   * MBS transport matches <code>test</code>.
   * 
   * @param cfg
   *            launch configuration
   * @param test
   *            the expected result of checking the transport type for MBS.
   * @return <code>true</code> if the configuration is a remote OSGi launch
   *         and the MBS transport check equals <code>test</code>,
   *         <code>false</code> otherwise
   */
  public static boolean isRemoteMbsTransport(ILaunchConfiguration cfg, boolean test) {
    if (cfg == null) {
      return false;
    }

    String transportType = null;
    try {
      transportType = cfg.getAttribute("mtoolkit.rlauncher.transport.type", (String) null); //$NON-NLS-1$
    } catch (CoreException e) {
    }

    String launchCfgTypeId = getTypeIdentifier(cfg);
    // Returns true when "mbs".equals(transport) equals test; with test=false a remote OSGi launch
    // with a missing or non-MBS transport matches.
    if (launchCfgTypeId.startsWith("org.eclipse.jdt.launching.remoteOsgi") //$NON-NLS-1$
        && "mbs".equals(transportType) == test) { //$NON-NLS-1$
      return true;
    }
    
    return false;
  }

  /**
   * Returns whether the specified VM install is configured to use a 64 bit VM.
   * 
   * @param installVm
   * 
   * @return true if configured to use 64 bit VM
   */
  private static boolean is64Bit(IVMInstall installVm) {
    if (installVm instanceof IVMInstall3) {
      try {
        IVMInstall3 vm3 = (IVMInstall3) installVm;
        // os.arch is read from the target VM, not from the VM running the IDE, so a 64-bit target
        // is detected on a 32-bit host.
        Map propertiessMap = vm3.evaluateSystemProperties(osArchProperties, null);
        String osArchObtained = (String) propertiessMap.get(osArchProperties[0]);
        for (int i = 0; i < x64Architectures.length; i++) {
          if (x64Architectures[i].equalsIgnoreCase(osArchObtained)) {
            return true;
          }
        }
      } catch (CoreException e) {
        // The 'os.arch' property cannot be found, so the JVM is not 64-bit
      }
    }
    return false;
  }

  /**
   * Checks whether <code>vmInstall</code> is a standard JVM, known to work
   * for profiling.
   * 
   * @param vmInstall
   *            the JVM to be checked.
   * @return <code>true</code> if <code>vmInstall</code> is a standard JVM.
   */
  private static boolean isStandardVm(IVMInstall vmInstall) {
    String vmInstallTypeName = vmInstall.getVMInstallType().getName();
    return "Standard VM".equals(vmInstallTypeName) || "MacOS X VM".equals(vmInstallTypeName);
  }

  /**
   * Returns whether the configuration specifies 64 bit launch.
   * 
   * @param config
   * @return <code>true</code> if 64 bit launch
   */
  private static boolean is64BitLaunch(ILaunchConfiguration config) {
    try {
        return is64Bit(JavaRuntime.computeVMInstall(config));
    } catch (CoreException e) {
        return false;
    }

  }

  /**
   * Puts the bytecode jar path into PROF_BCM_PATH and prepends the native library directory to the
   * platform's library search variable; on other platforms getNativeLibraryDir throws
   * IllegalArgumentException.
   */
  static String[] addProfilerEnvironment(ILaunchConfiguration cfg, String[] orig) {
    boolean is64bitLaunch = is64BitLaunch(cfg);
    String pluginDir = ProfilerUIPlugin.getProfilerDir();
    String proxyRef = new StringBuffer(String.valueOf(pluginDir)).append(File.separatorChar).append("com.zalnoren.mbs.mbprofiler.bcm.jar").toString(); //$NON-NLS-1$
    orig = setEnvironmentVariable(orig, "PROF_BCM_PATH=", proxyRef); //$NON-NLS-1$
    //Assemble path for the native library and append it to the correct environment variable. 
    String nativeLibDir = getNativeLibraryDir(is64bitLaunch);
    if (osName.startsWith("Windows")) {
        orig = setEnvironmentVariable(orig, "PATH=", nativeLibDir);
    } else if (osName.startsWith("Linux")) {
        orig = setEnvironmentVariable(orig, "LD_LIBRARY_PATH=", nativeLibDir);
    } else if (osName.startsWith("Mac OS X")) {
        orig = setEnvironmentVariable(orig, "LD_LIBRARY_PATH=", nativeLibDir);
    }
    return orig;
  }
  
  /**
   * A null environment is replaced by the native environment, so setting a variable does not drop
   * inherited ones.
   */
  private static String[] setEnvironmentVariable(String[] environment, String variable, String path) {
      String[] result = environment;
      if (result == null) {
        // get native environment if null is specified.
        Map nativeEnvironment =ProfilerUIPlugin.getLaunchManager().getNativeEnvironmentCasePreserved();
        // On Mac OS X JAVA_JVM_VERSION is removed from the inherited environment before the
        // entries are copied.
        if(osName.startsWith("Mac OS X")) nativeEnvironment.remove("JAVA_JVM_VERSION");
        result = new String[nativeEnvironment.size()];
        int count = 0;
        Iterator iter = nativeEnvironment.keySet().iterator();
        while (iter.hasNext()) {
          String key = (String) iter.next();
          String value = (String) nativeEnvironment.get(key);
          result[count++] = key + "=" + value; //$NON-NLS-1$
        }
      }
      String paramName = variable + path;
      for (int ii = 0; ii < result.length; ++ii) {
        // The match is case-insensitive only if variable is uppercase, since only the entry is
        // uppercased; e.g. "Path=C:\x" matches "PATH=".
        String lcEntry = result[ii].toUpperCase();
        if (lcEntry.startsWith(variable)) {
          // The new path is put first and the old value kept after the path separator, e.g.
          // PATH=lib;C:\x.
          result[ii] = paramName + File.pathSeparator + result[ii].substring(variable.length());
          return result;
        }
      }

      // When the variable is absent a new entry is appended in a copy one element longer.
      String[] newArray = new String[result.length + 1];
      System.arraycopy(result, 0, newArray, 0, result.length);
      newArray[result.length] = paramName;
      return newArray;   
  }

  static String buildVmArguments(ILaunchConfiguration cfg, IVMInstall cfgVm, String orig) throws CoreException {
    StringBuffer buf = new StringBuffer(orig);
    boolean isJvmtiInterface = isJvmtiInterface(cfg, cfgVm);
    boolean is64bitLaunch = is64Bit(cfgVm);
    // 5115 is used when the configuration holds no port; it matches the connector's default port.
    int port = cfg.getAttribute("com.zalnoren.profiler.launcher.PROF_PORT", 5115); //$NON-NLS-1$

    String vmInstTypeId = cfgVm.getVMInstallType().getId();

    if ("com.zalnoren.eclipse.launching.perc.PercType".equals(vmInstTypeId)) { //$NON-NLS-1$
      /*
       * Personal CORE VM uses its own profiler options.
       */
      buf.append(" -nojit").append(" -prof prof").append(" -popts attach=").append( //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
          port);
    } else if ("com.zalnoren.eclipse.launching.cvm.CVMType".equals(vmInstTypeId)) { //$NON-NLS-1$
      /*
       * Profiler options for CVM are almost the same as for the standard VM. The
       * main difference is that the native library directory is added to the
       * boot library path.
       */
      appendSystemProperty(buf, false, "sun.boot.library.path"); //$NON-NLS-1$
      buf.append(" -Djava.compiler=NONE"); //$NON-NLS-1$
      buf.append(agentOption(port, isJvmtiInterface));
    } else {
      String vmInstTypeName = cfgVm.getVMInstallType().getName();
      if (isStandardVm(cfgVm)) {
        /*
         * The version of the standard VM is checked against the selected
         * profiling interface when it can be determined.
         */
        int vmVersion = getVmVersion(cfgVm);
        if (vmVersion != 0) {
          if (isJvmtiInterface) {
            /*
             * JVMTI requires 5.0; 64-bit JVMTI requires 6 update 14
             */
            if (vmVersion < 500) {
              // The message renders the version as minor then "u" update, e.g. 614 becomes "6u14".
              throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), NLS.bind(NLSMessages.vmUnsupportedVersion, //$NON-NLS-1$
                  (vmVersion / 100 + "u" + vmVersion % 100), "JVMTI"))); //$NON-NLS-1$
            }     
            if (is64bitLaunch) {
              if(vmVersion < 614) {
                throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), NLS.bind(
                    NLSMessages.vmUnsupported64bitVersion, //$NON-NLS-1$
                    (vmVersion / 100 + "u" + vmVersion % 100), "JVMTI"))); //$NON-NLS-1$
              }
              // This flag is added only for 64-bit JVMTI on VM 6u14 or later, after the version
              // check has passed.
              buf.append(" -XX:+UseCompressedOops"); //$NON-NLS-1$
            }           
          } else { // profiling interface = JVMPI
            if (is64bitLaunch) {
              throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), NLS.bind(
                  NLSMessages.vmUnsupported64bitVersion, //$NON-NLS-1$
                  (vmVersion / 100 + "u" + vmVersion % 100), "JVMPI"))); //$NON-NLS-1$ //$NON-NLS-2$ 
            }
            if (vmVersion < 200 || vmVersion > 603) {
              throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), NLS.bind(NLSMessages.vmUnsupportedVersion,
              //$NON-NLS-1$
                      (vmVersion / 100 + "u" + vmVersion % 100), "JVMPI"))); //$NON-NLS-1$  //$NON-NLS-2$
            }
            
            // JVMPI on 6u1 to 6u3 needs this flag; 6.0 with update 0 does not get it.
            if((vmVersion > 600) && (vmVersion <= 603)){
                buf.append(" -XX:+UseUnsupportedDeprecatedJVMPI"); //$NON-NLS-1$
            }
            // Class data sharing is turned off for 5u1-5u99 and 6u1-6u3 under JVMPI; 5.0 and 6.0
            // with update 0 keep it.
            if (((vmVersion > 500) && (vmVersion < 600)) || ((vmVersion > 600) && (vmVersion <= 603))) {
                buf.append(" -Xshare:off"); //$NON-NLS-1$ //Don't use shared archive
            }
          }
        }
        if(osName.startsWith("Mac OS X")){
            //set the library path manually
            appendSystemProperty(buf, is64bitLaunch, "java.library.path");
        }
        buf.append(" -Djava.compiler=NONE"); //$NON-NLS-1$
      } else if ("J9 VM".equals(vmInstTypeName)) { //$NON-NLS-1$
        buf.append(" -Xnojit");
      } else if ("Skelmir VM".equals(vmInstTypeName)) { //$NON-NLS-1$
        buf.append(" -Xnojit");//$NON-NLS-1$
      } else if ("Standard 1.1.x VM".equals(vmInstTypeName)) { //$NON-NLS-1$
        /*
         * Standard 1.1.x VM is not supported.
         */
        throw new CoreException(new Status(IStatus.ERROR, ProfilerUIPlugin.getSymbolicName2(), NLS.bind(NLSMessages.vmUnsupportedVersion,
            "1.1", "JVMPI / JVMTI"))); //$NON-NLS-1$
      }
      // J9, Skelmir and unknown VM types fall through to the agent option; only the 1.1.x VM
      // throws before it.
      buf.append(agentOption(port, isJvmtiInterface));
    }
    return buf.toString();
  }
  
  private static void appendSystemProperty(StringBuffer buf, boolean is64bit, String propName) {
      String libDir = getNativeLibraryDir(is64bit);
      // A directory containing spaces is quoted so the whole path stays one VM argument.
      if (libDir.indexOf(' ') != -1) {
          libDir = '\"' + libDir + '\"';
        }
      String paramName = "-D" + propName + "="; //$NON-NLS-1$
      int idx = buf.indexOf(paramName);
      if (idx == -1) {
          buf.append(' ').append(paramName).append(libDir);
        } else {
          // An existing -D option keeps its value, and the profiler directory is inserted before
          // it with the path separator.
          buf.insert(idx + paramName.length(), libDir + File.pathSeparator);
        }
  }
 
  /**
   * Encodes "1.minor.x_update" as minor*100+update, e.g. "1.6.0_14-b08" becomes 614; returns 0
   * when there is no library info, fewer than two periods or non-numeric parts.
   */
  private static int getVmVersion(IVMInstall vmInst) {
      String vmVersion = null;
      LibraryInfo libInf = LaunchingPlugin.getLibraryInfo(vmInst.getInstallLocation().getAbsolutePath());
      if (libInf != null) {
        vmVersion = libInf.getVersion();
        int pos = vmVersion.indexOf('-');
        if (pos != -1) {
          vmVersion = vmVersion.substring(0, pos);
        }
        int firstPeriod = vmVersion.indexOf('.');
        int secondPeriod = vmVersion.indexOf('.', firstPeriod + 1);

        try {
          if (firstPeriod > 0 && secondPeriod > firstPeriod) {
            // get the second number
            int minorVer = Integer.parseInt(vmVersion.substring(firstPeriod + 1, secondPeriod));
            // get the update number
            int subMinorVer = 0;
            int pos2 = vmVersion.indexOf('_');
            // An underscore before the second period is ignored, so the update stays 0.
            if (pos2 > secondPeriod) {
              subMinorVer = Integer.parseInt(vmVersion.substring(pos2 + 1));
            }
            return minorVer * 100 + subMinorVer;
          }
        } catch (NumberFormatException ex) {
          // the version cannot be determined
        }
      }
      return 0;
  }

   private static String agentOption(int port, boolean isJvmtiInterface) {
      if (isJvmtiInterface) {
        return " -agentlib:proft=attach=" + port; //$NON-NLS-1$
      } else {// profiling interface = JVMPI
        return " -Xrunprof:attach=" + port; //$NON-NLS-1$
      }
    }

    /**
     * Adds the path to the Profiler API jar to an array of entries.
     * @param environment entries to extend
     * @return the extended entries
     */
    static String[] appendApiJar(String[] environment) {
        // Returns a copy one element longer; the input array is not changed, and null input fails.
        String[] modEnv = new String[environment.length + 1];
        System.arraycopy(environment, 0, modEnv, 0, environment.length);
        modEnv[environment.length] = getApiJarPath();
        return modEnv;
    }

    /**
   * Adds the path to the Profiler API jar to a comma separated list.
   * 
   * @param currentPath the current list, may be <code>null</code> or empty
   * @return the modified value.
   */
  static String appendApiJarPath(String currentPath) {
    String apiJarPath = getApiJarPath();
    if (currentPath != null && currentPath.length() != 0) {
      // The jar path is added after a comma, e.g. "a.jar" becomes "a.jar,<dir>/...api.jar".
      return currentPath + "," + apiJarPath;
    }
    return apiJarPath;
  }
  
  private static String getNativeLibraryDir(boolean is64bit) {
      String nativeDir = ProfilerUIPlugin.getProfilerDir() + File.separatorChar + "native" + File.separatorChar;
      String libDir = null;
      if (osName.startsWith("Windows")) {
          libDir = nativeDir + (is64bit ? "win-x86_64" : "win-x86");
      } else if (osName.startsWith("Linux")) {
          libDir = nativeDir + (is64bit ? "linux-x86_64-generic" : "linux-x86-generic");
      } else if (osName.startsWith("Mac OS X")) {
          libDir = nativeDir + (is64bit ? "macosx-x86_64" : "macosx-x86");
      } else {
          // Operating systems not listed here are rejected with IllegalArgumentException.
          throw new IllegalArgumentException("Platform is not supported: " + osName);
      }
      return libDir;
  }
  
  private static String getApiJarPath() {
      return ProfilerUIPlugin.getProfilerDir() + File.separatorChar + "com.zalnoren.mbs.mbprofiler.api.jar";
  }
}
