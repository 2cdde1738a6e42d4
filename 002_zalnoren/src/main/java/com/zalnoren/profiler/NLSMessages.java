/*
 * Holds the profiler's user-visible text as public static String fields that the Eclipse NLS
 * mechanism fills from a properties bundle. Callers read a field such as NLSMessages.Message_title
 * directly; there is no lookup method, and the field name itself is the key. The static block at
 * the end resolves this class's Class object, caches it in nlsClass and hands it to
 * NLS.initializeMessages, which assigns the matching fields by reflection in one step. Because
 * this happens during class initialization, other classes see the fields already assigned on their
 * first read. The fields are shared mutable state: whatever value is stored in one is what every
 * later reader gets.
 */
package com.zalnoren.profiler;

import org.eclipse.osgi.util.NLS;

/**
 * Declared final and never instantiated, since every member is static; extending NLS lets
 * initializeMessages treat this class as the target whose fields it fills. NLS assigns only fields
 * that are public, static and not final, so a new message must be declared the same way as those
 * below.
 */
public final class NLSMessages extends NLS {
  /**
   * The field name is the properties key, matched exactly and case-sensitively, so renaming this
   * field without renaming its key unbinds it. An unbound field is not left null: NLS fills it
   * with a missing-message text that names the key, so the screen shows that text instead of a
   * NullPointerException being thrown.
   */
  public static String Message_title;

  /**
   * Input_error, Export_error and Import_error are separate keys, and NLS gives no meaning to a
   * shared prefix or suffix. Adding a field here without adding its key produces the
   * missing-message text at run time, not a build error.
   */
  public static String Input_error;

  public static String Export_error;

  /**
   * Export_error_launch, Export_error_launch_config and Export_error_launch_key look nested but
   * are flat: NLS binds each one by its full name, and the longer keys never inherit the value of
   * the shorter one.
   */
  public static String Export_error_launch;

  public static String Export_error_launch_config;

  public static String Export_error_launch_key;

  public static String Import_error;

  public static String Import_error_entry;

  /**
   * Each Warning_ field and its NS-suffixed partner are bound on their own, and this class never
   * chooses between them; any such choice is made by the code that reads them.
   */
  public static String Warning_HeapDumpFailed;

  public static String Warning_HeapDumpFailedNS;

  public static String Warning_MonitorsDumpFailed;

  public static String Warning_MonitorsDumpFailedNS;

  public static String Warning_MemUsageAlarming;

  public static String Warning_MemUsageCritical;

  public static String Warning_EvaluationTimeout;

  public static String Warning_EvaluationFunction;

  public static String Question_ClearFilters;

  /**
   * The fields from Version_expired down to Failed_to_connect_application are grouped only for
   * readers. Field order has no effect on binding, so a message can move anywhere in the class and
   * keep its value.
   */
  public static String Version_expired;

  public static String No_free_socket;

  public static String Agent_unknown;

  public static String Agent_unsupported_version;

  public static String Establishing_connection;

  public static String Failed_to_connect_to_remote_VM;

  public static String VM_unsupported_version;

  public static String VM_unsupported_64bit_version;

  public static String Start_remote_application;

  public static String Wait_for_application;

  public static String Failed_to_connect_application;

  /**
   * The value comes from the most specific locale variant of the bundle found for the default
   * locale, with the base file as the fallback. The displayed text can therefore differ per locale
   * while the field stays the same.
   */
  public static String Package_primitive;

  public static String Package_default;

  public static String Bundle_system;

  public static String Class_loader_system;

  public static String Class_provider_tag;

  public static String Class_provider_new_tag;

  /**
   * The To_string_ entries, including the _reason variants, are stored raw. If a value contains
   * {0}-style placeholders, initializeMessages leaves them in the field untouched until a caller
   * formats them, for example with NLS.bind.
   */
  public static String To_string_wait;

  public static String To_string_err_general;

  public static String To_string_err_gc;

  public static String To_string_err_vm_not_supp;

  public static String To_string_err_buffer;

  public static String To_string_err_not_found;

  public static String To_string_err_unav;

  public static String To_string_err_unav_reason;

  public static String To_string_err_ver_reason;

  /**
   * The Unknown_ fields below differ only by suffixes such as _group or _loader, yet each is a
   * separate key. A typo in either the field name or the key produces the missing-message text for
   * that field alone.
   */
  public static String Schema_unknown;

  public static String Unknown_thread;

  public static String Unknown_thread_group;

  public static String Unknown_class;

  public static String Unknown_method;

  public static String Unknown_class_loader;

  public static String Unknown_trace;

  public static String Unknown_frame;

  public static String Unknown_monitor;

  public static String Unknown_field;

  /**
   * Frame_unknown and Unknown_frame are two distinct keys with independent values. Both are
   * resolved during class initialization, so using one in place of the other changes the text
   * shown, not a lookup.
   */
  public static String Frame_unknown;

  public static String Frame_compiled_method;

  public static String Frame_native_method;

