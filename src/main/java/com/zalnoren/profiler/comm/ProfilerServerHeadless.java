/*
 * Runs a profiler server with no user interface. main checks a domain id, then the constructor
 * reads a properties file and builds a socket or named-pipe connection, passing this object as its
 * listener. When the connection reports a start, onStart sends the configured start-up
 * instructions through the connection's visitor and starts a thread that calls visitDone once a
 * second until onStop clears the running flag. onEvent answers incoming header, class and loader
 * records, and turns trigger and API codes into session actions or exports. Exports write the
 * session as a zipped binary file, as text or as XML, and delete the file if the export fails.
 */
package com.zalnoren.profiler.comm;

import com.zalnoren.certificate.KeyedCertificate;
import com.zalnoren.certificate.LicenseCertificate;
import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.Connection;
import com.zalnoren.profiler.io.InstructionVisitor;
import com.zalnoren.profiler.io.ProgressListener;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.OperationCanceledException;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.ProfilerDataSerializer;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.records.ClassLoaderRecord;
import com.zalnoren.profiler.records.IdTriple;
import com.zalnoren.profiler.records.MethodEvent;
import com.zalnoren.profiler.model.session.cpu.RealTimeSession;
import com.zalnoren.profiler.heap.MemorySession;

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
     * In each option table, index 0 of the name array is the property key and later indexes are
     * accepted values. The value array holds the default at index 0 and the mapped result at the
     * same index as each name. Here "socket" gives 0 and "ipc" gives 1, and 0 selects the socket
     * server.
     */
    private static final String[] clockNames = new String[] {
        "transport", "socket", "ipc"};
    private static final int[] clockValues = new int[] {
        0, 0, 1};

    private static final String[] cpuModeNames = new String[] {
        "cpuMode", "timing", "sampling"};
    /**
     * The key is cpuMode; "timing" or an absent key gives true, and "sampling" gives false.
     */
    private static final boolean[] cpuModeValues = new boolean[] {
        true, true, false};

    private static final String[] clockTypeNames = new String[] {
        "cpuClock", "wall", "real", "filterWait"};
    /**
     * The key is cpuClock; "wall" or an absent key gives 0, "real" gives 1, and "filterWait" gives
     * 2.
     */
    private static final int[] clockTypeValues = new int[] {
        0, 0, 1, 2};

    /**
     * The key is saveOn. An absent key gives 1, the only mode onStop saves in, so data is saved on
     * stop unless "none" is set.
     */
    private static final String[] saveModeNames = new String[] {
        "saveOn", "none", "exit"};
    private static final int[] saveModeValues = new int[] {
        1, 0, 1};

    private static final String[] saveFormatNames = new String[] {
        "saveAs", "binary", "text", "xml"};
    /**
     * The key is saveAs. "binary" gives 0 and "text" gives 1; "xml" and an absent key both give 2.
     */
    private static final int[] saveFormatValues = new int[] {
        2, 0, 1, 2};

    /**
     * Pairs of display name and separator text. Only the first pair's text, a semicolon plus a
     * space, is used here, for text exports.
     */
    private static final String[][] separators = new String[][]{
        {"Semicolon", "; "},
        {"Tab", "\\t"},
        {"Space", " "},
        {"Comma", ", "}};

    
    /**
     * Domain id passed in from main, which is never negative at this point. Any positive value
     * makes all three export methods return a warning instead of writing a file.
     */
    private final int licenseLevel;
    private final Connection connector;
    /**
     * Set in onStart from the connection. Until then it is null, and onEvent and the export
     * methods dereference it.
     */
    private ProfileSession profiler;

    private final int connectorType;
    private final String host;
    private final int port;
    private final int depth;
    private final boolean memoryAutoStart;
    private final boolean cpuAutoStart;
    private final boolean vmAutoStart;
    private final boolean threadsAutoStart;

    private final boolean keepTemps;
    private final boolean timingMode;
    private final int clockType;
    private final int cpuInterval;

    private final int saveMode;
    private final int saveFormat;
    private final boolean saveTraces;
    private final boolean saveHotSpots;

    /**
     * Written by onStart and onStop and read by the polling thread, hence volatile.
     */
    private volatile boolean running;

    /**
     * Reads every setting before creating the connection, so a bad value throws
     * IllegalArgumentException or NumberFormatException and no connection is built.
     */
    private ProfilerServerHeadless(String file, int licenseLevel) throws IOException {
        this.licenseLevel = licenseLevel;

        Properties properties = loadProperties(file);
        this.connectorType = getMappedIntProperty(properties, clockNames, clockValues);
        this.host = readHost(properties);
        this.port = readPort(properties);
        this.depth = getIntProperty(properties, "depth", 30);
        this.memoryAutoStart = getBooleanProperty(properties, "memAutoStart", true);
        this.cpuAutoStart = getBooleanProperty(properties, "cpuAutoStart", false);
        this.vmAutoStart = getBooleanProperty(properties, "vmAutoStart", true);
        this.threadsAutoStart = getBooleanProperty(properties, "threadsAutoStart", true);

        this.keepTemps = getBooleanProperty(properties, "keepTemps", false);
        this.timingMode = getMappedBooleanProperty(properties, cpuModeNames, cpuModeValues);
        this.clockType = getMappedIntProperty(properties, clockTypeNames, clockTypeValues);
        this.cpuInterval = getIntProperty(properties, "cpuInterval", 1);

        this.saveMode = getMappedIntProperty(properties, saveModeNames, saveModeValues);
        this.saveFormat = getMappedIntProperty(properties, saveFormatNames, saveFormatValues);
        this.saveTraces = getBooleanProperty(properties, "saveTraces", false);
        this.saveHotSpots = getBooleanProperty(properties, "saveHotSpots", false);

        if (connectorType == 0)
            this.connector = new SocketServer(this);
        else
            this.connector = new NamedPipeServer(this);

        // An address without a colon, or with nothing before it (":6000"), calls readString with
        // only the port. The default "localhost", or an explicit host part, calls writeString with
        // host and port.
        if (host == null || host.length() == 0)
            connector.readString(port, 0);
        else
            connector.writeString(host, port);
    }

    private static Properties loadProperties(String file) throws IOException {
        InputStream is = null;
        try {
            Properties properties = new Properties();
            is = new FileInputStream(file);
            properties.load(is);
            return properties;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {}
        }
    }

    /**
     * Takes the text before the first colon of address. "box:6000" gives "box", "6000" gives null,
     * and no address gives "localhost".
     */
    private static String readHost(Properties properties) {
        String host = "localhost";
        String address = properties.getProperty("address");
        if (address != null) {
            int colon = address.indexOf(':');
            if (colon == -1)
                host = null;
            else
                host = address.substring(0, colon);
        }
        return host;
    }

    /**
     * Takes the text after the first colon, or the whole address when there is no colon, so
     * "box:6000" and "6000" both give 6000. A non-numeric part throws NumberFormatException, and
     * no address gives 5115.
     */
    private static int readPort(Properties properties) {
        int port = 5115;
        String address = properties.getProperty("address");
        if (address != null) {
            int colon = address.indexOf(':');
            if (colon != -1)
                address = address.substring(colon + 1);
            port = Integer.parseInt(address);
        }
        return port;
    }

    private static int getIntProperty(Properties properties, String name, int defaultValue) {
        int value = defaultValue;
        String property = properties.getProperty(name);
        if (property != null)
            value = Integer.parseInt(property);
        return value;
    }

    /**
     * Reads the key stored at names[0] and returns the value at the index of the first name that
     * matches. Matching starts at index 1, so the key name itself is not accepted. Example:
     * saveAs=text matches index 2 and returns 1. An absent key gives values[0], and an unknown
     * value throws IllegalArgumentException.
     */
    private static int getMappedIntProperty(Properties properties, String[] names, int[] values) {
        assert names.length == values.length;
        int value = values[0];
        String property = properties.getProperty(names[0]);
        if (property != null) {
            for (int i = 1; i < names.length; i++) {
                if (names[i].equals(property))
                    return values[i];
            }
            throw new IllegalArgumentException("Invalid value for: " + names[0] + '=' + property);
        }
        return value;
    }

    /**
     * Any value other than "true", ignoring case, gives false, so a misspelt value turns the
     * option off.
     */
    private static boolean getBooleanProperty(Properties properties, String name, boolean defaultValue) {
        boolean value = defaultValue;
        String property = properties.getProperty(name);
        if (property != null)
            value = Boolean.valueOf(property).booleanValue();
        return value;
    }

    /**
     * The same lookup for boolean tables, except that matching starts at index 0. A value equal to
     * the key name therefore returns values[0] instead of throwing.
     */
    private static boolean getMappedBooleanProperty(Properties properties, String[] names, boolean[] values) {
        assert names.length == values.length;
        boolean value = values[0];
        String property = properties.getProperty(names[0]);
        if (property != null) {
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(property))
                    return values[i];
            }
            throw new IllegalArgumentException("Invalid value for: " + names[0] + '=' + property);
        }
        return value;
    }

    // ----- ProgressListener -----

    public void onStart() {
        // Must run before the polling thread starts and before class records arrive, because
        // onEvent locks on this session and the export methods read it.
        this.profiler = connector.getSession();

        MemorySession marker = profiler.getBuffer();
        if (marker != null)
            marker.setTempMode(keepTemps);

        // Start-up order: a type end, then the stack depth, then one instruction for each enabled
        // auto-start feature, then visitAll. CPU start uses visitInsnRangeEnd in timing mode and
        // visitInsnRange in sampling mode, each with the clock type and interval.
        InstructionVisitor visitor = connector.getVisitor();
        try {
            if (false) throw (IOException) null; // the called methods do not declare IOException
            visitor.visitTypeEnd();
            visitor.visitIntMark(depth);
            if (memoryAutoStart)
                visitor.visitByte((byte) 1);
            if (cpuAutoStart) {
                if (timingMode)
                    visitor.visitInsnRangeEnd((byte) 1, clockType, cpuInterval);
                else
                    visitor.visitInsnRange((byte) 1, clockType, cpuInterval);
            }
            if (vmAutoStart)
                visitor.visitByteMark((byte) 1);
            if (threadsAutoStart)
                visitor.visitByteEnd((byte) 1);
            visitor.visitAll();
        } catch (IOException e) {
            // A failure is only logged; running is still set and the polling thread still starts.
            ProfilerUtils.error("ProfilerServerHeadless.eventStarted", "Send of initialization commands failed", e);
        }

        // Set before the thread starts, so run's loop sees true on its first check.
        running = true;
        new Thread(this).start();
    }

    public void onStop() {
        // Cleared before disconnecting, so if the polling thread's next visitDone fails, the
        // thread ends quietly instead of calling System.exit.
        running = false;
        connector.disconnect();
        // Save mode 1 stores the collected data when the session ends
        if (saveMode == 1) {
            PrintOptions options = new PrintOptions();
            options.fullTraces = saveTraces;
            options.backTrace = saveHotSpots;
            // The file name follows the format. saveFormat then chooses the writer: 0 is the
            // binary zip, 1 is text with the semicolon separator, 2 is XML.
            options.fileName = ProfilerDataSerializer.createExportFileName(saveFormat);
            if (saveFormat == 0)
                save(options, new NullProgressMonitor());
            else if (saveFormat == 2)
                saveAsXml(options, new NullProgressMonitor());
            else if (saveFormat == 1) {
                options.separator = separators[0][1];
                saveAsText(options, new NullProgressMonitor());
            }
        }
    }

    public void onStep(int step) {
    }

    public void onRange(int start, int end) {
    }

    public void onRangeEnd(int start, int end) {
    }

    /**
     * Dispatches on the runtime type of the marker; types not checked here are ignored.
     */
    public void onEvent(Marker marker) {
        if (marker instanceof AgentHeader) {
            // A header causes the domain's restrictions to be sent, but only when there are any,
            // and only if a visitor exists; a send failure is dropped.
            final KeyedCertificate cert = DomainLoader.getDomain();
            if (cert.getRestrictionCount() > 0) {
                InstructionVisitor visitor = connector.getVisitor();
                if (visitor != null)
                    try {
                        if (false) throw (IOException) null; // as above
                        visitor.visitIntEnd(cert.getRestrictions());
                    } catch (IOException e) {
                        // ignored
                    }
            }
        } else if (marker instanceof ClassInfo) {
            ClassInfo classInfo = (ClassInfo) marker;
            // Under the session lock, a class loader's flag goes from 0 to 1 the first time one of
            // its classes is seen. So the triple of its int key, hash key and memory session id
            // (-1 when there is no memory session) is sent once per loader.
            synchronized (profiler.getLock()) {
                if (classInfo.loader != null && classInfo.loader.flags == 0) {
                    classInfo.loader.flags = 1;
                    InstructionVisitor visitor = connector.getVisitor();
                    if (visitor != null)
                        visitor.visitIntTriple(classInfo.loader.object.intKey, classInfo.loader.object.hashKey, profiler.getBuffer() == null ? -1 : profiler.getBuffer().getSessionId());
                }
            }
        } else if (marker instanceof ClassLoaderRecord) {
            InstructionVisitor visitor = connector.getVisitor();
            if (visitor != null)
                visitor.visitClose();
        } else if (marker instanceof MemorySession) {
            ((MemorySession) marker).setTempMode(keepTemps);
        } else if (marker instanceof MethodEvent) {
            // Trigger events carry their code in depth; IdTriple markers carry it in kind, and
            // only that route can reach codes 88 to 90.
            handleTriggerAction((MethodEvent) marker);
        } else if (marker instanceof IdTriple) {
            executeApiCommand(((IdTriple) marker).kind);
        }
    }

    /**
     * Accepts only 80 to 83 and 112 to 114. Any other code, including the 88 to 90 that
     * executeApiCommand accepts, throws IllegalArgumentException.
     */
    private void handleTriggerAction(MethodEvent event) {
        switch (event.depth) {
        case 80:
        case 81:
        case 82:
        case 83:
        case 112:
        case 113:
        case 114:
            executeApiCommand(event.depth);
            break;
        default:
            throw new IllegalArgumentException("Invalid trigger action");
        }
    }

    /**
     * Codes 80 to 90 act on the memory session and do nothing when there is none. 112, 113 and 114
     * write binary, text and XML exports. Any other code throws IllegalArgumentException.
     */
    private void executeApiCommand(int command) {
        MemorySession allocator = profiler.getBuffer();
        RealTimeSession cpuSession = profiler.getTable();
        switch (command) {
        case 80:
            if (allocator != null)
                allocator.start();
            break;
        case 81:
            if (allocator != null)
                allocator.pause();
            break;
        case 82:
            if (allocator != null)
                allocator.pause();
            break;
        case 83:
            if (allocator != null)
                allocator.markStarted();
            break;
        case 88:
            if (allocator != null) 
                allocator.setTempMode(true);
            break;
        case 89:
            if (allocator != null)
                allocator.setTempMode(false);
            break;
        case 90:
            if (allocator != null)
                allocator.onStart();
            break;
        case 112:
        {
            PrintOptions options = new PrintOptions();
            options.fileName = ProfilerDataSerializer.createExportFileName(0);
            // Binary and XML exports include memory or CPU data only for sessions that exist and
            // are not running. The text export does not set these flags.
            options.memory = allocator != null && !allocator.isRunning();
            options.cpu = cpuSession != null && !cpuSession.isRunning();
            save(options, new NullProgressMonitor());
            break;
        }
        case 113:
        {
            PrintOptions options = new PrintOptions();
            options.fileName = ProfilerDataSerializer.createExportFileName(1);
            options.separator = separators[0][1];
            saveAsText(options, new NullProgressMonitor());
            break;
        }
        case 114:
        {
            PrintOptions options = new PrintOptions();
            options.fileName = ProfilerDataSerializer.createExportFileName(2);
            options.memory = allocator != null && !allocator.isRunning();
            options.cpu = cpuSession != null && !cpuSession.isRunning();
            saveAsXml(options, new NullProgressMonitor());
            break;
        }
        default:
            throw new IllegalArgumentException("Invalid API command");
        }
    }

    public void onError(Throwable error) {
        ProfilerUtils.error("ProfilerServerHeadless.eventError", null, error);
    }

    public void onProgress(int step) {
        // Only step 5 is acted on, logged as a warning. Other steps, such as the 3 and 4
        // MemoryChecker sends, are ignored.
        if (step == 5)
            ProfilerUtils.warning("ProfilerServerHeadless.eventWarning", NLSMessages.warningEvaluationTimeout, null);
    }

    public boolean isCancelled(int type) {
        // Nothing cancels a headless run.
        return false;
    }

    // ----- Implementation -----

    private String saveAsXml(PrintOptions options, IProgressMonitor monitor) {
        // Returns null on success or an error message on failure. A positive licenseLevel returns
        // the warning text instead, without creating a file.
        if (this.licenseLevel > 0) {
            ProfilerUtils.warning("ProfilerServerHeadless.saveAsXml", NLSMessages.warningEvaluationFunction, null);
            return NLSMessages.warningEvaluationFunction;
        }

        String message = null;
        PrintStream printStream = null;
        try {
            printStream = new PrintStream(new BufferedOutputStream(
                new FileOutputStream(options.fileName)));
            ProfilerDataSerializer.exportXml(printStream, options, this.profiler, monitor);
        } catch (Throwable t) {
            // A cancellation leaves message null, so the partly written file is kept. Any other
            // failure is logged, and its message is returned, or its toString when it has no
            // message.
            if (! (t instanceof OperationCanceledException)) {
                ProfilerUtils.error("ProfilerServerHeadless.saveAsXml",
                        "Export profiler data as XML failed", t);
                message = t.getLocalizedMessage();
                if (message == null)
                    message = t.toString();
            }
        } finally {
            if (printStream != null)
                printStream.close();

            // The stream is closed first, so the file is no longer open when it is deleted after a
            // failure.
            if (message != null)
                try {
                    (new File(options.fileName)).delete();
                } catch (Exception ioe) {
                    // ignored
                }
        }

        return message;
    }

    private String saveAsText(PrintOptions options, IProgressMonitor monitor) {
        // Same flow as saveAsXml, but through exportText. Both callers set the separator before
        // calling.
        if (this.licenseLevel > 0) {
            ProfilerUtils.warning("ProfilerServerHeadless.saveAsText", NLSMessages.warningEvaluationFunction, null);
            return NLSMessages.warningEvaluationFunction;
        }

        String message = null;
        PrintStream printStream = null;
        try {
            printStream = new PrintStream(new BufferedOutputStream(
                new FileOutputStream(options.fileName)));
            ProfilerDataSerializer.exportText(printStream, options, this.profiler, monitor);
        } catch (Throwable t) {
            if (! (t instanceof OperationCanceledException)) {
                ProfilerUtils.error("ProfilerServerHeadless.saveAsText",
                        "Export profiler data as text failed", t);
                message = t.getLocalizedMessage();
                if (message == null)
                    message = t.toString();
            }
        } finally {
            if (printStream != null)
                printStream.close();

            if (message != null)
                try {
                    (new File(options.fileName)).delete();
                } catch (Exception ioe) {
                    // ignored
                }
        }

        return message;
    }

    private String save(PrintOptions options, IProgressMonitor monitor) {
        // Writes a single zip entry through a DataOutputStream: an int header value, the text
        // "Headless", a launch-configuration XML built from this server's settings, then the
        // exported session data. Returns null on success, a warning when licensed above zero, or
        // an error message.
        if (this.licenseLevel > 0) {
            ProfilerUtils.warning("ProfilerServerHeadless.save", NLSMessages.warningEvaluationFunction, null);
            return NLSMessages.warningEvaluationFunction;
        }

        String message = null;
        ZipOutputStream zos = null;
        DataOutputStream writer = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(options.fileName));
            zos.putNextEntry(new ZipEntry("JProfilerData"));

            writer = new DataOutputStream(new BufferedOutputStream(zos));
            writer.writeInt(394241);
            writer.writeUTF("Headless");

            // The connector id follows the connection: ipc for type 1, socket attach when host is
            // null, socket listen otherwise.
            String connectorID = connectorType == 1 ? "com.zalnoren.profiler.launcher.ipcConnector"
                : host == null ? "org.eclipse.jdt.launching.socketAttachConnector"
                : "org.eclipse.jdt.launching.socketListenConnector";
            // NLS.bind fills {0} to {8} in order from the array below: five flags, then depth,
            // port, host and connector id.
            writer.writeUTF(NLS.bind("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n" +
                "<launchConfiguration type=\"org.eclipse.jdt.launching.remoteJavaApplication\">\n" +
                "<booleanAttribute key=\"com.zalnoren.profiler.launcher.ENABLE_MEMORY\" value=\"{0}\"/>\n" + // NOI18N
                "<booleanAttribute key=\"com.zalnoren.profiler.launcher.ENABLE_CPU\" value=\"{1}\"/>\n" + // NOI18N
                "<booleanAttribute key=\"com.zalnoren.profiler.launcher.ENABLE_VM\" value=\"{2}\"/>\n" + // NOI18N
                "<booleanAttribute key=\"com.zalnoren.profiler.launcher.ENABLE_THREADS\" value=\"{3}\"/>\n" + // NOI18N
                "<booleanAttribute key=\"com.zalnoren.profiler.launcher.KEEP_TEMPS\" value=\"{4}\"/>\n" + // NOI18N
                "<intAttribute key=\"com.zalnoren.profiler.launcher.STACK_DEPTH\" value=\"{5}\"/>\n" + // NOI18N
                "<intAttribute key=\"com.zalnoren.profiler.launcher.PROF_PORT\" value=\"{6}\"/>\n" + // NOI18N
                "<mapAttribute key=\"org.eclipse.jdt.launching.CONNECT_MAP\">\n" +
                "<mapEntry key=\"hostname\" value=\"{7}\"/>\n" + // NOI18N
                "</mapAttribute>\n" +
                "<stringAttribute key=\"org.eclipse.jdt.launching.VM_CONNECTOR_ID\" value=\"{8}\"/>\n" + // NOI18N
                "</launchConfiguration>\n",
                new Object[] { memoryAutoStart ? Boolean.TRUE : Boolean.FALSE,
                    cpuAutoStart ? Boolean.TRUE : Boolean.FALSE,
                    vmAutoStart ? Boolean.TRUE : Boolean.FALSE,
                    threadsAutoStart ? Boolean.TRUE : Boolean.FALSE,
                    keepTemps ? Boolean.TRUE : Boolean.FALSE,
                    new Integer(depth), new Integer(port), host, connectorID }));

            ProfilerDataSerializer.exportData(writer, options, this.profiler, monitor);
        } catch (Throwable t) {
            if (! (t instanceof OperationCanceledException)) {
                ProfilerUtils.error("ProfilerServerHeadless.save",
                        "Export profiler data failed", t);
                message = t.getLocalizedMessage();
                if (message == null)
                    message = t.toString();
            }
        } finally {
            // Runs even on failure. Closing the writer also closes the wrapped zip stream, so
            // errors from the later flush and close of zos are ignored.
            monitor.done();

            if (writer != null)
                try {
                    writer.close();
                } catch (IOException ioe) {
                    // ignored
                }
            if (zos != null)
                try {
                    zos.flush();
                    zos.close();
                } catch (IOException ioe) {
                    // ignored
                }

            if (message != null)
                try {
                    (new File(options.fileName)).delete();
                } catch (Exception ioe) {
                    // ignored
                }
        }

        return message;
    }

    /**
     * Builds one line per label and value pair, each ending in the platform line separator. The
     * labels come from NLSMessages, and the key line comes from LicenseCertificate.formatKey, not
     * from the certificate passed in.
     */
    private static String buildRegistrationInfo(KeyedCertificate cert) {
        StringBuffer message = new StringBuffer();
        String productName = cert.getProductName();
        int colon = productName.indexOf(':');
        if (colon != -1) {
            // Keep only the part of the product name before the first colon
            productName = productName.substring(0, colon);
        }
        message.append(NLSMessages.registrationInfoDialogDescriptionWarning);
        message.append(ProfilerUtils.lineSeparator);
        message.append(NLSMessages.registrationInfoDialogCertProductName);
        message.append(productName);
        message.append(ProfilerUtils.lineSeparator);
        message.append(NLSMessages.registrationInfoDialogCertProductVer);
        message.append(cert.getProductVersion());
        message.append(ProfilerUtils.lineSeparator);
        message.append(NLSMessages.registrationInfoDialogCertSerialNum);
        message.append(cert.getSerialNumber());
        message.append(ProfilerUtils.lineSeparator);
        message.append(NLSMessages.registrationInfoDialogCertRegKey);
        message.append(LicenseCertificate.formatKey());
        message.append(ProfilerUtils.lineSeparator);
        return message.toString();
    }

    /**
     * Needs exactly one argument, the properties file. A negative domain id, read with "." as the
     * argument, stops the server after logging either registration details (for ids -2147483647 to
     * -2147483645) or an expiry message.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.out.println("Usage: ProfilerServerHeadless configuration_file");
            return;
        }

        final int licenseLevel = DomainLoader.readDomainId(".");
        if (licenseLevel < 0) {
            String message;
            if (licenseLevel >= -2147483647 && licenseLevel <= -2147483645)
                message = buildRegistrationInfo(DomainLoader.getDomain());
            else
                message = NLSMessages.versionExpired;
            ProfilerUtils.error("ProfilerServerHeadless.main", message, null);
            return;
        }

        // The constructor starts the connection itself. The instance is not kept here; it is
        // passed to the connection as its listener.
        new ProfilerServerHeadless(args[0], licenseLevel);
    }

    // ----- Runnable -----

    public void run() {
        // Calls visitDone once a second while running; a round with no visitor is just skipped.
        try {
            while (running) {
                InstructionVisitor visitor = connector.getVisitor();
                if (visitor != null)
                    visitor.visitDone();
                Thread.sleep(1000);
            }
        } catch (Throwable t) {
            // Any failure, including an interrupted sleep, shuts down the whole VM while the
            // server is meant to run; after onStop the thread just ends.
            if (running)
                System.exit(0);
        }
    }
}
