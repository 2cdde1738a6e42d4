/*
 * Holds one method as it appears in profiled stack frames: its name, signature, return type,
 * optional line-number table and declaring class. A frame is filled either from a profiler record
 * (fromRecord) or from a saved stream (readFrame), and write emits it back in the layout readFrame
 * reads. Other objects refer to a frame by a bare int id, with 0 standing for null. Display
 * helpers fall back to NLSMessages placeholder text whenever the declaring class or method name is
 * missing.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.io.DataChannel;
import com.zalnoren.profiler.model.nodes.AbstractNode;
import com.zalnoren.profiler.data.HeapFrame;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.data.Printable;
import com.zalnoren.profiler.data.ProfileData;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.XmlWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * A method referenced from stack frames: its name, signature, return type
 * and declaring class.
 */
public final class StackFrame2 extends AbstractNode implements HeapFrame, Printable {

  /**
   * Null when the class is unknown; every class-name getter below then returns
   * NLSMessages.unknownClass.
   */
  public ClassInfo declaringClass;
  public String methodName;
  public String signature;
  public String returnType;

  /**
   * Flat int array, null when no table was read. Its layout depends on the reader: fromRecord
   * stores pairs, while readFrame stores the values exactly as they appear in the stream.
   */
  int[] lineNumbers;

  public StackFrame2(int pos) {
    super(pos);
  }

  /**
   * Reads a record in the order id, name, raw signature, then a count and that many int pairs, but
   * the count and pairs only in extended-format sessions. Both signature and returnType are
   * derived from the one raw signature string.
   */
  static StackFrame2 fromRecord(DataChannel reader, ProfileData data) {
    StackFrame2 frame = data.getStackFrame2(reader.readId(), true);
    frame.methodName = reader.readString();
    String signature = reader.readString();
    frame.signature = Signatures.formatSignature(signature);
    frame.returnType = Signatures.getReturnType(signature);
    if (data.getSessionInfo().extendedFormat) {
      int size = reader.readInt();
      // Example: size 3 reads six ints into a six-element array, with pair n at indexes 2n and
      // 2n+1. A size of 0 or less leaves lineNumbers null.
      if (size > 0) {
        frame.lineNumbers = new int[size * 2];
        for (int n = 0; n < size; n++) {
          frame.lineNumbers[2 * n] = reader.readInt();
          frame.lineNumbers[2 * n + 1] = reader.readInt();
        }
      }
    }
    return frame;
  }

  /**
   * Reverse of write: id, name, signature, return type, then a count and that many ints. The
   * return type and the count are present only from the version thresholds shown.
   */
  static StackFrame2 readFrame(DataInputStream in, int ver, ProfileData data) throws IOException {
    StackFrame2 frame = data.resolveStackFrame2(in.readInt());
    frame.methodName = StringIO.readString(in);
    frame.signature = StringIO.readString(in);
    // Streams below this version carry no return type, so it defaults to "V".
    if (ver >= 0x50101) {
      frame.returnType = StringIO.readString(in);
    } else {
      frame.returnType = "V";  // void
    }
    if (ver >= 0x60001) {
      int size = in.readInt();
      // The stream count is the array length that write produced, not a pair count, so values are
      // copied one to one.
      if (size > 0) {
        frame.lineNumbers = new int[size];
        for (int n = 0; n < size; n++) {
          frame.lineNumbers[n] = in.readInt();
        }
      }
    }
    return frame;
  }


  /**
   * Pairs with writeFrameRef: id 0 decodes to null, and any other id is resolved through the data
   * object.
   */
  public static StackFrame2 readFrameRef(DataInputStream in, int ver, ProfileData data) throws IOException {
    int ref = in.readInt();
    if (ref == 0) {
      return null;
    }
    return data.resolveStackFrame2(ref);
  }


  public static void writeFrameRef(DataOutputStream out, StackFrame2 frame) throws IOException  {
    if (frame == null) {
      out.writeInt(0);
    } else {
      out.writeInt(frame.id);
    }
  }

  /**
   * Writes the layout readFrame reads for versions with both a return type and line numbers. A
   * null table is written as count 0, which readFrame turns back into null.
   */
  public void write(DataOutputStream out) throws IOException  {
    out.writeInt(id);
    StringIO.writeString(out, methodName);
    StringIO.writeString(out, signature);
    StringIO.writeString(out, returnType);
    if (lineNumbers != null) {
      out.writeInt(lineNumbers.length);
      for (int i = 0; i < lineNumbers.length; i++) {
        out.writeInt(lineNumbers[i]);
      }
    } else {
      out.writeInt(0);
    }
  }


  /**
   * Emits a method element with the id as an unsigned string, the escaped name and the signature
   * as given. columnNames supplies the three attribute names in the same order as the values.
   */
  public void print(PrintStream out, PrintOptions options)  {
    String[] s = new String[3];
    s[0] = ProfilerUtils.toUnsignedString(id);
    s[1] = XmlWriter.escape(methodName);
    s[2] = signature;
    XmlWriter.writeElement(out, 3, "method", columnNames, s);
  }


