/*
 * Stack trace records of a heap dump. Each one registers itself in the dump's trace table as soon
 * as it is read, keyed by its thread's key, and other records refer to it by that key, with 0
 * meaning no trace. The DataChannel constructor registers under thread.intKey, the stream
 * constructor under thread.hashKey.
 */
package com.zalnoren.profiler.dump.heap;

import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.classinfo.ThreadTrace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class StackTrace extends ThreadTrace {
	
	/*
	** Constructors
	*/ 

  	StackTrace(DataChannel file, ProfileSession dump, HeapDump heapDump) {
    	super(file, dump);
    	if (dump.getRoot().jvmti) {
      		// skip remaining frames, if any
      		for (int i = 0; i < 256 - frames.length; i++) {
        		file.available();
        		file.readChar();
      		}
    	}
		heapDump.addTrace(thread.intKey, this);
	}

  	StackTrace(DataInputStream dstrm, int size, ProfileSession dump, HeapDump heapDump) throws IOException {
    	super(dstrm, size, dump);
		heapDump.addTrace(thread.hashKey, this);
  	}
  
	/*
	** Implementation 
	*/ 	

  	static StackTrace read(DataChannel file, ProfileSession dump, HeapDump heapDump) {
    	return heapDump.getTrace(file.available());
  	}
	
  	static StackTrace read(DataInputStream dstrm, int size, ProfileSession dump, HeapDump heapDump) throws IOException {
    	int objId = dstrm.readInt();
    	// 0 is the null marker written by write; any other id is looked up in the trace table.
    	return (objId == 0) ? null : heapDump.getTrace(objId);
  	}
	
  	static void write(DataOutputStream dstrm, StackTrace value) throws IOException {
    	if (value == null) {
      		dstrm.writeInt(0);
    	}
    	else {
      		// Writes thread.hashKey, the key the stream constructor registers under, so read finds
      		// the trace after reloading.
      		dstrm.writeInt(value.thread.hashKey);
    	}
  	}
	
	// Printable
  
  	public void printTo(PrintStream pstrm, PrintOptions options) {
    	// Nothing is printed unless full traces are requested.
    	if (options.fullTraces) {
      		XmlWriter.openTag(pstrm, 2, "trace");
      		printFrames(pstrm, 3, options);
      		XmlWriter.closeTag(pstrm, 2, "trace");
    	}
	}
}