  /**
   * There are nine Heap_root_ messages. NLS never creates fields, it only fills declared ones, so
   * a tenth root kind needs both a field here and a key in the bundle.
   */
  public static String Heap_root_java_frame;

  public static String Heap_root_jni_global;

  public static String Heap_root_jni_local;

  public static String Heap_root_monitor_used;

  public static String Heap_root_native_stack;

  public static String Heap_root_system_class;

  public static String Heap_root_constant_pool;

  public static String Heap_root_thread_block;

  public static String Heap_root_unknown_root;

  /**
   * A key left in the bundle after its field is deleted from here is simply not bound to anything.
   * Class initialization still completes.
   */
  public static String Canvas_lock_scroll;

  /**
   * ProfilerOptions
   */
  public static String ProfilerOptions_TabTitle;

  /**
   * A bundle value is read once, when this class is initialized. An edit to the properties on disk
   * is not picked up until the class is loaded again.
   */
  public static String ProfilerOptions_ProfGroup;

  public static String ProfilerOptions_ChkEnableMemory;

  public static String ProfilerOptions_ChkEnableCPU;

  public static String ProfilerOptions_LabelEnableVM;

  public static String ProfilerOptions_LabelEnableThread;

  public static String ProfilerOptions_LabelStackDepth;

  public static String ProfilerOptions_LabelKeepTemps;

  public static String ProfilerOptions_LabelUseJVMPI;

  public static String ProfilerOptions_LabelUseJVMTI;

  public static String ProfilerOptions_LabelUseDefault;

  public static String ProfilerOptions_SocketListenConnector;

  public static String ProfilerOptions_IPCConnector;

  /**
   * The Err fields from ProfilerOptions_ErrJVMPISupport to ProfilerOptions_ErrBothModules are text
   * only. This class makes no check of its own for any condition their names mention.
   */
  public static String ProfilerOptions_ErrJVMPISupport;

  public static String ProfilerOptions_ErrJVMTISupport;

  public static String ProfilerOptions_ErrWorkingCopy;

  public static String ProfilerOptions_ErrBothModules;

  /**
   * TriggersTab
   */
  public static String TriggersTab_TabTitle;

  public static String TriggersTab_BtnAdd;

  public static String TriggersTab_BtnDpl;

  public static String TriggersTab_BtnRem;

  public static String TriggersTab_ColClassName;

  public static String TriggersTab_ColMethod;

  public static String TriggersTab_ColEvent;

  public static String TriggersTab_ColAction;

  public static String TriggersTab_BrowseClassMsg;

  public static String TriggersTab_BrowseMethodMsg;

  public static String TriggersTab_BrowseAllMethods;

  public static String TriggersTab_InvalidClassEmptyMsg;

  public static String TriggersTab_NotFoundClassMsg;

  /**
   * TriggersTab_NotFoundClassMsg and TriggersTab_NotFoundClassMsg_1 are unrelated as far as NLS is
   * concerned: the _1 field takes the value of its own key and is not appended to the first.
   */
  public static String TriggersTab_NotFoundClassMsg_1;

  public static String TriggersTab_InvalidClassMsg;

  public static String TriggersTab_InvalidClassMsg_1;

  public static String TriggersTab_NotFoundMethodMsg;

  public static String TriggersTab_NotFoundMethodMsg_1;

  public static String TriggersTab_InvalidMethodMsg;

  public static String TriggersTab_InvalidMethodMsg_1;

  public static String TriggersTab_DuplicateFilter;

  public static String TriggersTab_NotWildcardMethod;

  /**
   * These fields are public and not final, so any code can overwrite one at run time. The new text
   * is then what every later reader sees for as long as the class stays loaded.
   */
  public static String TriggersTab_EventEntry;

  public static String TriggersTab_EventExit;

  public static String TriggersTab_ActionStop;

  public static String TriggersTab_ActionGc;

  public static String TriggersTab_ActionSuspend;

  public static String TriggersTab_ActionMemStart;

  public static String TriggersTab_ActionMemCont;

  public static String TriggersTab_ActionMemEnd;

  public static String TriggersTab_ActionCpuSampleStart;

  public static String TriggersTab_ActionCpuSampleCont;

  public static String TriggersTab_ActionCpuSampleEnd;

  public static String TriggersTab_ActionCpuTimeStart;

  public static String TriggersTab_ActionCpuTimeCont;

  public static String TriggersTab_ActionCpuTimeEnd;

  public static String TriggersTab_ActionMonStart;

  public static String TriggersTab_ActionMonCont;

  public static String TriggersTab_ActionMonEnd;

  public static String TriggersTab_ActionVmStart;

  public static String TriggersTab_ActionVmCont;

  public static String TriggersTab_ActionVmEnd;

  public static String TriggersTab_ActionDumpHeap;

  public static String TriggersTab_ActionDumpMonitors;

  public static String TriggersTab_ActionMarkStart;

  public static String TriggersTab_ActionMarkCont;

  public static String TriggersTab_ActionMarkEnd;

  public static String TriggersTab_ActionMarkReset;

  public static String TriggersTab_ActionExportData;

  public static String TriggersTab_ActionExportXml;

