/*
 * Supplies the program's display text as static String fields that all receive their values in one
 * pass when the class is initialized. No setup call is needed: the first read of any field
 * triggers class initialization, which the JVM runs once, and a thread that reads a field while
 * another thread is initializing the class waits until every field is set. After that the fields
 * serve as shared constants that callers read directly. Changing wording belongs in the properties
 * bundle. Adding a message needs both a new field here and a matching key there.
 */
package com.zalnoren.profiler;

import org.eclipse.osgi.util.NLS;

/**
 * Holds the plugin's user-visible strings. Each public static String field is filled by reflection
 * when the class is first initialized. The static block at the end passes this class to
 * NLS.initializeMessages. NLS then loads the properties bundle "com.zalnoren.profiler.messages" and
 * copies each key's value into the field with exactly the same name. Reading any field here is
 * enough to trigger that load. Keep the fields public, static and non-final. NLS assigns them
 * reflectively, so a final or non-public field is not filled and keeps its default value.
 */
public final class NLSMessages extends NLS {

  /**
   * The field name is the lookup key and must match exactly, including case, so a bundle line
   * reading messagetitle or MessageTitle would not reach this field. Declaration order and the
   * grouping comments have no effect on lookup, because NLS finds each field by its name alone.
   */
  public static String messageTitle;

  /**
   * When the bundle holds no key for a field, NLS does not leave it null. It stores a text of the
   * form NLS missing message: inputError in: followed by the bundle name. A forgotten key
   * therefore shows up as that text wherever the field is displayed, not as a
   * NullPointerException.
   */
  public static String inputError;

  public static String exportError;

  /**
   * Shared prefixes such as exportError, exportErrorLaunch and exportErrorLaunchConfig create no
   * hierarchy or fallback in NLS. Each is an independent key, so a missing exportErrorLaunchKey
   * entry yields the missing-message text even when exportError is present.
   */
  public static String exportErrorLaunch;

  public static String exportErrorLaunchConfig;

  public static String exportErrorLaunchKey;

  public static String importError;

  public static String importErrorEntry;

  // Warning messages
  public static String warningHeapDumpFailed;
  
  /**
   * warningHeapDumpFailed and warningHeapDumpFailedNS are looked up separately. NLS never falls
   * back from one to the other, so each needs its own entry in the base bundle.
   */
  public static String warningHeapDumpFailedNS;

  public static String warningMonitorsDumpFailed;
  
  public static String warningMonitorsDumpFailedNS;

  public static String warningMemUsageAlarming;

  public static String warningMemUsageCritical;

  public static String warningEvaluationTimeout;

  public static String warningEvaluationFunction;

  /**
   * A value may carry {0}-style arguments, which NLS.bind substitutes at the call site. The field
   * itself holds the raw pattern, so code that shows the field directly instead of passing it
   * through bind displays any braces literally.
   */
  public static String questionClearFilters;

  public static String versionExpired;

  public static String noFreeSocket;

  public static String agentUnknown;

  public static String agentUnsupportedVersion;

  public static String establishingConnection;

  public static String failedToConnectToRemoteVm;

  /**
   * These are ordinary mutable statics. Assigning to one at runtime changes the text for every
   * reader in the JVM and is not undone by anything in this class, so treat every field as
   * read-only once initialization has finished.
   */
  public static String vmUnsupportedVersion;

  public static String vmUnsupported64bitVersion;

  // Launch
  public static String startRemoteApplication;

  /**
   * NLS reads the variants for the default locale from the most specific file to the base file,
   * for example a _de_CH file, then _de, then the unsuffixed one. The first file that has a key
   * wins. A translation may therefore omit keys, and those fields take the text from a more
   * general file.
   */
  public static String waitForApplication;

  public static String failedToConnectApplication;

  // Class provider
  public static String packagePrimitive;

  /**
   * Giving a field an initializer does not provide a fallback. Field initializers above the static
   * block run before it. NLS then overwrites the field with the bundle value or, when the key is
   * absent, with its missing-message text.
   */
  public static String packageDefault;

  public static String bundleSystem;

  public static String classLoaderSystem;

  public static String classProviderTag;

  public static String classProviderNewTag;

  // Profiler error codes
  public static String toStringWait;

