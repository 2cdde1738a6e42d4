/*
 * Reads and writes a profiling session in three forms: a binary stream that importData can read
 * back, plain text, and XML. The binary path writes, in a fixed order, the root header, a boolean,
 * counted lists of thread, class and loader records, then eight optional session parts, each
 * preceded by a presence flag; importData reads the same order back and gates two items on the
 * file version. Each public import or export method holds the session's lock for its whole run,
 * drives a progress monitor with a fixed total of work, and checks for cancellation between
 * records and parts. The static exporting flag is true only while one of the three export methods
 * runs, and createExportFileName builds a timestamped name whose extension matches the chosen
 * export type.
 */
package com.zalnoren.profiler.data;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.classinfo.ClassInfo;
import com.zalnoren.profiler.classinfo.LoaderInfo;
import com.zalnoren.profiler.classinfo.ThreadInfo;
import com.zalnoren.profiler.dump.heap.HeapDump;
import com.zalnoren.profiler.dump.monitor.MonitorsDump;
import com.zalnoren.profiler.records.AgentHeader;
import com.zalnoren.profiler.cpu.sampling.CpuSampleSession;
import com.zalnoren.profiler.calltree.SessionCpuTime;
import com.zalnoren.profiler.events.ThreadTrace;
import com.zalnoren.profiler.heap.MemorySession;
import com.zalnoren.profiler.heap.HeapSnapshot;
import com.zalnoren.profiler.vm.VmSession;
import com.zalnoren.profiler.model.Exportable;
import com.zalnoren.profiler.model.OperationCanceledException;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import lombok.SneakyThrows;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * All fields and methods are static; the only mutable state is the exporting flag, and every other
 * value is fixed when the class loads.
 */
final public class ProfilerDataSerializer {

  /* The list of supported data model versions */
  private static final int[] supportedVersions = new int[]{
      0x50001,
      0x50101,
      0x60001,
      0x60101,
      0x60201,
      0x60301,
      0x60401
  };

  /**
   * Set to true at the start of exportData, exportText and exportXml and reset in their finally
   * blocks, so it returns to false even when an export is cancelled or fails.
   */
  public static boolean exporting = false;
  
  /* The lineSeparator */
  private static final String lineSeparator = System.getProperty("line.separator", "\n");
  