  public static String TriggersTab_ActionExportText;

  /**
   * RegistrationInfoDialog
   */
  public static String RegistrationInfoDialog_Title_warning;
  /**
   * Declarations with no blank lines between them bind the same way as the spaced-out ones above;
   * layout and the Javadoc header play no part in binding.
   */
  public static String RegistrationInfoDialog_Description_warning;
  public static String RegistrationInfoDialog_Cert_product_name;
  public static String RegistrationInfoDialog_Cert_product_ver;
  public static String RegistrationInfoDialog_Cert_serial_num;
  public static String RegistrationInfoDialog_Cert_reg_key;
  public static String RegistrationInfoDialog_Btn_copy;

  /**
   * ProfilerNamespaceSerialize
   */
  public static String ProfilerNamespaceSerialize_ExportMain;
  /**
   * Each Import field is bound from its own key, so editing the text of an Export entry leaves its
   * Import counterpart unchanged.
   */
  public static String ProfilerNamespaceSerialize_ExportSubThreads;
  public static String ProfilerNamespaceSerialize_ExportSubClasses;
  public static String ProfilerNamespaceSerialize_ExportSubClassLoaders;
  public static String ProfilerNamespaceSerialize_ExportSubSessionMemory;
  public static String ProfilerNamespaceSerialize_ExportSubSessionCPU;
  public static String ProfilerNamespaceSerialize_ExportSubSessionVM;
  public static String ProfilerNamespaceSerialize_ExportSubSessionThreads;
  public static String ProfilerNamespaceSerialize_ExportSubDumpHeap;
  public static String ProfilerNamespaceSerialize_ExportSubDumpMonitors;
  public static String ProfilerNamespaceSerialize_ImportMain;
  public static String ProfilerNamespaceSerialize_ImportSubThreads;
  public static String ProfilerNamespaceSerialize_ImportSubClasses;
  public static String ProfilerNamespaceSerialize_ImportSubClassLoaders;
  public static String ProfilerNamespaceSerialize_ImportSubSessionMemory;
  public static String ProfilerNamespaceSerialize_ImportSubSessionCPU;
  public static String ProfilerNamespaceSerialize_ImportSubSessionVM;
  public static String ProfilerNamespaceSerialize_ImportSubSessionThreads;
  public static String ProfilerNamespaceSerialize_ImportSubDumpHeap;
  public static String ProfilerNamespaceSerialize_ImportSubDumpMonitors;

  /**
   * Profiler headers
   */
  public static String ProfilerHeader1;
  /**
   * ProfilerHeader1 to ProfilerHeader5 are not an array, so code that needs them in sequence must
   * name each one. If a number is missing from the bundle, only that field gets the
   * missing-message text.
   */
  public static String ProfilerHeader2;
  public static String ProfilerHeader3;
  public static String ProfilerHeader4;
  public static String ProfilerHeader5;

  /**
   * Sessions
   */
  public static String SessionBase_header;

  /**
   * Properties parsing strips leading whitespace from a value but keeps trailing whitespace.
   * Trailing spaces in a header, columns or footer line therefore end up in the field.
   */
  public static String SessionMem_header;
  public static String SessionMem_columns;
  public static String SessionMem_footer;

  public static String SessionCpuSample_header;
  public static String SessionCpuSample_columns;
  public static String SessionCpuSample_footer;

  public static String SessionCpuTime_header;
  public static String SessionCpuTime_columns;
  public static String SessionCpuTime_footer;

  public static String SessionVM_header;
  public static String SessionVM_columns;
  public static String SessionVM_footer;

  public static String SessionThreads_header;
  public static String SessionThreads_columns;
  /**
   * Names such as SessionThreads_mon_sleeped are used exactly as spelled. The bundle key must
   * match that spelling, so changing the field name alone would unbind it.
   */
  public static String SessionThreads_mon_enter;
  public static String SessionThreads_mon_entered;
  public static String SessionThreads_mon_exit;
  public static String SessionThreads_mon_sleep;
  public static String SessionThreads_mon_sleeped;
  public static String SessionThreads_mon_wait;
  public static String SessionThreads_mon_waited;
  public static String SessionThreads_footer;

  /**
   * Dumps
   */
  public static String DumpBase_header;

  /**
   * The first read of any field from another class triggers initialization of this class. That
   * first reader therefore bears the cost of loading the whole bundle, and later reads are plain
   * static field accesses.
   */
  public static String DumpHeap_header;
  public static String DumpHeap_footer;

  public static String DumpMonitors_header;
  public static String DumpMonitors_footer;
  public static String DumpMonitors_raw_monitor;
  public static String DumpMonitors_owned;
  public static String DumpMonitors_unowned;
  public static String DumpMonitors_wait_enter;
  public static String DumpMonitors_wait_notify;

  /**
   * Class initialization is synchronized by the JVM. A second thread that reads a field such as
   * DumpMonitors_status while the first thread is still initializing the class waits until binding
   * finishes, so it sees the bound value rather than null.
   */
  public static String DumpMonitors_status;
  public static String DumpMonitors_status_suspended;
  public static String DumpMonitors_status_interrupted;
  public static String DumpMonitors_status_running;
  public static String DumpMonitors_status_mon_wait;
  public static String DumpMonitors_status_condvar_wait;
  public static String DumpMonitors_status_unknown;