  /**
   * Keys in the bundle that match no field are ignored, so deleting a field here leaves its bundle
   * entry harmless but dead. Renaming a field through refactoring leaves the old key behind. The
   * new name then picks up the missing-message text at runtime, and no compile error points to it.
   */
  public static String toStringErrGeneral;

  public static String toStringErrGc;

  public static String toStringErrVmNotSupp;

  public static String toStringErrBuffer;

  public static String toStringErrNotFound;

  public static String toStringErrUnav;

  public static String toStringErrUnavReason;

  public static String toStringErrVerReason;

  // Agent schema id
  public static String schemaUnknown;

  // Profiler model unknown objects
  public static String unknownThread;

  /**
   * Java forbids two fields with one name, so each key maps to at most one field. If the bundle
   * lists the same key twice, only one of its values reaches the field, so keep keys unique there
   * as well.
   */
  public static String unknownThreadGroup;

  public static String unknownClass;

  public static String unknownMethod;

  public static String unknownClassLoader;

  public static String unknownTrace;

  public static String unknownFrame;

  public static String unknownMonitor;

  public static String unknownField;

  // Profiler model frame types
  public static String frameUnknown;

  /**
   * A key given with an empty value, as in frameCompiledMethod=, counts as present. The field then
   * becomes an empty string, and the missing-message text does not appear.
   */
  public static String frameCompiledMethod;

  public static String frameNativeMethod;

  // Profiler model heap root types
  public static String heapRootJavaFrame;

  public static String heapRootJniGlobal;

  public static String heapRootJniLocal;

  public static String heapRootMonitorUsed;

  public static String heapRootNativeStack;

  public static String heapRootSystemClass;

  public static String heapRootConstantPool;

  public static String heapRootThreadBlock;

  public static String heapRootUnknownRoot;

  public static String canvasLockScroll;

  // Profiler options
  public static String profilerOptionsTabTitle;

  public static String profilerOptionsProfGroup;

  public static String profilerOptionsChkEnableMemory;

  public static String profilerOptionsChkEnableCpu;

  public static String profilerOptionsLabelEnableVm;

  public static String profilerOptionsLabelEnableThread;

  public static String profilerOptionsLabelStackDepth;

  public static String profilerOptionsLabelKeepTemps;

  public static String profilerOptionsLabelUseJvmpi;

  public static String profilerOptionsLabelUseJvmti;

  public static String profilerOptionsLabelUseDefault;

  public static String profilerOptionsSocketListenConnector;

  public static String profilerOptionsIPCConnector;

  public static String profilerOptionsErrJvmpiSupport;

  public static String profilerOptionsErrJvmtiSupport;

  public static String profilerOptionsErrWorkingCopy;

  public static String profilerOptionsErrBothModules;

  // Profiler triggers
  public static String triggersTabTabTitle;

  public static String triggersTabBtnAdd;

  /**
   * Field names such as triggersTabBtnDpl are keys exactly as written. The bundle must use the
   * identical spelling, abbreviation included, or the field falls back to the missing-message
   * text.
   */
  public static String triggersTabBtnDpl;

  public static String triggersTabBtnRem;

  public static String triggersTabColClassName;

  public static String triggersTabColMethod;

  public static String triggersTabColEvent;

  public static String triggersTabColAction;

  public static String triggersTabBrowseClassMsg;

  public static String triggersTabBrowseMethodMsg;

  public static String triggersTabBrowseAllMethods;

  public static String triggersTabInvalidClassEmptyMsg;

  public static String triggersTabNotFoundClassMsg;

  /**
   * Names like triggersTabNotFoundClassMsg and triggersTabNotFoundClassMsg1 are two unrelated keys
   * to NLS. The trailing digit implies no ordering or fallback, and each needs its own bundle
   * entry.
   */
  public static String triggersTabNotFoundClassMsg1;

  public static String triggersTabInvalidClassMsg;

  public static String triggersTabInvalidClassMsg1;

  public static String triggersTabNotFoundMethodMsg;

  public static String triggersTabNotFoundMethodMsg1;

  public static String triggersTabInvalidMethodMsg;

  public static String triggersTabInvalidMethodMsg1;

  public static String triggersTabDuplicateFilter;

