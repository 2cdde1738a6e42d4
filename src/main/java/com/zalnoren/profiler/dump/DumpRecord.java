/*
 * Base for records in a profile dump: each holds an integer id, a timestamp and the owning
 * session. It is built either directly or by reading the id from a DataChannel or a
 * DataInputStream. Subclasses extend writeTo, which emits the id first, and use printAttributes
 * and printHeader to open their XML element and print a localized header line.
 */
package com.zalnoren.profiler.dump;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.io.Marker;
import com.zalnoren.profiler.model.Exportable;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public abstract class DumpRecord implements Marker, Exportable { 
  
  	/*
  	** Header 
  	*/ 
  
  	public final long timestamp;
  	public final int id;
  	public final ProfileSession dump;
	
	/*
	** Constructors
	*/ 

  	protected DumpRecord(ProfileSession dump, long timestamp, int id) {
		this.dump = dump;
    	this.timestamp = timestamp;
    	this.id = id;
  	}
	
  	protected DumpRecord(DataChannel file, ProfileSession dump) {
		this.dump = dump;		
    	// The id is read as a char here but as an int in the stream constructor; in both, the
    	// timestamp comes from the session root's start time, not from the input.
    	this.id = file.readChar();
    	this.timestamp = dump.getRoot().startTime;
  	}
	
  	protected DumpRecord(DataInputStream dstrm, int size, ProfileSession dump) throws IOException {
		this.dump = dump;
    	this.id = dstrm.readInt();
    	this.timestamp = dump.getRoot().startTime;
  	}
	
	/*
	** Implementation
	*/ 
	
  	// Dumpable 
	
  	public void writeTo(DataOutputStream dstrm, PrintOptions options, IProgressMonitor mon) {
  		// Subclasses call this first, so the id is the first int of every written record; any
  		// failure, checked or not, leaves through rethrow.
  		try {
    		// header
    		dstrm.writeInt(id);
  		}
  		catch (Throwable t) {
  			throw rethrow(t);
  		}
	}
  
  	// Printable
  
  	protected final void printAttributes(PrintStream pstrm, String tag, String[] names, String[] values) {
		String[] headerValues = new String[attributeNames.length];
		headerValues[0] = Integer.toString(id);
		String[] allValues = XmlWriter.mergeArrays(headerValues, values);
		XmlWriter.openTag(pstrm, 1, tag, XmlWriter.mergeArrays(attributeNames, names), allValues);
	}
	
 	public final void printHeader(PrintStream pstrm, PrintOptions options) {
  		Object[] args = { new Date(timestamp + id), ProfilerUtils.numberFormat.format(id) };
    	pstrm.print(NLS.bind(NLSMessages.dumpBaseHeader, args));
  	}

  	/*
  	** Private 
  	*/ 
	
	private static final String[] attributeNames = {"timestamp"};
	
	/**
	 * The cast to the inferred type parameter is erased to a plain throw, so checked exceptions
	 * such as IOException pass through methods that do not declare them; the RuntimeException
	 * return type only lets callers write throw rethrow(t).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T)t;
	}
}