  /**
   * The three deadlock fields share a prefix but have independent values; no field here is built
   * from another one.
   */
  public static String DumpMonitors_deadlock;
  public static String DumpMonitors_deadlock_wait;
  public static String DumpMonitors_deadlock_owned;

  /**
   * PerspectiveManager
   */
  public static String PerspectiveManager_switch;
  /**
   * NLS looks up the bundle through this class's class loader. The properties therefore have to be
   * reachable from that loader for these fields, or any others, to get real text.
   */
  public static String PerspectiveManager_launch;
  public static String PerspectiveManager_launch_description;

  /**
   * RelaunchAction
   */
  public static String RelaunchAction_label;

  /**
   * DataExportDialog
   */
  public static String DataExportDialog_Title;
  /**
   * For dialog labels such as DataExportDialog_BtnBrowse, the field holds exactly the string in
   * the bundle, including any mnemonic marker written there; this class adds and removes nothing.
   */
  public static String DataExportDialog_LabelFileName;
  public static String DataExportDialog_BtnBrowse;
  public static String DataExportDialog_BtnExport;
  public static String DataExportDialog_GroupMemory;
  public static String DataExportDialog_ChkMemory;
  public static String DataExportDialog_GroupCpu;
  public static String DataExportDialog_ChkCpu;
  public static String DataExportDialog_GroupVm;
  public static String DataExportDialog_ChkVm;
  public static String DataExportDialog_GroupThreads;
  public static String DataExportDialog_ChkThreads;
  public static String DataExportDialog_GroupHeap;
  public static String DataExportDialog_ChkHeap;
  public static String DataExportDialog_GroupMonitors;
  public static String DataExportDialog_ChkMonitors;
  public static String DataExportDialog_AddExtensionToName;
  public static String DataExportDialog_FileExistsError;

  /**
   * DataExportAsXmlDialog
   */
  public static String DataExportAsXmlDialog_Title;
  /**
   * The DataExportAsXmlDialog and DataExportAsTextDialog names are matched as whole keys. Sharing
   * the DataExport prefix with the block above does not let them share values.
   */
  public static String DataExportAsXmlDialog_GroupGeneral;
  public static String DataExportAsXmlDialog_ChkStackTrace;
  public static String DataExportAsXmlDialog_ChkBackTrace;

  /**
   * DataExportAsTextDialog
   */
  public static String DataExportAsTextDialog_Title;
  public static String DataExportAsTextDialog_LabelDelimiter;
  public static String DataExportAsTextDialog_ChkHeapOutRefs;

  /**
   * FindDialog
   */
  public static String FindDialog_Title;
  /**
   * FindDialog_Message_not_found and FindDialog_End_of_tree are two separate messages. A caller
   * that wants different wording for each case has to read the matching field.
   */
  public static String FindDialog_Label_find;
  public static String FindDialog_Group_options;
  public static String FindDialog_Check_match_case;
  public static String FindDialog_Check_whole_word;
  public static String FindDialog_Btn_find;
  public static String FindDialog_Message_not_found;
  public static String FindDialog_End_of_tree;

  /**
   * ThreadInfoDialog
   */
  public static String ThreadInfoDialog_Title;
  /**
   * If no bundle file is found at all, the fields are not left null: each one gets the
   * missing-message text, and initialization completes instead of throwing.
   */
  public static String ThreadInfoDialog_ColTime;
  public static String ThreadInfoDialog_ColEvent;
  public static String ThreadInfoDialog_ThreadStart;
  public static String ThreadInfoDialog_ThreadEnd;
  public static String ThreadInfoDialog_SessionStart;
  public static String ThreadInfoDialog_SessionEnd;
  public static String ThreadInfoDialog_SessionContinue;
  public static String ThreadInfoDialog_ApplicationSuspend;
  public static String ThreadInfoDialog_ApplicationResume;
  public static String ThreadInfoDialog_ShowSourceAction;
  public static String ThreadInfoDialog_CopyRowAction;
  public static String ThreadInfoDialog_CopyStackTraceAction;