  public static String triggersTabNotWildcardMethod;

  public static String triggersTabEventEntry;

  public static String triggersTabEventExit;

  public static String triggersTabActionStop;

  public static String triggersTabActionGc;

  public static String triggersTabActionSuspend;

  public static String triggersTabActionMemStart;

  public static String triggersTabActionMemCont;

  public static String triggersTabActionMemEnd;

  public static String triggersTabActionCpuSampleStart;

  public static String triggersTabActionCpuSampleCont;

  public static String triggersTabActionCpuSampleEnd;

  public static String triggersTabActionCpuTimeStart;

  public static String triggersTabActionCpuTimeCont;

  public static String triggersTabActionCpuTimeEnd;

  public static String triggersTabActionMonStart;

  public static String triggersTabActionMonCont;

  public static String triggersTabActionMonEnd;

  public static String triggersTabActionVmStart;

  public static String triggersTabActionVmCont;

  public static String triggersTabActionVmEnd;

  public static String triggersTabActionDumpHeap;

  public static String triggersTabActionDumpMonitors;

  public static String triggersTabActionMarkStart;

  public static String triggersTabActionMarkCont;

  public static String triggersTabActionMarkEnd;

  public static String triggersTabActionMarkReset;

  public static String triggersTabActionExportData;

  public static String triggersTabActionExportXml;

  public static String triggersTabActionExportText;

  // Profiler registration
  public static String registrationInfoDialogTitleWarning;

  /**
   * A long value can be split across lines in the bundle by ending a line with a backslash.
   * Properties loading joins the pieces and drops the leading whitespace of each continued line,
   * so a space needed between two words must sit before the backslash.
   */
  public static String registrationInfoDialogDescriptionWarning;

  public static String registrationInfoDialogCertProductName;

  public static String registrationInfoDialogCertProductVer;

  public static String registrationInfoDialogCertSerialNum;

  public static String registrationInfoDialogCertRegKey;

  public static String registrationInfoDialogBtnCopy;

  // Profiler namespace serializer
  // Export
  public static String profilerNamespaceSerializeExportMain;

  public static String profilerNamespaceSerializeExportSubThreads;

  public static String profilerNamespaceSerializeExportSubClasses;

  public static String profilerNamespaceSerializeExportSubClassLoaders;

  public static String profilerNamespaceSerializeExportSubSessionMemory;

  public static String profilerNamespaceSerializeExportSubSessionCpu;

  public static String profilerNamespaceSerializeExportSubSessionVm;

  public static String profilerNamespaceSerializeExportSubSessionThreads;

  public static String profilerNamespaceSerializeExportSubDumpHeap;

  public static String profilerNamespaceSerializeExportSubDumpMonitors;

  // Import
  public static String profilerNamespaceSerializeImportMain;

  public static String profilerNamespaceSerializeImportSubThreads;

  public static String profilerNamespaceSerializeImportSubClasses;

  public static String profilerNamespaceSerializeImportSubClassLoaders;

  public static String profilerNamespaceSerializeImportSubSessionMemory;

  public static String profilerNamespaceSerializeImportSubSessionCpu;

  public static String profilerNamespaceSerializeImportSubSessionVm;

  public static String profilerNamespaceSerializeImportSubSessionThreads;

  public static String profilerNamespaceSerializeImportSubDumpHeap;

  public static String profilerNamespaceSerializeImportSubDumpMonitors;

  // Data presentation
  // Profiler
  public static String profilerHeader1;

  /**
   * profilerHeader1 through profilerHeader5 are five separate fields, not an array. NLS has no
   * indexed lookup, so code that needs them in sequence must name each field. Adding a sixth
   * header means adding both a field and a key.
   */
  public static String profilerHeader2;

  public static String profilerHeader3;

  public static String profilerHeader4;

  public static String profilerHeader5;

  // Session
  public static String sessionBaseHeader;

  public static String sessionMemHeader;

  public static String sessionMemColumns;

  public static String sessionMemFooter;

  public static String sessionCpuSampleHeader;

  public static String sessionCpuSampleColumns;

  public static String sessionCpuSampleFooter;

  public static String sessionCpuTimeHeader;

  public static String sessionCpuTimeColumns;