  private static final String[] columnNames = {"id", "name", "signature"};


  public String getPackageName() {
    return packageName();
  }


  public String getClassName() {
    return simpleClassName();
  }


  public String getOwnerName() {
    return declaringClass == null ? 
           NLSMessages.unknownClass : declaringClass.getSourceFile();
  }


  public String getMethodName() {
    return methodName == null ? NLSMessages.unknownMethod : methodName;
  }


  public String getSignature() {
    return signature == null ? NLSMessages.unknownMethod : signature;
  }


  public boolean equals(Object o)  {
    if (this == o) {
      return true;
    }
    return (o instanceof StackFrame2) ? matches((StackFrame2) o) : false;
  }


  /**
   * Used by equals; it compares name, signature and the exact qualified class name.
   */
  public boolean matches(StackFrame2 frame)  {
    return matchesFrame(frame, false, false);
  }


  /**
   * With ignoreDesc, only the class names are compared. With isInnerClass, this frame's class need
   * only start with the other's, so "a.B$C" matches "a.B"; otherwise the strings must be equal.
   * Missing names are compared as their placeholder text, so two frames lacking both name and
   * signature agree on those parts.
   */
  public boolean matchesFrame(StackFrame2 frame, boolean isInnerClass, boolean ignoreDesc)   {
    if (this == frame) {
      return true;
    }
    if (!ignoreDesc && (!getMethodName().equals(frame.getMethodName()) || !getSignature().equals(frame.getSignature()))) {
      return false;
    }

    String qn1 = this.qualifiedClassName();
    String qn2 = frame.qualifiedClassName();
    if (isInnerClass ? !qn1.startsWith(qn2) : !qn1.equals(qn2)) {
      return false;
    }

    return true;
  }


  public String toString() {
    return format(true, true, true, true);
  }


  /**
   * Resolves a display package: a primitive declaring class gets the primitive label and an empty
   * package name gets the default-package label. A null declaring class yields the unknown-class
   * text, which is returned as is.
   */
  public static String packageOf(StackFrame2 frame) {
    if (frame.declaringClass instanceof PrimitiveClassInfo) {
      return NLSMessages.packagePrimitive;
    }
    String packageName = frame.packageName();
    if (packageName.length() == 0) {
      return NLSMessages.packageDefault;
    }
    return packageName;
  }


  /**
   * An empty loader name is shown as the system class loader.
   */
  public static String classLoaderOf(StackFrame2 frame) {
    String loader = frame.classLoaderName();
    if (loader.length() == 0) {
      return NLSMessages.classLoaderSystem;
    }
    return loader;
  }


  /**
   * Builds "Class.method(args)". The class prefix appears only with isQualifyFunctions, fully
   * qualified or simple per isQualifyFrames. The argument list appears only with
   * isIncludeSignatures, simplified unless isQualifySignatures is set. A null method name prints
   * the unknown-method text with no argument list. Example: class java.util.List, method add,
   * signature "int, java.lang.Object" with flags (false, false, true, true) gives "List.add(int,
   * Object)".
   */
  public String format(boolean isQualifyFrames, boolean isQualifySignatures, boolean isQualifyFunctions, boolean isIncludeSignatures) {
    StringBuffer b = new StringBuffer();
    if (isQualifyFunctions) {
      b.append(isQualifyFrames ? qualifiedClassName() : simpleClassName());
      b.append('.');
    }
    if (methodName == null) {
      b.append(NLSMessages.unknownMethod);
    } else {
      b.append(methodName);
      if (isIncludeSignatures) {
        b.append('(');
        b.append(isQualifySignatures ? signature : simplifyTypes(signature));
        b.append(')');
      }
    }
    return b.toString();
  }


  public String qualifiedClassName() {
    return declaringClass == null 
           ? NLSMessages.unknownClass : declaringClass.getClassName();
  }


  public String simpleClassName() {
    return declaringClass == null 
           ? NLSMessages.unknownClass : declaringClass.getSimpleName();
  }


  public String packageName() {
    return declaringClass == null 
           ? NLSMessages.unknownClass : declaringClass.getPackageName();
  }


  public String classLoaderName() {
    return declaringClass == null 
           ? NLSMessages.unknownClass : declaringClass.getLoaderName();
  }


  /**
   * Splits on commas, trims each argument and keeps only the text after its last dot. For example,
   * "java.lang.String, int[]" becomes "String, int[]", and an empty string yields an empty result.
   */
  private static String simplifyTypes(String s) {
    StringBuffer b = new StringBuffer();
    for (StringTokenizer t = new StringTokenizer(s, ","); t.hasMoreTokens(); ) {
      if (b.length() != 0) {
        b.append(", ");
      }
      String arg = t.nextToken().trim();
      int i = arg.lastIndexOf('.');
      if (i >= 0) {
        arg = arg.substring(i+1);
      }
      b.append(arg);
    }
    return b.toString();
  }
}