  /**
   * TreeTable
   */
  public static String TreeTable_NotSupported;
  /**
   * This is the longest block. Entries from TreeTable_NotSupported onward follow the same rule,
   * one field per key. Shared words such as Find or Filter in the names create no link between
   * values.
   */
  public static String TreeTable_NoDataAvailable;
  public static String TreeTable_FilterString;
  public static String TreeTable_FilterInt;
  public static String TreeTable_ColumnsAction;
  public static String TreeTable_ShowAllAction;
  public static String TreeTable_RestoreDefaultsAction;
  public static String TreeTable_SortAction;
  public static String TreeTable_Sort2Action;
  public static String TreeTable_SortAscending;
  public static String TreeTable_CollapseAllAction;
  public static String TreeTable_CopyAction;
  public static String TreeTable_CopyExpandedRowsAction;
  public static String TreeTable_CopyAllRowsAction;
  public static String TreeTable_CopySelectedRowsAction;
  public static String TreeTable_CopyAllocationStackAction;
  public static String TreeTable_CopyTraceStackAction;
  public static String TreeTable_CopyCellDataAction;
  public static String TreeTable_ClearFiltersAction;
  public static String TreeTable_FindAction;
  public static String TreeTable_FindNextAction;
  public static String TreeTable_ShowSourceClassAction;
  public static String TreeTable_ShowSourceMethodAction;
  public static String TreeTable_ShowSourceFieldAction;
  public static String TreeTable_ShowSourceLineAction;
  public static String TreeTable_GoToAction;
  public static String TreeTable_FindInClassesAction;
  public static String TreeTable_FindInObjectsAction;
  public static String TreeTable_FindInHeapAction;
  public static String TreeTable_FindInHeapUpdAction;
  public static String TreeTable_FindInMemCallTreeAction;
  public static String TreeTable_FindInMemHotSpotsAction;
  public static String TreeTable_FindInCpuCallTreeAction;
  public static String TreeTable_FindInCpuHotSpotsAction;
  public static String TreeTable_FindInThreadsAction;
  public static String TreeTable_FindInBundlesAction;
  public static String TreeTable_FindInBundlesMemCallTreeAction;
  public static String TreeTable_FindInBundlesCpuCallTreeAction;
  public static String TreeTable_FindInMonitorsAction;
  public static String TreeTable_FilterObjectsAction;
  public static String TreeTable_FilterMemCallTreeAction;
  public static String TreeTable_FilterMemHotSpotsAction;
  public static String TreeTable_FilterCpuCallTreeAction;
  public static String TreeTable_FilterCpuHotSpotsAction;
  public static String TreeTable_ToStringAction;
  public static String TreeTable_CalculateRetainedSizeAction;
  public static String TreeTable_CalculatingRetainedSizeProgress;
  public static String TreeTable_MoreAction;
  public static String TreeTable_ShowNextAction;
  public static String TreeTable_GoToPreferenceAction;
  public static String TreeTable_ShowThreadInfoAction;
  public static String TreeTable_AddToMethodFiltersAction;
  public static String TreeTable_SourceNotFound;
  public static String TreeTable_NoTarget;
  public static String TreeTable_NoLaunch;
  public static String TreeTable_NoSourceLocator;
  public static String TreeTable_NoSourceFile;
  public static String TreeTable_LineNumberOutOfRange;
  public static String TreeTable_FindFailed;
  public static String TreeTable_UpdateHeapQuestion;
  public static String TreeTable_AddToMethodFiltersQuestion;
  public static String TreeTable_CustomFilter;
  /**
   * The Copy sign fields are short strings where leading spaces may matter. Properties parsing
   * drops leading whitespace unless it is escaped with a backslash in the bundle, so an unescaped
   * space never reaches the field.
   */
  public static String TreeTable_CopyLevelSign;
  public static String TreeTable_CopyCollapsedSign;
  public static String TreeTable_CopyExpandedSign;
  public static String TreeTable_CopyLeafSign;

  /**
   * ProcessView
   */
  public static String ProcessView_TextTerminated;
  /**
   * ProcessView_TargetName and ProcessView_TargetNameImported are distinct keys; whichever code
   * chooses between them does so outside this class.
   */
  public static String ProcessView_TextDisconnected;
  public static String ProcessView_TargetName;
  public static String ProcessView_TargetNameImported;
  public static String ProcessView_TerminateAndRemove;
  public static String ProcessView_TerminateAndRemoveSelected;
  public static String ProcessView_ApplicationSuspended;
  public static String ProcessView_ApplicationClient;

  /**
   * AbstractView
   */
  public static String AbstractView_Total1;
  /**
   * AbstractView_Total1 to AbstractView_Total3 are three independent values, numbered by name
   * only; nothing here links them.
   */
  public static String AbstractView_Total2;
  public static String AbstractView_Total3;
  public static String AbstractView_Limit;
  public static String AbstractView_NA;
  public static String AbstractView_Menu_filter_methods_mem;
  public static String AbstractView_Menu_filter_methods_cpu;
  public static String AbstractView_Menu_edit_filter_methods;

  /**
   * SessionView
   */
  public static String SessionView_StartAction;
  /**
   * SessionView and MarkView do not have to mirror each other: MarkView_ResetAction has no
   * SessionView counterpart, because NLS binds each field by itself.
   */
  public static String SessionView_ContinueAction;
  public static String SessionView_EndAction;

  /**
   * MarkView
   */
  public static String MarkView_StartAction;
  public static String MarkView_ContinueAction;
  public static String MarkView_EndAction;
  public static String MarkView_ResetAction;

  /**
   * MemView
   */
  public static String MemView_NotStarted;
  /**
   * MemView_NotStarted and MemView_NotStopped, like the other NotStarted fields further down, are
   * separate keys. A shared wording must be written once for each view in the bundle.
   */
  public static String MemView_NotStopped;
  public static String MemView_FilterLive;
  public static String MemView_FilterTemps;
  public static String MemView_FilterMarkLive;
  public static String MemView_FilterMarkTemps;
  public static String MemView_TempsKeepAction;
  public static String MemView_TempsClearAction;