  public static String sessionCpuTimeFooter;

  public static String sessionVmHeader;

  public static String sessionVmColumns;

  public static String sessionVmFooter;

  public static String sessionThreadsHeader;

  public static String sessionThreadsColumns;

  public static String sessionThreadsMonEnter;

  public static String sessionThreadsMonEntered;

  public static String sessionThreadsMonExit;

  public static String sessionThreadsMonSleep;

  public static String sessionThreadsMonSleeped;

  public static String sessionThreadsMonWait;

  public static String sessionThreadsMonWaited;

  public static String sessionThreadsFooter;

  // Dump
  public static String dumpBaseHeader;

  public static String dumpHeapHeader;

  public static String dumpHeapFooter;

  public static String dumpMonitorsHeader;

  public static String dumpMonitorsFooter;

  public static String dumpMonitorsRawMonitor;

  public static String dumpMonitorsOwned;

  public static String dumpMonitorsUnowned;

  public static String dumpMonitorsWaitEnter;

  public static String dumpMonitorsWaitNotify;

  public static String dumpMonitorsStatus;

  public static String dumpMonitorsStatusSuspended;

  public static String dumpMonitorsStatusInterrupted;

  public static String dumpMonitorsStatusRunning;

  public static String dumpMonitorsStatusMonWait;

  public static String dumpMonitorsStatusCondvarWait;

  public static String dumpMonitorsStatusUnknown;

  public static String dumpMonitorsDeadlock;

  public static String dumpMonitorsDeadlockWait;

  public static String dumpMonitorsDeadlockOwned;

  // Perspective manager
  public static String perspectiveManagerSwitch;

  /**
   * Reading any single field, this one included, loads and assigns every field in the class at
   * once. There is no lazy lookup per field, so the cost of reading the whole bundle is paid on
   * the first access.
   */
  public static String perspectiveManagerLaunch;

  // Launcher description
  public static String perspectiveManagerLaunchDescription;

  // Relaunch action
  public static String relaunchActionLabel;

  // Data export dialog
  public static String dataExportDialogTitle;

  public static String dataExportDialogLabelFileName;

  public static String dataExportDialogBtnBrowse;

  public static String dataExportDialogBtnExport;

  public static String dataExportDialogGroupMemory;

  public static String dataExportDialogChkMemory;

  public static String dataExportDialogGroupCpu;

  public static String dataExportDialogChkCpu;

  public static String dataExportDialogGroupVm;

  public static String dataExportDialogChkVm;

  public static String dataExportDialogGroupThreads;

  public static String dataExportDialogChkThreads;

  public static String dataExportDialogGroupHeap;

  public static String dataExportDialogChkHeap;

  public static String dataExportDialogGroupMonitors;

  public static String dataExportDialogChkMonitors;

  public static String dataExportDialogAddExtensionToName;

  public static String dataExportDialogFileExistsError;

  // Data export as XML dialog
  public static String dataExportAsXmlDialogTitle;

  public static String dataExportAsXmlDialogGroupGeneral;

  public static String dataExportAsXmlDialogChkStackTrace;

  public static String dataExportAsXmlDialogChkBackTrace;

  // Data export as text dialog
  public static String dataExportAsTextDialogTitle;

  public static String dataExportAsTextDialogLabelDelimiter;

  public static String dataExportAsTextDialogChkHeapOutRefs;

  // Find dialog
  public static String findDialogTitle;

  public static String findDialogLabelFind;

  public static String findDialogGroupOptions;

  public static String findDialogCheckMatchCase;

  public static String findDialogCheckWholeWord;

  public static String findDialogBtnFind;

  public static String findDialogMessageNotFound;

  public static String findDialogEndOfTree;

  // Thread info dialog
  public static String threadInfoDialogTitle;

  public static String threadInfoDialogColTime;

  public static String threadInfoDialogColEvent;

  public static String threadInfoDialogThreadStart;

  public static String threadInfoDialogThreadEnd;

  public static String threadInfoDialogSessionStart;

  public static String threadInfoDialogSessionEnd;

  public static String threadInfoDialogSessionContinue;

  public static String threadInfoDialogApplicationSuspend;

  public static String threadInfoDialogApplicationResume;

