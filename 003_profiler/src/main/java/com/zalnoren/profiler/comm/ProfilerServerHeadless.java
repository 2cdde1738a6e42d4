/*
 * Runs the profiler server without a user interface, driven by a properties file named on the
 * command line. main checks the license and builds the server. The constructor reads every
 * setting, creates a socket or IPC connector with this object as its listener, and then listens or
 * connects. The connector calls back through the ProgressListener methods: eventStarted sends the
 * startup commands and starts the keep-alive thread in run, handleEvent reacts to agent records
 * and commands, and eventStopped optionally exports the data. The volatile running flag links the
 * callback thread and the ping thread.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.licensing.core.Certificate;
import com.zalnoren.licensing.core.Registration;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerLog;
import com.zalnoren.profiler.data.ExportCancelledException;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.records.ApiCommandEvent;
import com.zalnoren.profiler.records.ClassLoaderRecord;
import com.zalnoren.profiler.records.MethodRecord;
import com.zalnoren.profiler.records.ProfilerHeader;
import com.zalnoren.profiler.data.session.cpu.ProfilerSession;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.remote.api.AgentCommands;
import com.zalnoren.profiler.remote.api.AgentConnector;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.io.ProgressListener;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;

public final class ProfilerServerHeadless implements ProgressListener, Runnable {

    /**
     * Each key/value table pair follows one layout: keys[0] is the property name and values[0] is
     * its default, and each later key is an accepted setting mapped to the value at the same
     * index. For example, transport=ipc gives 1, while a missing transport gives 0.
     */
    private static final String[] connectorKeys = {"transport",
                                                   "socket",
                                                   "ipc"};
    private static final int[]    connectorValues = {0, 0, 1};

    private static final String[] cpuModeKeys = {"cpuMode",
                                                 "timing",
                                                 "sampling"};
    /**
     * true selects startCpuTiming and false selects startCpuSampling in eventStarted, and a
     * missing cpuMode means timing.
     */
    private static final boolean[] cpuModeValues = {true, true, false};

    private static final String[] cpuClockKeys = {"cpuClock",
                                                  "wall",
                                                  "real",
                                                  "filterWait"};
    /**
     * The resulting code is passed unchanged to the agent as the clock argument of both CPU start
     * commands: wall or absent is 0, real is 1 and filterWait is 2.
     */
    private static final int[]    cpuClockValues = {0, 0, 1, 2};

     private static final String[] saveOnKeys = {"saveOn",
                                                 "none",
                                                 "exit"};
     /**
      * The default, 1, makes exporting on exit the normal behaviour, and only saveOn=none gives 0,
      * which eventStopped skips.
      */
     private static final int[]    saveOnValues = {1, 0, 1};

     private static final String[] saveAsKeys = {"saveAs",
                                                 "binary",
                                                 "text",
                                                 "xml"};
     /**
      * The same codes (0 binary, 1 text, 2 XML) are given to createExportFileName and used to pick
      * the writer in eventStopped, and a missing saveAs means XML.
      */
     private static final int[]    saveAsValues = {2, 0, 1, 2};

    /**
     * These are label and separator pairs, and only row 0 (semicolon followed by a space) is read
     * here, for text exports. The tab row holds a backslash and a t, not a tab character.
     */
    private static final String[][] separatorChoices =
        new String[][] {
            {"Semicolon",    "; "},
            {"Tab",          "\\t"},
            {"Space",        " "},
            {"Comma",        ", "}
        };

    /**
     * This is the result of the license check in main, and any positive value makes every export
     * method refuse and return a warning.
     */
    private final int mode;
    private final AgentConnector connector;
    /**
     * This field is not set until eventStarted runs, and handleEvent, runApiCommand and the
     * exports all dereference it, so they depend on that callback having come first.
     */
    private ProfileData profilerData;

    private final int     connectorType;
    private final String  host;
    private final int     port;
    private final int     depth;
    private final boolean memAutoStart;
    private final boolean cpuAutoStart;
    private final boolean vmAutoStart;
    private final boolean threadsAutoStart;
    private final boolean keepTemps;
    private final boolean cpuTiming;
    private final int     cpuClock;
    private final int     cpuInterval;
    private final int     saveOn;
    private final int     saveAs;
    private final boolean saveTraces;
    private final boolean saveHotSpots;

    /**
     * The connector callback thread writes this flag and the ping thread reads it, so it is
     * volatile so that a change made by one is seen by the other.
     */
    private volatile boolean running;

    /**
     * Every setting is read before the connector is created with this object as its listener. A
     * host that is null or empty means listen on the port, and any other host means connect. For
     * example, address=9000 has no colon, so the host is null and the server listens on 9000,
     * while a missing address connects to localhost:5115. Bad numbers or unknown mapped values
     * throw out to main.
     */
    private ProfilerServerHeadless(String configPath, int mode)
        throws IOException {

        this.mode = mode;

        Properties config = loadProperties(configPath);

        connectorType =
            getMappedIntProperty(config, connectorKeys, connectorValues);
        host = getHost(config);
        port = getPort(config);

        depth = getIntProperty(config, "depth", 30);

        memAutoStart = getBooleanProperty(config, "memAutoStart", true);
        cpuAutoStart = getBooleanProperty(config, "cpuAutoStart", false);
        vmAutoStart  = getBooleanProperty(config, "vmAutoStart", true);
        threadsAutoStart =
            getBooleanProperty(config, "threadsAutoStart", true);
        keepTemps = getBooleanProperty(config, "keepTemps", false);

        cpuTiming = getMappedBooleanProperty(config, cpuModeKeys, cpuModeValues);
        cpuClock = getMappedIntProperty(config, cpuClockKeys, cpuClockValues);
        cpuInterval = getIntProperty(config, "cpuInterval", 1);

        saveOn = getMappedIntProperty(config, saveOnKeys, saveOnValues);
        saveAs = getMappedIntProperty(config, saveAsKeys, saveAsValues);
        saveTraces = getBooleanProperty(config, "saveTraces", false);
        saveHotSpots = getBooleanProperty(config, "saveHotSpots", false);

        if (connectorType == 0) 
            connector = new SocketConnector(this);
        else
            connector = new IpcConnector(this);
        
        if (host == null || host.length() == 0)
        	connector.listen(port, 0);
        else 
            connector.connect(host, port);    	

    }

    /**
     * A missing file throws FileNotFoundException to the caller, and a failure while closing the
     * stream is ignored so that it cannot hide the load result.
     */
    private static Properties loadProperties(String path) throws IOException {
        InputStream is = null;
        try {
            Properties config = new Properties();
            is = new FileInputStream(path);
            config.load(is);
            return config;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A missing address gives localhost. An address without a colon gives null, which makes the
     * constructor listen. "box:7000" gives "box", and ":7000" gives an empty host, which also
     * leads to listening.
     */
    private static String getHost(Properties config) {
        String res = "localhost";
        String addr = config.getProperty("address");
        if (addr != null) {
            int i = addr.indexOf(':');
            if (i == -1) {
                res = null;
            } else {
                res = addr.substring(0, i);
            }
        }
        return res;
    }

    /**
     * The port is the text after the first colon, or the whole address if there is none. For
     * example, "box:7000" and "7000" both give 7000, a missing address gives 5115, and text that
     * is not a number throws NumberFormatException.
     */
    private static int getPort(Properties config) {
        int res = 5115;
        String addr = config.getProperty("address");
        if (addr != null) {
            int i = addr.indexOf(':');
            if (i != -1) {
                addr = addr.substring(i + 1);
            }
            res = Integer.parseInt(addr);
        }

        return res;
    }

    /**
     * A present value must be a decimal int or NumberFormatException escapes, and only an absent
     * key falls back to def.
     */
    private static int getIntProperty(Properties config, String key, int def) {

        int res = def;
        String value = config.getProperty(key);

        if (value != null) {
            res = Integer.parseInt(value);
        }

        return res;
    }

    /**
     * The scan compares the property value with keys[1] onward and returns the value at the same
     * index. For example, cpuClock=real matches at i=2 and returns 1. A present but unmatched
     * value throws IllegalArgumentException. The length assert only runs when assertions are
     * enabled.
     */
    private static int getMappedIntProperty(Properties config,
                                            String[] keys, int[] values) {
        assert keys.length == values.length;

        int res = values[0];
        String value = config.getProperty(keys[0]);
        if (value != null) {
            for (int i = 1; i < keys.length; i++) {
                if (keys[i].equals(value)) 
                    return values[i];
            }
            throw new IllegalArgumentException("Invalid value for: "
                                               + keys[0] + '=' + value);
        }

        return res;
    }

    /**
     * Boolean.valueOf is true only for "true" in any case, so a present value such as "yes" or "1"
     * yields false rather than the default.
     */
    private static boolean getBooleanProperty(Properties config, String key,
                                              boolean def) {

        boolean res = def;
        String value = config.getProperty(key);

        if (value != null) {
            res = Boolean.valueOf(value).booleanValue();
        }

        return res;
    }

    /**
     * Unlike the int version, this scan starts at index 0, so a value equal to the property name
     * itself matches and yields values[0].
     */
    private static boolean getMappedBooleanProperty(Properties config,
                                                    String[] keys,
                                                    boolean[] values) {
        assert keys.length == values.length;

        boolean res = values[0];
        String value = config.getProperty(keys[0]);
        if (value != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].equals(value)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("Invalid value for: "
                                               + keys[0] + '=' + value);
        }

        return res;
    }

	/******************************************************
	 * Interface ProgressListener
	 ******************************************************/

	public void eventStarted() {
		// Engine is ready
		profilerData = connector.getProfileData();
        // The temp mode is applied to any memory session already present before the agent is told
        // to start.
        MemorySession memData = profilerData.getMemorySession();
        if (memData != null) {
            memData.setTempMode(keepTemps);
        }

        // Initialize Java engine
        AgentCommands engine = connector.getAgent();
		// The startup commands are wrapped in beginInit and endInit. The stack depth is sent
		// before the profiling starts that were enabled. If sending fails, the error is only
		// logged and the ping thread is still started below.
		try {
			engine.beginInit();
			engine.setStackDepth(depth);
			if (memAutoStart) {
				engine.startMemoryProfiling((byte) 1);
			}
			if (cpuAutoStart) {
				// Timing and sampling take the same clock code and interval, and only the command
				// chosen differs.
				if (cpuTiming) {
					engine.startCpuTiming((byte) 1, cpuClock,
                             cpuInterval);
				} else {
					engine.startCpuSampling((byte) 1, cpuClock,
                             cpuInterval);
				}
			}
			if (vmAutoStart) {
				engine.startInstanceCounter((byte) 1);
			}
			if (threadsAutoStart) {
				engine.startThreadCounter((byte) 1);
			}
			engine.endInit();
		} catch (IOException e) {
			ProfilerLog.error("ProfilerServerHeadless.eventStarted", "Send of initialization commands failed", e);
		}

		// Start the thread that does keep-alive pings
		running = true;
		// running must be true before the thread starts, otherwise run's loop would exit at once.
		new Thread(this).start();
	}

	/**
	 * running is cleared before the connector is closed. A ping that fails because of the close
	 * then finds the flag false, and the thread ends without calling System.exit. The export
	 * result string is discarded here.
	 */
	public void eventStopped() {
		// The profiler is no longer connected.
		running = false;
		connector.close(); // Clean up

		// Do the data export if requested
		if (saveOn == 1) {
			// The config flags map onto the print options: saveTraces sets full traces and
			// saveHotSpots sets back traces.
			PrintOptions options = new PrintOptions();
			options.fullTraces = saveTraces;
			options.backTrace = saveHotSpots;
			options.fileName = ProfilerDataSerializer
					.createExportFileName(saveAs);
			if (saveAs == 0) {
				save(options, new NullProgressMonitor());
			} else if (saveAs == 2) {
				saveAsXml(options, new NullProgressMonitor());
			} else if (saveAs == 1) {
				options.separator = separatorChoices[0][1];
				saveAsText(options, new NullProgressMonitor());
			}
		}
	}

	/**
	 * Progress callbacks are ignored because there is no monitor to update in headless mode.
	 */
	public void eventProgress(int max) {
	}

	public void eventPair(int max, int progress) {
	}

	public void eventPairEnd(int max, int progress) {
	}

	/**
	 * Returns false on every call.
	 */
	public boolean eventCheck(int max) {
		return false;
	}

	/**
	 * Dispatch is by the runtime type of the event. A header triggers sending registration data
	 * when the license status is positive, and a send failure is ignored.
	 */
	public void handleEvent(Marker event) {
		if (event instanceof ProfilerHeader) {
			ProfilerHeader header = (ProfilerHeader) event;
			Certificate license = LicenseChecker.getCertificate();
			if (license.getStatus() > 0) {
				AgentCommands conn = connector.getAgent();
				if (conn != null) {
					try {
						conn.sendRegistrationData(license.getRegistrationData());
					} catch (IOException e) {
					}
				}
			}
		} else if (event instanceof ClassInfo) {
			ClassInfo cls = (ClassInfo) event;
			// Locking on the class-loader collection and moving status from 0 to 1 inside the lock
			// means concurrent ClassInfo events send at most one request per loader.
			synchronized (profilerData.getClassLoaders()) {
				// request the loader details only once
				if (cls.loader != null && cls.loader.status == 0) {
					cls.loader.status = 1;
					AgentCommands conn = connector.getAgent();
					if (conn != null) {
						conn.requestClassLoader(cls.loader.record.id, cls.loader.record.name,
								profilerData.getSettings().flags);
					}
				}
			}
		} else if (event instanceof ClassLoaderRecord) {
			AgentCommands conn = connector.getAgent();
			if (conn != null) {
				// A new loader record only asks the agent to refresh its loader list, and nothing
				// is stored here.
				conn.refreshClassLoaders();
			}
		} else if (event instanceof MemorySession) {
        	((MemorySession)event).setTempMode(keepTemps);
        } else if (event instanceof MethodRecord) {
            // Trigger records arrive as method records and carry their action code in the depth
            // field.
            handleTrigger((MethodRecord)event);
        } else if (event instanceof ApiCommandEvent) {
            runApiCommand(((ApiCommandEvent)event).command);
		}
	}

    /**
     * Only codes 80 to 83 and 112 to 114 are accepted. The temp-mode and clear-data codes 88 to 90
     * therefore reach runApiCommand only through an ApiCommandEvent, and any other code throws
     * IllegalArgumentException.
     */
    private void handleTrigger(MethodRecord t) {
        switch (t.depth) {
            case 80:
            case 81:
            case 82:
            case 83:
            case 112:
            case 113:
            case 114:
                runApiCommand(t.depth);
                break;
            default:
                throw new IllegalArgumentException("Invalid trigger action");
        }
    }

	/**
	 * The memory commands do nothing when there is no memory session. Each export builds its own
	 * PrintOptions and discards the returned error text, and an unknown code throws
	 * IllegalArgumentException.
	 */
	private void runApiCommand(int cmd) {
		MemorySession memData = profilerData.getMemorySession();
        ProfilerSession cpuData = profilerData.getCpuSession();
		switch (cmd) {
		case 80:
			if (memData != null) {
				memData.runGc();
			}
			break;
		case 81:
			if (memData != null) {
				memData.clearRecordings();
			}
			break;
		case 82:
			if (memData != null) {
				memData.startMemory();
			}
			break;
		case 83:
			if (memData != null) {
				memData.stopMemory();
			}
			break;
		case 88:
			if (memData != null) {
				memData.setTempMode(true);
			}
			break;
		case 89:
			if (memData != null) {
				memData.setTempMode(false);
			}
			break;
		case 90:
			if (memData != null) {
				memData.clearData();
			}
			break;
		case 112: {
			PrintOptions options = new PrintOptions();
			options.fileName = ProfilerDataSerializer.createExportFileName(0);
			// Memory or CPU data is included only if that session exists and is non-empty, so an
			// absent session is skipped rather than exported empty.
			options.memory = (memData != null && !memData.isEmpty());
			options.cpu = (cpuData != null && !cpuData.isEmpty());
			save(options, new NullProgressMonitor());
			}
			break;
		case 113: {
			PrintOptions options = new PrintOptions();
			options.fileName = ProfilerDataSerializer.createExportFileName(1);
			// The text export always uses the semicolon separator from row 0.
			options.separator = separatorChoices[0][1];
			saveAsText(options, new NullProgressMonitor());
			}
			break;
		case 114: {
			PrintOptions options = new PrintOptions();
			options.fileName = ProfilerDataSerializer.createExportFileName(2);
			options.memory = (memData != null && !memData.isEmpty());
			options.cpu = (cpuData != null && !cpuData.isEmpty());
			saveAsXml(options, new NullProgressMonitor());
			}
			break;
		default:
			throw new IllegalArgumentException("Invalid API command");
		}
	}

	/**
	 * Errors are only logged, and the connection state is left to the connector.
	 */
	public void eventError(Throwable e) {
		ProfilerLog.error("ProfilerServerHeadless.eventError", null, e);
	}

	/**
	 * Only warning code 5 is logged, and every other code is ignored.
	 */
	public void eventWarning(int warnCode) {
		if (warnCode == 5) {
			ProfilerLog.warning("ProfilerServerHeadless.eventWarning",
                                       NLSMessages.warningEvaluationTimeout,
                                       null);
		}
	}

    /******************************************************
     * Export the recorded data
     ******************************************************/

    private String saveAsXml(PrintOptions options,
                             IProgressMonitor monitor) {
    	
    	// In evaluation mode, the warning text is returned as if it were an error. Otherwise the
    	// result is null on success or cancellation and the failure message on error.
    	if (mode > 0) { // If in evaluation mode, do not allow export
            ProfilerLog.warning("ProfilerServerHeadless.saveAsXml",
                    NLSMessages.warningEvaluationFunction, null);
            return NLSMessages.warningEvaluationFunction;
        }

        PrintStream out = null;
        boolean export_failed = false;
        String exportError = null;

        try {
            out = new PrintStream(new BufferedOutputStream(
                                    new FileOutputStream(options.fileName)));
            ProfilerDataSerializer.exportXml(out, options, profilerData, monitor);
        } catch (Throwable ex) {
        	// Cancellation is not counted as a failure, so export_failed stays false and the
        	// partly written file is kept.
        	if (!(ex instanceof ExportCancelledException)) {
            ProfilerLog.error("ProfilerServerHeadless.saveAsXml",
                    "Export profiler data as XML failed", ex);
	            export_failed = true;
                exportError = ex.getLocalizedMessage();
	            // The message falls back to toString when there is no localized message, so a
	            // failed export always returns non-null text.
	            if (exportError == null) {
	                exportError = ex.toString();
	            }
        	}
        } finally {
            // The stream is closed before the delete so the file is no longer held open.
            if (out != null) {
                out.close();
            }
            
            if (export_failed) {
                try {
                    // delete the incomplete file
                    new File(options.fileName).delete();
                } catch (Exception ex) {
                }
            }
        }
        
        return exportError;
    }

    /**
     * This follows the same steps as saveAsXml but writes text through exportText.
     */
    private String saveAsText(PrintOptions options,
                              IProgressMonitor monitor) {
       	if (mode > 0) { // If in evaluation mode, do not allow export
            ProfilerLog.warning("ProfilerServerHeadless.saveAsText",
                    NLSMessages.warningEvaluationFunction, null);
            return NLSMessages.warningEvaluationFunction;
        }

        PrintStream out = null;
        boolean export_failed = false;
        String exportError = null;

        try {
            out = new PrintStream(new BufferedOutputStream(
                                    new FileOutputStream(options.fileName)));
            ProfilerDataSerializer.exportText(out, options, profilerData, monitor);
        } catch (Throwable ex) {
        	if (!(ex instanceof ExportCancelledException)) {
	            ProfilerLog.error("ProfilerServerHeadless.saveAsText",
                    "Export profiler data as text failed", ex);
	            export_failed = true;
	            exportError = ex.getLocalizedMessage();
	            if (exportError == null) {
	                exportError = ex.toString();
	            }
        	}
        } finally {
            if (out != null) {
                out.close();
            }
  
            if (export_failed) {
                try {
                    // delete the incomplete file
                    new File(options.fileName).delete();
                } catch (Exception ex) {
                }
            }
        }
        
        return exportError;
    }

    /**
     * The data is written as a zip with one entry. The entry holds a fixed integer, the origin
     * string, and a launch configuration rebuilt from this server's settings, then the profile
     * data, and that order is the layout of the file.
     */
    private String save(PrintOptions options,
                        IProgressMonitor monitor) {
        if (mode > 0) { // If in evaluation mode, do not allow export
            ProfilerLog.warning("ProfilerServerHeadless.save",
                    NLSMessages.warningEvaluationFunction, null);
            return NLSMessages.warningEvaluationFunction;
        }

        ZipOutputStream zipOut = null;
        DataOutputStream out = null;
        boolean export_failed = false;
        String exportError = null;

        try {
            zipOut = new ZipOutputStream(new FileOutputStream(options.fileName));
            zipOut.putNextEntry(new ZipEntry("JProfilerData"));
            out = new DataOutputStream(new BufferedOutputStream(zipOut));

            // This fixed integer is written before everything else in the entry.
            out.writeInt(394241);

            // Session origin and the launch configuration of this session
            out.writeUTF("Headless");

            String connectorId;
            // IPC maps to its own connector id. For sockets, a null host, which is listen mode,
            // records the attach connector, and any other host records the listen connector.
            if (connectorType == 1) {
                connectorId = "com.zalnoren.profiler.launcher.ipcConnector";
            } else {
                connectorId = (host == null)
                    ? "org.eclipse.jdt.launching.socketAttachConnector"
                    : "org.eclipse.jdt.launching.socketListenConnector";
            }
            // NLS.bind fills {0} to {8} from the array in order. writeUTF fails with
            // UTFDataFormatException if the encoded text exceeds 65535 bytes.
            out.writeUTF(NLS.bind("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                    + "<launchConfiguration type=\"org.eclipse.jdt.launching.remoteJavaApplication\">\n"
                    + "<booleanAttribute key=\"com.zalnoren.profiler.launcher.ENABLE_MEMORY\" value=\"{0}\"/>\n"
                    + "<booleanAttribute key=\"com.zalnoren.profiler.launcher.ENABLE_CPU\" value=\"{1}\"/>\n"
                    + "<booleanAttribute key=\"com.zalnoren.profiler.launcher.ENABLE_VM\" value=\"{2}\"/>\n"
                    + "<booleanAttribute key=\"com.zalnoren.profiler.launcher.ENABLE_THREADS\" value=\"{3}\"/>\n"
                    + "<booleanAttribute key=\"com.zalnoren.profiler.launcher.KEEP_TEMPS\" value=\"{4}\"/>\n"
                    + "<intAttribute key=\"com.zalnoren.profiler.launcher.STACK_DEPTH\" value=\"{5}\"/>\n"
                    + "<intAttribute key=\"com.zalnoren.profiler.launcher.PROF_PORT\" value=\"{6}\"/>\n"
                    + "<mapAttribute key=\"org.eclipse.jdt.launching.CONNECT_MAP\">\n"
                    + "<mapEntry key=\"hostname\" value=\"{7}\"/>\n"
                    + "</mapAttribute>\n"
                    + "<stringAttribute key=\"org.eclipse.jdt.launching.VM_CONNECTOR_ID\" value=\"{8}\"/>\n"
                    + "</launchConfiguration>\n",
                    new Object[]{ Boolean.valueOf(memAutoStart),
                                  Boolean.valueOf(cpuAutoStart),
                                  Boolean.valueOf(vmAutoStart),
                                  Boolean.valueOf(threadsAutoStart),
                                  Boolean.valueOf(keepTemps),
                                  new Integer(depth),
                                  new Integer(port),
                                  host,
                                  connectorId
                                }));

            // The profile data follows the header inside the same zip entry, through the buffered
            // stream.
            ProfilerDataSerializer.exportData(out, options, profilerData, monitor);
        } catch (Throwable ex) {
        	if (!(ex instanceof ExportCancelledException)) {
	            ProfilerLog.error("ProfilerServerHeadless.save",
                    "Export profiler data failed", ex);
	            export_failed = true;
	            exportError = ex.getLocalizedMessage();
	            if (exportError == null) {
	                exportError = ex.toString();
	            }
        	}
		} finally {
            // monitor.done runs on every outcome. out is closed first so its buffer is flushed
            // into the zip entry before the zip stream is finished, and close errors are ignored.
            monitor.done();
            
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                }
            }

            if (zipOut != null) {
                try {                    
                    zipOut.flush();
                    zipOut.close();
                } catch (IOException ex) {
                }
            }

            // The half-written zip is removed only on a real failure and not on cancellation.
            if (export_failed) {
                try {
                    // delete the incomplete file
                    new File(options.fileName).delete();
                } catch (Exception ex) {
                }
            }
        }
        
        return exportError;
    }

    /******************************************************
     * Main function
     ******************************************************/

	private static String registrationInfo(Certificate cert) {
		// This builds a multi-line message from the certificate and registration key. The product
		// name is cut at its first colon, so "Name:Pro" becomes "Name".
		StringBuffer infoStr = new StringBuffer();
		String productName = cert.getProductName();
		int n = productName.indexOf(':');
		if (n != -1) {
			productName = productName.substring(0, n);
		}

		infoStr.append(NLSMessages.registrationInfoDialogDescriptionWarning);
		infoStr.append(ProfilerLog.NEWLINE);

		infoStr.append(NLSMessages.registrationInfoDialogCertProductName);
		infoStr.append(productName);
		infoStr.append(ProfilerLog.NEWLINE);

		infoStr.append(NLSMessages.registrationInfoDialogCertProductVer);
		infoStr.append(cert.getProductVersion());
		infoStr.append(ProfilerLog.NEWLINE);

		infoStr.append(NLSMessages.registrationInfoDialogCertSerialNum);
		infoStr.append(cert.getSerialNumber());
		infoStr.append(ProfilerLog.NEWLINE);

		infoStr.append(NLSMessages.registrationInfoDialogCertRegKey);
		infoStr.append(Registration.getKey());
		infoStr.append(ProfilerLog.NEWLINE);

		return infoStr.toString();
	}

	/**
	 * Exactly one argument, the config path, is required, and otherwise only the usage line is
	 * printed. A negative license mode stops startup with a logged error, and a mode of zero or
	 * more starts the server.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.out.println("Usage: ProfilerServerHeadless configuration_file");
		} else {
            int mode = LicenseChecker.check(".");

			if (mode < 0) {
                String errorMsg;
				// Only the three codes from -2147483647 to -2147483645 report the certificate
				// details, and every other negative code reports an expired version.
				if (mode >= -2147483647 && mode <= -2147483645) {
					// Use the real product name
					Certificate cert = LicenseChecker.getCertificate();
                    errorMsg = registrationInfo(cert);
				} else {
                    errorMsg = NLSMessages.versionExpired;
				}
				ProfilerLog.error("ProfilerServerHeadless.main", errorMsg, null);
			} else {
			    // IOException from loading the config or opening the connection propagates out of
			    // main.
			    new ProfilerServerHeadless(args[0], mode);
            }
		}
	}

    /**
     * The agent is pinged once a second while running is true, and a poll is skipped when no agent
     * is attached. Any throwable, including a failed ping or an interrupt, ends the loop. If
     * running is still true at that point, the process exits with status 0.
     */
    public void run() {
        // The thread that does keep-alive pings
        try {
            while (running) {
                AgentCommands conn = connector.getAgent();
                if (conn != null) {
                    conn.ping();
                }
                Thread.sleep(1 * 1000);
            }
        } catch (Throwable ignore) {
            if (running) {
                System.exit(0);
            }
        }
    }

}