  /**
   * ClassView
   */
  public static String ClassView_Col_name;
  /**
   * The ClassView_Col_ fields are plain strings. This class records no column order or width, only
   * the header text.
   */
  public static String ClassView_Col_class;
  public static String ClassView_Col_package;
  public static String ClassView_Col_loader;
  public static String ClassView_Col_size;
  public static String ClassView_Col_insts;
  public static String ClassView_Col_freed_size;
  public static String ClassView_Col_freed_insts;
  public static String ClassView_Col_diff_size;
  public static String ClassView_Col_diff_insts;
  public static String ClassView_Col_diff_freed_size;
  public static String ClassView_Col_diff_freed_insts;

  /**
   * ObjectView
   */
  public static String ObjectView_Col_class;
  /**
   * ObjectView_Col_class and ClassView_Col_class are different keys despite the same suffix.
   * Changing one leaves the other as it was.
   */
  public static String ObjectView_Col_package;
  public static String ObjectView_Col_loader;
  public static String ObjectView_Col_size;
  public static String ObjectView_Col_alloc_number;
  public static String ObjectView_Col_timestamp;
  public static String ObjectView_Col_thread;
  public static String ObjectView_Col_method;
  public static String ObjectView_Col_tostring;

  /**
   * HeapDumpView
   */
  public static String HeapDumpView_NotStarted;
  /**
   * The HeapDumpView_Progress_ fields are text only, and this class reports no progress itself.
   */
  public static String HeapDumpView_NotSupported;
  public static String HeapDumpView_Menu_mode_incoming;
  public static String HeapDumpView_Menu_mode_outgoing;
  public static String HeapDumpView_Menu_mode_reduced;
  public static String HeapDumpView_Col_object;
  public static String HeapDumpView_Col_package;
  public static String HeapDumpView_Col_loader;
  public static String HeapDumpView_Col_insts;
  public static String HeapDumpView_Col_size;
  public static String HeapDumpView_Col_ref_size;
  public static String HeapDumpView_Text_field_outgoing;
  public static String HeapDumpView_Text_field_incoming;
  public static String HeapDumpView_Text_field_objarray;
  public static String HeapDumpView_Text_field_statics;
  public static String HeapDumpView_Progress_main;
  public static String HeapDumpView_Progress_request;
  public static String HeapDumpView_Progress_read;

  /**
   * CPUView
   */
  public static String CPUView_NotStarted;
  /**
   * Each CPUView_NotSupported variant is bound from its own key, so the three can be reworded
   * independently.
   */
  public static String CPUView_NotStopped;
  public static String CPUView_NotSupportedRealCPU;
  public static String CPUView_NotSupportedSampling;
  public static String CPUView_NotSupportedTiming;

  /**
   * CpuCallTreeView
   */
  public static String CpuCallTreeView_Col_name;
  /**
   * CpuCallTreeView_Col_ headers repeat names found in other views, but they are separate keys and
   * can diverge.
   */
  public static String CpuCallTreeView_Col_class;
  public static String CpuCallTreeView_Col_package;
  public static String CpuCallTreeView_Col_loader;
  public static String CpuCallTreeView_Col_time;
  public static String CpuCallTreeView_Col_own_time;
  public static String CpuCallTreeView_Col_inv;
  public static String CpuCallTreeView_Col_avg_time;
  public static String CpuCallTreeView_Menu_mode_timing;
  public static String CpuCallTreeView_Menu_mode_sampling;
  public static String CpuCallTreeView_Menu_real_cpu;
  public static String CpuCallTreeView_Unknown_class_method;

  /**
   * VMInfoView
   */
  public static String VMInfoView_NotStarted;
  /**
   * VMInfoView_Legend_ and VMInfoView_Viewcombo_ entries with matching words are still bound
   * separately. Renaming a legend key does not affect the matching Viewcombo entry.
   */
  public static String VMInfoView_MemoryNotRunning;
  public static String VMInfoView_Tooltip;
  public static String VMInfoView_Legend_live_bytes;
  public static String VMInfoView_Legend_moved_bytes;
  public static String VMInfoView_Legend_freed_bytes;
  public static String VMInfoView_Legend_live_insts;
  public static String VMInfoView_Legend_moved_insts;
  public static String VMInfoView_Legend_freed_insts;
  public static String VMInfoView_Legend_arrays;
  public static String VMInfoView_Legend_non_arrays;
  public static String VMInfoView_Legend_threads;
  public static String VMInfoView_Legend_class_loaders;
  public static String VMInfoView_Legend_classes;
  public static String VMInfoView_Legend_unloaded_classes;
  public static String VMInfoView_Legend_gc_activity;
  public static String VMInfoView_Legend_cpu_time;
  public static String VMInfoView_Viewcombo_bytes;
  public static String VMInfoView_Viewcombo_insts;
  public static String VMInfoView_Viewcombo_array_bytes;
  public static String VMInfoView_Viewcombo_array_insts;
  public static String VMInfoView_Viewcombo_threads;
  public static String VMInfoView_Viewcombo_class_loaders;
  public static String VMInfoView_Viewcombo_classes;
  public static String VMInfoView_Viewcombo_gc;
  public static String VMInfoView_Viewcombo_cpu;
  /**
   * ThreadsView has a _10sec scale entry that VMInfoView lacks. Similar-looking groups need not
   * have the same members, and a shared value has to be written once for each key.
   */
  public static String VMInfoView_Scalecombo_all;
  public static String VMInfoView_Scalecombo_1min;
  public static String VMInfoView_Scalecombo_2min;
  public static String VMInfoView_Scalecombo_5min;