  public static String threadInfoDialogShowSourceAction;

  public static String threadInfoDialogCopyRowAction;

  public static String threadInfoDialogCopyStackTraceAction;

  // Tree table
  // Labels
  public static String treeTableNotSupported;

  public static String treeTableNoDataAvailable;

  public static String treeTableFilterString;

  public static String treeTableFilterInt;

  // Actions
  public static String treeTableColumnsAction;

  public static String treeTableShowAllAction;

  public static String treeTableRestoreDefaultsAction;

  public static String treeTableSortAction;

  /**
   * Because each key must also be a Java identifier to have a field, keys meant for this class
   * cannot contain dots or dashes. A bundle key like a.b has no field to land in and is ignored.
   */
  public static String treeTableSort2Action;

  public static String treeTableSortAscending;

  public static String treeTableCollapseAllAction;

  public static String treeTableCopyAction;

  public static String treeTableCopyExpandedRowsAction;

  public static String treeTableCopyAllRowsAction;

  public static String treeTableCopySelectedRowsAction;

  public static String treeTableCopyAllocationStackAction;

  public static String treeTableCopyTraceStackAction;

  public static String treeTableCopyCellDataAction;

  public static String treeTableClearFiltersAction;

  public static String treeTableFindAction;

  public static String treeTableFindNextAction;

  public static String treeTableShowSourceClassAction;

  public static String treeTableShowSourceMethodAction;

  public static String treeTableShowSourceFieldAction;

  public static String treeTableShowSourceLineAction;

  public static String treeTableGoToAction;

  public static String treeTableFindInClassesAction;

  public static String treeTableFindInObjectsAction;

  public static String treeTableFindInHeapAction;

  public static String treeTableFindInHeapUpdAction;

  public static String treeTableFindInMemCallTreeAction;

  public static String treeTableFindInMemHotSpotsAction;

  public static String treeTableFindInCpuCallTreeAction;

  public static String treeTableFindInCpuHotSpotsAction;

  public static String treeTableFindInThreadsAction;

  public static String treeTableFindInBundlesAction;

  public static String treeTableFindInBundlesMemCallTreeAction;

  public static String treeTableFindInBundlesCpuCallTreeAction;

  public static String treeTableFindInMonitorsAction;

  public static String treeTableFilterObjectsAction;

  public static String treeTableFilterMemCallTreeAction;

  public static String treeTableFilterMemHotSpotsAction;

  public static String treeTableFilterCpuCallTreeAction;

  public static String treeTableFilterCpuHotSpotsAction;

  public static String treeTableToStringAction;

  public static String treeTableCalculateRetainedSizeAction;

  /**
   * Class initialization is serialized by the JVM. A thread that touches a field while another
   * thread is still inside the static block waits. It never sees a partly filled class except
   * through a cycle of initializers in the same thread.
   */
  public static String treeTableCalculatingRetainedSizeProgress;

  public static String treeTableMoreAction;

  public static String treeTableShowNextAction;

  public static String treeTableGoToPreferenceAction;

  public static String treeTableShowThreadInfoAction;

  public static String treeTableAddToMethodFiltersAction;

  // Source related
  public static String treeTableSourceNotFound;

  public static String treeTableNoTarget;

  public static String treeTableNoLaunch;

  public static String treeTableNoSourceLocator;

  public static String treeTableNoSourceFile;

  public static String treeTableLineNumberOutOfRange;

  public static String treeTableFindFailed;

  // Questions
  public static String treeTableUpdateHeapQuestion;

  public static String treeTableAddToMethodFiltersQuestion;

  // Filter related
  public static String treeTableCustomFilter;

  // Copy signs
  public static String treeTableCopyLevelSign;

  public static String treeTableCopyCollapsedSign;

  public static String treeTableCopyExpandedSign;

  public static String treeTableCopyLeafSign;

  // Process view
  public static String processViewTextTerminated;

  public static String processViewTextDisconnected;

  public static String processViewTargetName;

  public static String processViewTargetNameImported;

  public static String processViewTerminateAndRemove;

  public static String processViewTerminateAndRemoveSelected;

  public static String processViewApplicationSuspended;

  public static String processViewApplicationClient;

  // Abstract view
  public static String abstractViewTotal1;