  /* The root element of the exported xml with its namespace declarations */
  private static final String modelHeader =
  new StringBuffer("<jpd:model").append(lineSeparator)
  .append(" xmlns:jpd=\"").append("http://schemas.example/mbprofiler/schema/").append("jpd\"").append(lineSeparator)
  .append(" xmlns:types=\"").append("http://schemas.example/mbprofiler/schema/").append("types\"")
  .append(lineSeparator)
  .append(" xmlns:header=\"").append("http://schemas.example/mbprofiler/schema/").append("header\"").append(lineSeparator)
  .append(" xmlns:core=\"").append("http://schemas.example/mbprofiler/schema/").append("core\"").append(lineSeparator)
  .append(" xmlns:memory=\"").append("http://schemas.example/mbprofiler/schema/").append("memory\"").append(lineSeparator)
  .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"").append(lineSeparator)
  .append(" xsi:schemaLocation=\"").append("http://schemas.example/mbprofiler/schema/").append("jpd")
                        .append(" jpd.xsd\">").toString();

  /* Throws ExportCancelledException when the given monitor reports cancellation */
  @SneakyThrows
  public static void checkCancelled(IProgressMonitor subMonitor) {
    // A null monitor is accepted and never cancels; otherwise an OperationCanceledException is
    // thrown, which @SneakyThrows lets escape without a throws clause. The callers in this class
    // still call methods on the monitor directly, so they need it to be non-null.
    if (subMonitor != null && subMonitor.isCanceled()) throw new OperationCanceledException();
  }

  /*
   * Creates export file name based on current date time. The format is
   * "mBProfilerData-<year.month.day>-<hour.minute.second>-<millisecond>.<extension>"
   */
  public static String createExportFileName(int exportType) {
    // Calendar.MONTH is zero-based, hence the +1 below; a calendar month value of 2 is written as
    // "03".
    long time = System.currentTimeMillis();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date(time));
    
    String extension;
    // 0 maps to the binary form that importData reads, 1 to the exportText form and 2 to the
    // exportXml form; any other value fails before a name is built.
    switch (exportType) {
    case 0 :
      extension = "jpd";
      break;
    case 1 :
      extension = "txt";
      break;
    case 2 :
      extension = "xml";
      break;
    default:
      throw new IllegalArgumentException("Unrecognized export data type: " + exportType);
    }

    StringBuffer filename = new StringBuffer("mBProfilerData-");
    // Every field except the year and the millisecond is zero-padded to two digits; the
    // millisecond is not padded, so 7 ms gives "-7." and 250 ms gives "-250.".
    filename.append(calendar.get(Calendar.YEAR)).append('.')
            .append(padWithChar(Integer.toString(calendar.get(Calendar.MONTH) + 1), '0', 2)).append('.')
            .append(padWithChar(Integer.toString(calendar.get(Calendar.DAY_OF_MONTH)), '0', 2)).append('-')
            .append(padWithChar(Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)), '0', 2)).append('.')
            .append(padWithChar(Integer.toString(calendar.get(Calendar.MINUTE)), '0', 2)).append('.')
            .append(padWithChar(Integer.toString(calendar.get(Calendar.SECOND)), '0', 2)).append('-')
            .append(calendar.get(Calendar.MILLISECOND)).append('.')
            .append(extension);
    return filename.toString();
  }

  /**
   * Left-pads s with c until it is num characters long; for example "7" with '0' and 2 gives "07",
   * and "12" is returned unchanged.
   */
  private static String padWithChar(String s, char c, int num) {
    if (s.length() >= num)
      return s;
    int length = num - s.length();
    for (int i = 0; i < length; i++) {
      // Each pass prepends one copy of c, so the loop runs num minus the original length times.
      s = new StringBuffer(String.valueOf(c)).append(s).toString();
    }
    return s;
  }

  /*
   * Reads a previously exported profiler data model from the stream into the
   * given data model and returns the version of the data model as it was
   * stored in the file
   */
  @SneakyThrows
  public static int importData(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    // Holding the session lock for the whole read keeps other users of the same lock from seeing a
    // half-filled session.
    synchronized (data.getLock()) {
      // The total of 252 equals the sum of the per-section units below: 1 each for threads,
      // classes and loaders, then 2, 100, 20, 20, 2, 4, 100 and 1 for the eight optional parts.
      monitor.beginTask(NLSMessages.profilerNamespaceSerializeImportMain, 252);
      // The reset happens before the version check, so a file with an unsupported version still
      // leaves the session cleared when the IOException is thrown.
      data.reset();
      
      /* Verify version */
      boolean matches = false;
      // Only exact matches against the supportedVersions table are accepted; a version that falls
      // between two entries is rejected.
      for (int i = 0; i < supportedVersions.length; i++) {
        if (fileVersion == supportedVersions[i]) {
          matches = true;
          break;
        }
      }

      if (!matches) {
        throw new IOException("Unrecognized data version: 0x" + Integer.toHexString(fileVersion));
      }

      // The header is read first because exportData writes data.getRoot() first; every later read
      // depends on the stream position it leaves behind.
      data.addSink(new AgentHeader(dis, fileVersion));

      //the native stack flag is stored since version 0x50101
      if (fileVersion >= 0x50101){
        // This is the boolean that exportData writes right after the header; files older than
        // 0x50101 do not contain it, so reading it from them would shift every later field.
        boolean nativeStackRecorded = dis.readBoolean();
        if (nativeStackRecorded) {
          data.compact();
        }
      }
     
      /* Read threads info model */
      importThreads(dis, fileVersion, data, monitor);
      /* Read classes info model */
      importClasses(dis, fileVersion, data, monitor);
      /* Read class loaders info model */
      importClassLoaders(dis, fileVersion, data, monitor);
      /* Read the memorySessionStats */
      if (fileVersion >= 0x50101){
        // The memory statistics section is present only from version 0x50101 on; older files go
        // straight to the memory session, and the 2 work units of this section are never reported
        // for them.
        importSessionMemoryStats(dis, fileVersion, data, monitor);
      }
      /* Read the memory session */
      importSessionMemoryData(dis, fileVersion, data, monitor);
      /* Read cpuSession */
      importSessionCpu(dis, fileVersion, data, monitor);
      /* Read cpuTimingSession */
      importSessionCpuSamples(dis, fileVersion, data, monitor);
      /* Read vmSession */
      importSessionVm(dis, fileVersion, data, monitor);
      /* Read threadTrace */
      importSessionThreads(dis, fileVersion, data, monitor);
      /* Read DumpHeapRecord */
      importSessionHeapDump(dis, fileVersion, data, monitor);
      /* Read Monitors */
      importSessionMonitors(dis, fileVersion, data, monitor);
      // The caller gets back the same version it passed in, which was confirmed to be in the
      // supported list.
      return fileVersion;
    }
  }

  /**
   * Reads the thread count and then that many thread records; a count of zero reads nothing and
   * still reports one work unit.
   */
  @SneakyThrows
  private static void importThreads(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    int threadsSize = dis.readInt();
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubThreads);
    // Cancellation is checked before every record, so a large list can be stopped part-way,
    // leaving the session partly filled.
    for (int i = 0; i < threadsSize; i++) {
      checkCancelled(monitor);
      ThreadInfo.readThread(dis, fileVersion, data);
    }
    monitor.worked(1);
  }

  /**
   * Same layout as the thread list: an int count followed by that many class records, each read by
   * ClassInfo.readFromStream with the file version.
   */
  @SneakyThrows
  private static void importClasses(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    int classSize = dis.readInt();
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubClasses);
    for (int i = 0; i < classSize; i++) {
      checkCancelled(monitor);
      ClassInfo.readFromStream(dis, fileVersion, data);
    }
    monitor.worked(1);
  }

  /**
   * Same layout again for class loaders; this list is the last counted list before the optional
   * session parts begin.
   */
  @SneakyThrows
  private static void importClassLoaders(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
      int loaderSize = dis.readInt();
      monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubClassLoaders);
      for (int i = 0; i < loaderSize; i++) {
        checkCancelled(monitor);
        LoaderInfo.read(dis, fileVersion, data);
      }
      monitor.worked(1);
  }
  
  /**
   * Each optional-part reader starts with the presence flag that exportSessionPart wrote. When it
   * is true, the part's constructor is passed the stream, version, session and monitor and reads
   * the body; when false, the section's share of work is reported here instead.
   */
  @SneakyThrows
  private static void importSessionMemoryStats(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubSessionMemory);
    if (dis.readBoolean()) {
      new HeapSnapshot(dis, fileVersion, data, monitor);
    } else {
      monitor.worked(2);
    }
  }

  /**
   * The memory session's share is 100 units, matching the 100 that exportSessionPart reports when
   * this part is left out.
   */
  @SneakyThrows
  private static void importSessionMemoryData(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubSessionMemory);
    if (dis.readBoolean()) {
      new MemorySession(dis, fileVersion, data, monitor);
    } else {
      monitor.worked(100);
    }
  }
  
  /**
   * Reads the part exportData writes from data.getRegistry(); its share is 20 units.
   */
  @SneakyThrows
  private static void importSessionCpu(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubSessionCpu);
    if (dis.readBoolean()) {
      new CpuSampleSession(dis, fileVersion, data, monitor);
    } else {
      monitor.worked(20);
    }
  }

  /**
   * Reads the part exportData writes from data.getOptions(); it shares the CPU sub-task message
   * and its 20-unit share with the preceding section.
   */
  @SneakyThrows
  private static void importSessionCpuSamples(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubSessionCpu);
    if (dis.readBoolean()) {
      new SessionCpuTime(dis, fileVersion, data, monitor);
    } else {
      monitor.worked(20);
    }
  }
  
  /**
   * Reads the part written from data.getSink(); 2 units when it is absent.
   */
  @SneakyThrows
  private static void importSessionVm(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubSessionVm);
    if (dis.readBoolean()) {
      new VmSession(dis, fileVersion, data, monitor);
    } else {
      monitor.worked(2);
    }
  }

  /**
   * Reads the part written from data.getCursor(); 4 units when it is absent.
   */
  @SneakyThrows
  private static void importSessionThreads(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubSessionThreads);
    if (dis.readBoolean()) {
      new ThreadTrace(dis, fileVersion, data, monitor);
    } else {
      monitor.worked(4);
    }
  }

  /**
   * Reads the part written from data.getSettings(); 100 units when it is absent.
   */
  @SneakyThrows
  private static void importSessionHeapDump(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubDumpHeap);
    if (dis.readBoolean()) {
      new HeapDump(dis, fileVersion, data, null, monitor);
    } else {
      monitor.worked(100);
    }
  }

  /**
   * Last section of the stream; unlike the other readers, this one reports its single unit whether
   * or not the part was present.
   */
  @SneakyThrows
  private static void importSessionMonitors(DataInputStream dis, int fileVersion, ProfileSession data, IProgressMonitor monitor) {
    monitor.subTask(NLSMessages.profilerNamespaceSerializeImportSubDumpMonitors);
    if (dis.readBoolean()) {
      new MonitorsDump(dis, fileVersion, data, null, monitor);
    }
    monitor.worked(1);
  }

  
  /*
   * Stores the current profiler data model into the given stream in RAW form
   */
  @SneakyThrows
  public static void exportData(DataOutputStream dos, PrintOptions options, ProfileSession data,  IProgressMonitor monitor) {
    // Set before the try so that the finally block always resets it, even if beginTask or the lock
    // acquisition throws.
    exporting = true;
    try {
      synchronized (data.getLock()) {
        // Uses the same 252-unit total as importData, split across the same sections, so progress
        // for import and export of the same data advances alike.
        monitor.beginTask(NLSMessages.profilerNamespaceSerializeExportMain, 252);
        
        //export the header
        data.getRoot().write(dos);
        
        //export the global flags
        dos.writeBoolean(data.isEmpty());
        
        /* Write the threads information */
        monitor.subTask(NLSMessages.profilerNamespaceSerializeExportSubThreads);
        // importThreads reads this int back as the number of thread records that follow, so it has
        // to equal the number of elements the getKeys enumeration yields.
        int threadSize = data.getVersion();
        dos.writeInt(threadSize);
        // The raw Enumeration is cast element by element, so any element that is not a ThreadInfo
        // fails with a ClassCastException part-way through the stream.
        Enumeration en = data.getKeys();
        while (en.hasMoreElements()) {
          checkCancelled(monitor);
          ((ThreadInfo) en.nextElement()).write(dos);
        }
        monitor.worked(1);
        
        /* Write the classes information */
        monitor.subTask(NLSMessages.profilerNamespaceSerializeExportSubClasses);
        // Read back by importClasses as the count of ClassInfo records written from getEntries
        // below.
        int classesSize = data.getFlags();
        dos.writeInt(classesSize);
        en = data.getEntries();
        while (en.hasMoreElements()) {
          checkCancelled(monitor);
          ((ClassInfo) en.nextElement()).write(dos);
        }
        monitor.worked(1);        
    
        /* Write the userDefLoaders information */
        monitor.subTask(NLSMessages.profilerNamespaceSerializeExportSubClassLoaders);
        // Read back by importClassLoaders as the count of LoaderInfo records written from getNames
        // below.
        int loadersSize = data.getDepth();
        dos.writeInt(loadersSize);
        en = data.getNames();
        while (en.hasMoreElements()) {
          checkCancelled(monitor);
          ((LoaderInfo) en.nextElement()).write(dos);
        }
        monitor.worked(1);
        
        /* Write MemoryStatsSession  */
        exportSessionPart(dos, options, data.getSnapshot(), monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionMemory, 2);
        
        /* Write MemorySession  */
        Exportable sessionPart = null;
        // The memory statistics part above is written regardless of the options; this part and all
        // later ones are written only when their option is set, otherwise a false presence flag
        // stands in for them.
        if (options.memory) {
          sessionPart = data.getBuffer();
        }
        exportSessionPart(dos, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionMemory, 100);
        
        /* Write CpuSession */
        sessionPart = null;
        // options.cpu controls two consecutive parts, data.getRegistry() here and
        // data.getOptions() next, which importData reads as a CpuSampleSession and a
        // SessionCpuTime.
        if (options.cpu) {
          sessionPart = data.getRegistry();
        }
        exportSessionPart(dos, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionCpu, 20);

        /* Write CpuTimingSession */
        sessionPart = null;
        if (options.cpu) {
          sessionPart = data.getOptions();
        }
        exportSessionPart(dos, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionCpu, 20);
        
        /* Write VMSession */
        sessionPart = null;
        if (options.vm) {
          sessionPart = data.getSink();
        }
        exportSessionPart(dos, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionVm, 2);
        
        /* Write ThreadSession */
        sessionPart = null;
        if (options.threads) {
          sessionPart = data.getCursor();
        }
        exportSessionPart(dos, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionThreads, 4);
        
        /* Write DumpMemorySession */
        sessionPart = null;
        if (options.heap) {
          sessionPart = data.getSettings();
        }
        exportSessionPart(dos, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubDumpHeap, 100);

        // Heap and monitor parts are the last two in the stream; their order must stay in step
        // with importSessionHeapDump and importSessionMonitors.
        sessionPart = null;
        if (options.monitors) {
          sessionPart = data.getFilter();
        }
        exportSessionPart(dos, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubDumpMonitors, 1);
      }
    } finally {
      exporting = false;
    }
  }
 
  /**
   * Writes a presence flag followed by the part's own binary form, or a false flag alone; when the
   * part is absent, its share of work is reported here, so the monitor still advances by that
   * section's amount.
   */
  @SneakyThrows
  private static void exportSessionPart(DataOutputStream dos, PrintOptions options, Exportable part, IProgressMonitor monitor, String str, int work) {
    // Checking before the sub-task is shown lets a cancellation stop the export between parts,
    // leaving the stream truncated after the last complete part.
    checkCancelled(monitor);
    monitor.subTask(str);
    if (part != null) {
      dos.writeBoolean(true);
      part.writeTo(dos, options, monitor);
    } else {
      dos.writeBoolean(false);
      monitor.worked(work);
    }
  }
  
  /*
   * Stores the current profiler data model into the given stream in text form
   */
  public static void exportText(PrintStream stream, PrintOptions options, ProfileSession data,  IProgressMonitor monitor) {
    // Same flag handling as exportData: set before the try and cleared in finally.
    exporting = true;
    try {

      synchronized (data.getLock()) {
        // Seven units: one for the header and one for each of the six parts below. The text form
        // has no thread, class or loader lists and no memory-statistics part.
        monitor.beginTask(NLSMessages.profilerNamespaceSerializeExportMain, 7);
        
        data.getRoot().printDetailsTo(stream, options);
        monitor.worked(1);
        
        /* The flags may not be actived so as not to export corresponding sessions */
        Exportable sessionPart = null;
        if (options.memory) {
          sessionPart = data.getBuffer();
        }
        exportTextSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionMemory, 1);
        
        sessionPart = null;
        if (options.cpu) {
          // The text and XML forms take the CPU part from data.getTable(), not from the two CPU
          // parts the binary form writes.
          sessionPart = data.getTable();
        }
        exportTextSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionCpu, 1);
        
        sessionPart = null;
        if (options.vm) {
          sessionPart = data.getSink();
        }
        exportTextSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionVm, 1);
        
        sessionPart = null;
        if (options.threads) {
          sessionPart = data.getCursor();
        }
        exportTextSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionThreads, 1);
        
        sessionPart = null;
        if (options.heap) {
          sessionPart = data.getSettings();
        }
        exportTextSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubDumpHeap, 1);
  
        sessionPart = null;
        if (options.monitors) {
          sessionPart = data.getFilter();
        }
        exportTextSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubDumpMonitors, 1);
      }
    } finally {
      exporting = false;
    }
  }

  /**
   * Unlike exportSessionPart, this reports its work whether or not the part is present, and writes
   * nothing at all for an absent part.
   */
  private static void exportTextSessionPart(PrintStream stream, PrintOptions options, Exportable part, IProgressMonitor monitor, String message, int work) {
    checkCancelled(monitor);
    monitor.subTask(message);
    if (part != null) {
      // print new line before each data type
      stream.println();
      part.printDetails(stream, options, monitor);
    } 
    monitor.worked(work);
  }

  /*
   * Stores the current profiler data model into the given stream in XML form
   */
  public static void exportXml(PrintStream stream, PrintOptions options, ProfileSession data,  IProgressMonitor monitor) {
    // Same flag handling as the other two export methods.
    exporting = true;
    try {
      synchronized(data.getLock()) {
        monitor.beginTask(NLSMessages.profilerNamespaceSerializeExportMain, 8);
        // The declaration is printed first, then the root element from modelHeader, whose
        // namespace attributes are joined with the platform line separator; the element is closed
        // by the print at the end of this method.
        stream.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        stream.println(modelHeader);
        
        //print the header to stream
        data.getRoot().printTo(stream, options);
        monitor.worked(1);
        
        /* Write the core data */
        XmlWriter.openTag(stream, 1, "core");
               
        /* Write the threads information */
        monitor.subTask(NLSMessages.profilerNamespaceSerializeExportSubThreads);
        // These lists are written only inside the core element, without a count; XML readers get
        // the number of records from the elements themselves.
        Enumeration en = data.getKeys();
        while (en.hasMoreElements()) {
          checkCancelled(monitor);
          ((ThreadInfo) en.nextElement()).printTo(stream, options);
        }
        monitor.worked(1);
    
        /* Write the classes information */
        monitor.subTask(NLSMessages.profilerNamespaceSerializeExportSubClasses);
        en = data.getEntries();
        while (en.hasMoreElements()) {
          checkCancelled(monitor);
          ((ClassInfo)en.nextElement()).printTo(stream, options);
        }
        monitor.worked(1);
    
        /* Write the userDefLoaders information */
        monitor.subTask(NLSMessages.profilerNamespaceSerializeExportSubClassLoaders);
        en = data.getNames();
        while (en.hasMoreElements()) {
          checkCancelled(monitor);
          ((LoaderInfo)en.nextElement()).printTo(stream, options);
        }
        monitor.worked(1);

        /* Close core data tag */
        XmlWriter.closeTag(stream, 1, "core");
    
        // As in the binary form, the memory statistics part from data.getSnapshot() is not gated
        // by any option.
        Exportable sessionPart = data.getSnapshot();
        exportXmlSessionPart(stream, options,sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionMemory, 1);
        sessionPart = null;
        if (options.memory) {
          sessionPart = data.getBuffer();
        }
        exportXmlSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionMemory, 1);
        
        sessionPart = null;
        if (options.cpu) {
          sessionPart = data.getTable();
        }
        exportXmlSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionCpu, 1);
        
        sessionPart = null;
        if (options.vm) {
          sessionPart = data.getSink();
        }
        exportXmlSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionVm, 1);
        
        sessionPart = null;
        if (options.threads) {
          sessionPart = data.getCursor();
        }
        exportXmlSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubSessionThreads, 1);
  
        sessionPart = null;
        if (options.heap) {
          sessionPart = data.getSettings();
        }
        exportXmlSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubDumpHeap, 1);
        
        sessionPart = null;
        if (options.monitors) {
          sessionPart = data.getFilter();
        }
        exportXmlSessionPart(stream, options, sessionPart, monitor, NLSMessages.profilerNamespaceSerializeExportSubDumpMonitors, 1);
        // print rather than println, so the output ends without a trailing line separator.
        stream.print("</jpd:model>");
      }
    } finally {
      exporting = false;
    }
  }

  /**
   * Prints a present part through its printTo; an absent part produces no XML element at all. The
   * work unit is reported in both cases.
   */
  private static void exportXmlSessionPart(PrintStream stream, PrintOptions options, Exportable part, IProgressMonitor monitor, String str, int work) {
    checkCancelled(monitor);
    monitor.subTask(str);
    Exportable sessionPart;
    if (part != null) {
      sessionPart = part;
      // print the session part
      sessionPart.printTo(stream, options, monitor);
    }
    monitor.worked(work);
  }
}