  /**
   * ThreadsView
   */
  public static String ThreadsView_NotStarted;
  /**
   * ThreadsView_Legend_ and ThreadsView_Col_ entries for run, block, wait and sleep are separate
   * pairs of keys.
   */
  public static String ThreadsView_Tooltip;
  public static String ThreadsView_Legend_run;
  public static String ThreadsView_Legend_block;
  public static String ThreadsView_Legend_wait;
  public static String ThreadsView_Legend_sleep;
  public static String ThreadsView_Legend_no_info;
  public static String ThreadsView_Scalecombo_all;
  public static String ThreadsView_Scalecombo_10sec;
  public static String ThreadsView_Scalecombo_1min;
  public static String ThreadsView_Scalecombo_2min;
  public static String ThreadsView_Scalecombo_5min;
  public static String ThreadsView_Col_name;
  public static String ThreadsView_Col_parent;
  public static String ThreadsView_Col_group;
  public static String ThreadsView_Col_start;
  public static String ThreadsView_Col_end;
  public static String ThreadsView_Col_run;
  public static String ThreadsView_Col_block;
  public static String ThreadsView_Col_wait;
  public static String ThreadsView_Col_sleep;

  /**
   * MonitorsDumpView
   */
  public static String MonitorsDumpView_NotStarted;
  /**
   * MonitorsDumpView_Owns_monitor and MonitorsDumpView_Owned_thread are distinct keys whose names
   * differ only slightly. Mixing them up when adding a key in the bundle shows the wrong text, not
   * an error.
   */
  public static String MonitorsDumpView_NotSupported;
  public static String MonitorsDumpView_Col_name;
  public static String MonitorsDumpView_Owns_monitor;
  public static String MonitorsDumpView_Owned_thread;
  public static String MonitorsDumpView_Blocks_monitor;
  public static String MonitorsDumpView_Waits_monitor;
  public static String MonitorsDumpView_Blocked_thread;
  public static String MonitorsDumpView_Waited_thread;
  public static String MonitorsDumpView_Locked_times;

  /**
   * BundlesView
   */
  public static String BundlesView_Col_name;
  /**
   * BundlesView_Col_time_prc and BundlesView_Col_time_ms are two keys; neither value is derived
   * from the other.
   */
  public static String BundlesView_Col_size;
  public static String BundlesView_Col_insts;
  public static String BundlesView_Col_time_prc;
  public static String BundlesView_Col_time_ms;
  public static String BundlesView_RefreshAction;

  /**
   * ProfilerPreferencePage
   */
  public static String ProfilerPreferencePage_CPU_method;

  /**
   * The ProfilerPreferencePage_ labels below hold text only. The preference values they label are
   * not stored or read through this class.
   */
  public static String ProfilerPreferencePage_CPU_timing;

  public static String ProfilerPreferencePage_CPU_timing_filter;

  public static String ProfilerPreferencePage_CPU_sampling;

  public static String ProfilerPreferencePage_CPU_sampling_interval;

  public static String ProfilerPreferencePage_CPU_filter_wait;

  public static String ProfilerPreferencePage_CPU_use_real_time;

  public static String ProfilerPreferencePage_Copy_settings;

  public static String ProfilerPreferencePage_Copy_add_table_headers;

  public static String ProfilerPreferencePage_Copy_column_delimiter;

  public static String ProfilerPreferencePage_Limit_settings;

  public static String ProfilerPreferencePage_Limit_children_count;

  public static String ProfilerPreferencePage_Limit_filter_history;

  public static String ProfilerPreferencePage_View_settings;

  public static String ProfilerPreferencePage_View_open_source;

  public static String ProfilerPreferencePage_View_add_profiler_action;

  public static String ProfilerPreferencePage_View_show_system_threads;

  public static String ProfilerPreferencePage_View_show_qualified;

  public static String ProfilerPreferencePage_View_show_method_precision;

  public static String ProfilerPreferencePage_View_show_line_precision;

  public static String ProfilerPreferencePage_View_auto_refresh_interval;

  public static String ProfilerPreferencePage_Default_action_settings;

  public static String ProfilerPreferencePage_Default_more;

  public static String ProfilerPreferencePage_Default_more_show_n;

  public static String ProfilerPreferencePage_Default_more_show_all;