  public static String abstractViewTotal2;

  public static String abstractViewTotal3;

  public static String abstractViewLimit;

  /**
   * Short values are looked up from the bundle like any other. NLS has no built-in default text,
   * so even a field whose text is the same in every language needs its key in the base file.
   */
  public static String abstractViewNA;

  public static String abstractViewMenuFilterMethodsMem;

  public static String abstractViewMenuFilterMethodsCpu;

  public static String abstractViewMenuEditFilterMethods;

  // Session view
  public static String sessionViewStartAction;

  public static String sessionViewContinueAction;

  public static String sessionViewEndAction;

  // Mark view
  public static String markViewStartAction;

  public static String markViewContinueAction;

  public static String markViewEndAction;

  public static String markViewResetAction;

  // Mem view
  public static String memViewNotStarted;

  public static String memViewNotStopped;

  public static String memViewFilterLive;

  public static String memViewFilterTemps;

  public static String memViewFilterMarkLive;

  public static String memViewFilterMarkTemps;

  public static String memViewTempsKeepAction;

  public static String memViewTempsClearAction;

  // Class view
  public static String classViewColName;

  public static String classViewColClass;

  public static String classViewColPackage;

  public static String classViewColLoader;

  public static String classViewColSize;

  public static String classViewColInsts;

  public static String classViewColFreedSize;

  public static String classViewColFreedInsts;

  public static String classViewColDiffSize;

  public static String classViewColDiffInsts;

  public static String classViewColDiffFreedSize;

  public static String classViewColDiffFreedInsts;

  // Object view
  public static String objectViewColClass;

  public static String objectViewColPackage;

  public static String objectViewColLoader;

  public static String objectViewColSize;

  public static String objectViewColAllocNumber;

  public static String objectViewColTimestamp;

  public static String objectViewColThread;

  public static String objectViewColMethod;

  public static String objectViewColToString;

  // Heap dump view
  public static String heapDumpViewNotStarted;

  /**
   * NLS assigns these fields through reflection, so a search for writes to a field finds no
   * assignment in the code. The only write happens inside NLS while the static block below runs.
   */
  public static String heapDumpViewNotSupported;

  public static String heapDumpViewMenuModeIncoming;

  public static String heapDumpViewMenuModeOutgoing;

  public static String heapDumpViewMenuModeReduced;

  public static String heapDumpViewColObject;

  public static String heapDumpViewColPackage;

  public static String heapDumpViewColLoader;

  public static String heapDumpViewColInsts;

  public static String heapDumpViewColSize;

  public static String heapDumpViewColRefSize;

  // Text fields
  public static String heapDumpViewTextFieldOutgoing;

  public static String heapDumpViewTextFieldIncoming;

  public static String heapDumpViewTextFieldObjArray;

  public static String heapDumpViewTextFieldStatics;

  // Progress
  public static String heapDumpViewProgressMain;

  public static String heapDumpViewProgressRequest;

  public static String heapDumpViewProgressRead;

  // Cpu view
  public static String cpuViewNotStarted;

  public static String cpuViewNotStopped;

  public static String cpuViewNotSupportedRealCpu;

  public static String cpuViewNotSupportedSampling;

  public static String cpuViewNotSupportedTiming;

  // Call tree view
  public static String cpuCallTreeViewColName;

  public static String cpuCallTreeViewColClass;

  public static String cpuCallTreeViewColPackage;

  public static String cpuCallTreeViewColLoader;

  public static String cpuCallTreeViewColTime;

  public static String cpuCallTreeViewColOwnTime;

  public static String cpuCallTreeViewColInv;

  public static String cpuCallTreeViewColAvgTime;

  // Actions
  public static String cpuCallTreeViewMenuModeTiming;

  public static String cpuCallTreeViewMenuModeSampling;

  public static String cpuCallTreeViewMenuRealCpu;

  // 'Unknown' class and/or method
  public static String cpuCallTreeViewUnknownClassMethod;

  // VM info view
  public static String vmInfoViewNotStarted;

  public static String vmInfoViewMemoryNotRunning;

  public static String vmInfoViewTooltip;

  // Legend
  public static String vmInfoViewLegendLiveBytes;

  public static String vmInfoViewLegendMovedBytes;

  public static String vmInfoViewLegendFreedBytes;

  public static String vmInfoViewLegendLiveInsts;

  public static String vmInfoViewLegendMovedInsts;

  public static String vmInfoViewLegendFreedInsts;

  public static String vmInfoViewLegendArrays;

  public static String vmInfoViewLegendNonArrays;

  public static String vmInfoViewLegendThreads;

  public static String vmInfoViewLegendClassLoaders;

  public static String vmInfoViewLegendClasses;

  public static String vmInfoViewLegendUnloadedClasses;

  public static String vmInfoViewLegendGcActivity;
  
  /**
   * A key commented out in the bundle with a leading # or ! counts as absent. This field would
   * then receive the missing-message text.
   */
  public static String vmInfoViewLegendCpuTime;

  // Combos
  public static String vmInfoViewViewComboBytes;

  public static String vmInfoViewViewComboInsts;

  public static String vmInfoViewViewComboArrayBytes;

  public static String vmInfoViewViewComboArrayInsts;

  public static String vmInfoViewViewComboThreads;

  public static String vmInfoViewViewComboClassLoaders;

  public static String vmInfoViewViewComboClasses;

  public static String vmInfoViewViewComboGc;

  public static String vmInfoViewViewComboCpu;

  public static String vmInfoViewScaleComboAll;

  public static String vmInfoViewScaleCombo1min;

  public static String vmInfoViewScaleCombo2min;

  public static String vmInfoViewScaleCombo5min;

  // Threads view
  public static String threadsViewNotStarted;

  public static String threadsViewTooltip;

  // Legend
  public static String threadsViewLegendRun;

  public static String threadsViewLegendBlock;

  public static String threadsViewLegendWait;

  public static String threadsViewLegendSleep;

  public static String threadsViewLegendNoInfo;

  // Combos
  public static String threadsViewScaleComboAll;

  public static String threadsViewScaleCombo10sec;

  /**
   * Fields with identical text, such as the 1min entries for the threads view and the VM info
   * view, still need one key each. NLS has no aliasing, so one key cannot fill two fields.
   */
  public static String threadsViewScaleCombo1min;

  public static String threadsViewScaleCombo2min;

  public static String threadsViewScaleCombo5min;

  // Table columns
  public static String threadsViewColName;

  public static String threadsViewColParent;

  public static String threadsViewColGroup;

  public static String threadsViewColStart;

  public static String threadsViewColEnd;

  public static String threadsViewColRun;

  public static String threadsViewColBlock;

  public static String threadsViewColWait;

  public static String threadsViewColSleep;

  // Monitors dump view
  public static String monitorsDumpViewNotStarted;

  public static String monitorsDumpViewNotSupported;

  // Table columns
  public static String monitorsDumpViewColName;

  public static String monitorsDumpViewOwnsMonitor;

  public static String monitorsDumpViewOwnedThread;

  public static String monitorsDumpViewBlocksMonitor;

  public static String monitorsDumpViewWaitsMonitor;

  public static String monitorsDumpViewBlockedThread;

  public static String monitorsDumpViewWaitedThread;

  public static String monitorsDumpViewLockedTimes;

  // Bundles view
  public static String bundlesViewColName;

  public static String bundlesViewColSize;

  public static String bundlesViewColInsts;

  public static String bundlesViewColTimePrc;

  public static String bundlesViewColTimeMs;

  /**
   * The locale variants are chosen once, during class initialization, from the default locale at
   * that moment. Changing the default locale later does not reload these fields, because the
   * static block never runs again.
   */
  public static String bundlesViewRefreshAction;

  // -------------------
  // Profiler Preference Pages
  // -------------------
  // ProfilerPreferencePage
  public static String profilerPreferencePageCpuMethod;

  public static String profilerPreferencePageCpuTiming;

  public static String profilerPreferencePageCpuTimingFilter;

  public static String profilerPreferencePageCpuSampling;

  public static String profilerPreferencePageCpuSamplingInterval;

  public static String profilerPreferencePageCpuFilterWait;

  public static String profilerPreferencePageCpuUseRealTime;

  public static String profilerPreferencePageCopySettings;

  public static String profilerPreferencePageCopyAddTableHeaders;