  public static String ProfilerPreferencePage_Default_other;

  public static String ProfilerPreferencePage_Default_other_show_source;

  public static String ProfilerPreferencePage_Default_other_expand;

  public static String ProfilerPreferencePage_Warning_settings;

  public static String ProfilerPreferencePage_Warning_alarming_memory;

  public static String ProfilerPreferencePage_Warning_critical_memory;

  public static String ProfilerPreferencePage_Warning_profiler_helper;

  /**
   * ProfilerColumnPreferencePage
   */
  public static String ProfilerColumnPreferencePage_General_settings;

  /**
   * The _Column_show, _Column_hide and _Column_user entries are separate strings. This class
   * attaches no setting to them.
   */
  public static String ProfilerColumnPreferencePage_General_classloaders;

  public static String ProfilerColumnPreferencePage_General_packages;

  public static String ProfilerColumnPreferencePage_General_classes;

  public static String ProfilerColumnPreferencePage_Memory_settings;

  public static String ProfilerColumnPreferencePage_Memory_size;

  public static String ProfilerColumnPreferencePage_Memory_insts;

  public static String ProfilerColumnPreferencePage_Memory_diff;

  public static String ProfilerColumnPreferencePage_Memory_freed;

  public static String ProfilerColumnPreferencePage_Column_show;

  public static String ProfilerColumnPreferencePage_Column_hide;

  public static String ProfilerColumnPreferencePage_Column_user;

  /**
   * ProfilerFiltersPreferencePage
   */
  public static String ProfilerFiltersPreferencePage_ChkMethodFilterMem;

  /**
   * ProfilerFiltersPreferencePage_ChkMethodFilterMem and
   * ProfilerFiltersPreferencePage_ChkMethodFilterCpu are bound independently even though their
   * wording may differ only in one word.
   */
  public static String ProfilerFiltersPreferencePage_ChkMethodFilterCpu;

  public static String ProfilerFiltersPreferencePage_BtnAdd;

  public static String ProfilerFiltersPreferencePage_BtnEdit;

  public static String ProfilerFiltersPreferencePage_BtnDpl;

  public static String ProfilerFiltersPreferencePage_BtnRem;

  public static String ProfilerFiltersPreferencePage_BtnSel;

  public static String ProfilerFiltersPreferencePage_BtnDesel;

  public static String ProfilerFiltersPreferencePage_ColMemEnabled;

  public static String ProfilerFiltersPreferencePage_ColCpuEnabled;

  public static String ProfilerFiltersPreferencePage_ColClassName;

  public static String ProfilerFiltersPreferencePage_ColMethod;

  /**
   * EditFilterDialog_NewTitle and EditFilterDialog_EditTitle sit under the
   * ProfilerFiltersPreferencePage header, but they bind by their own names. The header does not
   * scope them.
   */
  public static String EditFilterDialog_NewTitle;

  public static String EditFilterDialog_EditTitle;

  /**
   * Import
   */
  public static String DataImport_Title;

  /**
   * The DataImport_ fields bind from the same bundle as everything else, so a DataImport_ key is
   * not found under any other prefix.
   */
  public static String DataImport_Import_description;

  public static String DataImport_Specify_file;

  public static String DataImport_From_label;

  public static String DataImport_Browse_label;

  public static String DataImport_File_not_exist_error;

  /**
   * Export
   */
  public static String DataExport_Export_description;

  /**
   * DataExport_ and DataExportDialog_ are separate name spaces within a single flat set of keys; a
   * field from one never falls back to the other.
   */
  public static String DataExport_Specify_file;

  public static String DataExport_No_target_error;

  public static String DataExport_File_exists_warning;

  static {
    // initialize resource bundle
    Class nlsClass = NLSMessages.nlsClass;
    // During the first class initialization nlsClass still holds its default null, so the lookup
    // below runs then.
    if (nlsClass == null) {
      try {
        // Because this class is already being initialized by the current thread, Class.forName
        // returns its Class object without running this static block a second time.
        nlsClass = Class.forName("com.zalnoren.profiler.NLSMessages");
      }
      catch (java.lang.ClassNotFoundException ce) {
        // A static initializer cannot throw a checked exception, so the failure is turned into an
        // Error. The Error propagates as-is from class initialization, and later attempts to use
        // the class fail with NoClassDefFoundError.
        throw new java.lang.NoClassDefFoundError(ce.getMessage());
      }
      // Caches the resolved Class so the assignment holds for the rest of the class's lifetime.
      NLSMessages.nlsClass = nlsClass;
    }
    // This binds every message field in one pass from the base name com.zalnoren.profiler.messages,
    // meaning messages.properties in that package plus any locale variants. The base name and the
    // package of this class are independent, so moving the properties file requires changing this
    // string. It runs after all the String fields are declared but needs no order among them,
    // because NLS locates them by reflection.
    NLS.initializeMessages("com.zalnoren.profiler.messages", nlsClass);
  }

  /**
   * This field is not public, so NLS skips it when matching keys to fields. It is package-private,
   * so code in the same package can read it.
   */
  static Class nlsClass;
}