  public static String profilerPreferencePageCopyColumnDelimiter;

  public static String profilerPreferencePageLimitSettings;

  public static String profilerPreferencePageLimitChildrenCount;

  public static String profilerPreferencePageLimitFilterHistory;

  public static String profilerPreferencePageViewSettings;

  public static String profilerPreferencePageViewOpenSource;

  public static String profilerPreferencePageViewAddProfilerAction;

  public static String profilerPreferencePageViewShowSystemThreads;

  public static String profilerPreferencePageViewShowQualified;

  public static String profilerPreferencePageViewShowMethodPrecision;

  public static String profilerPreferencePageViewShowLinePrecision;

  public static String profilerPreferencePageViewAutoRefreshInterval;

  public static String profilerPreferencePageDefaultActionSettings;

  public static String profilerPreferencePageDefaultMore;

  public static String profilerPreferencePageDefaultMoreShowN;

  public static String profilerPreferencePageDefaultMoreShowAll;

  public static String profilerPreferencePageDefaultOther;

  public static String profilerPreferencePageDefaultOtherShowSource;

  public static String profilerPreferencePageDefaultOtherExpand;

  public static String profilerPreferencePageWarningSettings;

  public static String profilerPreferencePageWarningAlarmingMemory;

  public static String profilerPreferencePageWarningCriticalMemory;

  /**
   * If the bundle file cannot be found at all, no key gets assigned. NLS then gives every field
   * here its missing-message text, and none of them is left null.
   */
  public static String profilerPreferencePageWarningProfilerHelper;

  // ProfilerColumnPreferencePage
  public static String profilerColumnPreferencePageGeneralSettings;

  public static String profilerColumnPreferencePageGeneralClassLoaders;

  public static String profilerColumnPreferencePageGeneralPackages;

  public static String profilerColumnPreferencePageGeneralClasses;

  public static String profilerColumnPreferencePageMemorySettings;

  public static String profilerColumnPreferencePageMemorySize;

  public static String profilerColumnPreferencePageMemoryInsts;

  public static String profilerColumnPreferencePageMemoryDiff;

  public static String profilerColumnPreferencePageMemoryFreed;

  public static String profilerColumnPreferencePageColumnShow;

  public static String profilerColumnPreferencePageColumnHide;

  public static String profilerColumnPreferencePageColumnUser;

  // ProfilerFiltersPreferencePage
  public static String profilerFiltersPreferencePageChkMethodFilterMem;

  public static String profilerFiltersPreferencePageChkMethodFilterCpu;

  public static String profilerFiltersPreferencePageBtnAdd;

  public static String profilerFiltersPreferencePageBtnEdit;

  public static String profilerFiltersPreferencePageBtnDpl;

  public static String profilerFiltersPreferencePageBtnRem;

  public static String profilerFiltersPreferencePageBtnSel;

  public static String profilerFiltersPreferencePageBtnDesel;

  public static String profilerFiltersPreferencePageColMemEnabled;

  public static String profilerFiltersPreferencePageColCpuEnabled;

  public static String profilerFiltersPreferencePageColClassName;

  /**
   * Keep new fields of type String. NLS stores the loaded text values into them, and the rest of
   * the program reads them as plain strings.
   */
  public static String profilerFiltersPreferencePageColMethod;

  // -------------------
  // Profiler dialogs and wizard pages
  // --------------------
  public static String editFilterDialogNewTitle;

  public static String editFilterDialogEditTitle;

  public static String dataImportTitle;

  public static String dataImportImportDescription;

  public static String dataImportSpecifyFile;

  public static String dataImportFromLabel;

  public static String dataImportBrowseLabel;

  public static String dataImportFileNotExistError;

  public static String dataExportExportDescription;

  public static String dataExportSpecifyFile;

  public static String dataExportNoTargetError;

  /**
   * Static initializers run in textual order, and NLS fills the fields inside the block below.
   * Keep new fields above that block and without initializers. A field placed after the block with
   * an initializer would overwrite the value NLS had just assigned.
   */
  public static String dataExportFileExistsWarning;

  static {

    // initialize resource bundle.
    NLS.initializeMessages("com.zalnoren.profiler.messages", NLSMessages.class);

  }

}
