/*
 * Holds one method record keyed by hashKey: owning class, name, formatted signature, return type
 * and an optional line table. It is filled from the live channel or from a saved stream, and write
 * produces the newest stream layout. References are written as the key, with 0 for null. The
 * Labels getters and format build display text, falling back to unknown-messages when the owner,
 * name or signature is null. equals and matches compare name, signature and owner class name, not
 * identity.
 */
package com.zalnoren.profiler.classinfo;

import com.zalnoren.profiler.NLSMessages;
import com.zalnoren.profiler.ProfilerUtils;
import com.zalnoren.profiler.memory.hash.ChainEntry;
import com.zalnoren.profiler.data.Signatures;
import com.zalnoren.profiler.model.Labels;
import com.zalnoren.profiler.model.PrintOptions;
import com.zalnoren.profiler.model.Printable;
import com.zalnoren.profiler.model.ProfileSession;
import com.zalnoren.profiler.model.XmlWriter;
import com.zalnoren.profiler.io.DataChannel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;

public final class MethodRef extends ChainEntry implements Labels, Printable {
  public ClassInfo owner;
  public String name;
  public String signature;
  public String returnType;

  /**
   * A flat array of ints; the channel form stores two values per entry, so its length is twice the
   * entry count.
   */
  int[] lineTable;

  public MethodRef(int key) {
    super(key);
  }

  /**
   * typeSpec is parsed twice, once for the display signature and once for the return type. A line
   * table is read only when the root's extraFlag is set; 3 entries fill 6 ints.
   */
  static MethodRef readFrom(DataChannel channel, ProfileSession profile) {
    int key = channel.available();
    MethodRef result = profile.findThread(key, true);
    result.name = channel.readLine();
    String typeSpec = channel.readLine();
    result.signature = Signatures.formatSignature(typeSpec);
    result.returnType = Signatures.getReturnType(typeSpec);
    if (profile.getRoot().extraFlag) {
      int lineCount = channel.readChar();
      if (lineCount > 0) {
        result.lineTable = new int[2*lineCount];
        for (int i=0; i<lineCount; ++i) {
          result.lineTable[2*i] = channel.readChar();
          result.lineTable[2*i+1] = channel.readChar();
        }
      }
    }
    return result;
  }

  /**
   * The stream count is the number of ints, because write stores lineTable.length, so no doubling
   * happens here. Versions below 327937 get return type "V", and versions below 393217 read no
   * line table.
   */
  static MethodRef readFromStream(DataInputStream input, int version, ProfileSession profile) throws IOException {
    MethodRef result = profile.getThreadAt(input.readInt());
    result.name = StreamUtil.readUtf(input);
    result.signature = StreamUtil.readUtf(input);
    if (version >= 327937) {
      result.returnType = StreamUtil.readUtf(input);
    } else {
      result.returnType = "V";
    }
    if (version >= 393217) {
      int lineCount = input.readInt();
      if (lineCount > 0) {
        result.lineTable = new int[lineCount];
        for (int i=0; i<lineCount; ++i) {
          result.lineTable[i] = input.readInt();
        }
      }
    }
    return result;
  }

  public static MethodRef readRef(DataInputStream input, int version, ProfileSession profile) throws IOException {
    int key = input.readInt();
    if (key == 0) {
      return null;
    } else {
      return profile.getThreadAt(key);
    }
  }

  public static void writeRef(DataOutputStream output, MethodRef node) throws IOException {
    if (node == null) {
      output.writeInt(0);
    } else {
      output.writeInt(node.hashKey);
    }
  }

  /**
   * The return type and line count are always written, so the output fits the newest layout
   * readFromStream accepts. A null table writes 0, which reads back as a null table.
   */
  public void write(DataOutputStream output) throws IOException {
    output.writeInt(hashKey);
    StreamUtil.writeUtf(output, name);
    StreamUtil.writeUtf(output, signature);
    StreamUtil.writeUtf(output, returnType);
    if (lineTable != null) {
      output.writeInt(lineTable.length);
      for (int i=0; i<lineTable.length; ++i) {
        output.writeInt(lineTable[i]);
      }
    } else {
      output.writeInt(0);
    }
  }

  /**
   * Only id, name and signature are printed, and the signature is passed unescaped.
   */
  public void printTo(PrintStream out, PrintOptions op) {
    String[] values = new String[columnNames.length];
    values[0] = ProfilerUtils.toUnsignedString(hashKey);
    values[1] = XmlWriter.escape(name);
    values[2] = signature;
    XmlWriter.printElement(out, 3, "method", columnNames, values);  //NOI18N
  }

  static private final String[] columnNames = {
    "id",  //NOI18N
    "name",  //NOI18N
    "signature"  //NOI18N
  };

  public String getHeader() {
    return getPackage();
  }

  public String getFooter() {
    return getClassSimpleName();
  }

  public String getCaption() {
    return owner == null ? NLSMessages.unknownClass : owner.getPath();
  }

  public String getSubtitle() {
    return name==null ? NLSMessages.unknownMethod : name;
  }

  public String getNote() {
    return signature==null ? NLSMessages.unknownMethod : signature;
  }

  /**
   * Defers to the strict form of matches.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (other instanceof MethodRef) {
      return isSameMethod((MethodRef)other);
    } else {
      return false;
    }
  }

  public boolean isSameMethod(MethodRef other) {
    return matches(other, false, false);
  }

  /**
   * allowRename skips the name and signature check. allowPrefix only requires this class name to
   * start with the other's, e.g. "java.util.HashMap" against "java.util" passes. Two ownerless
   * methods compare equal on class, since both give the unknown-class message.
   */
  public boolean matches(MethodRef other, boolean allowPrefix, boolean allowRename) {
    if (this == other) {
      return true;
    }
    if (!allowRename && (
      !this.getSubtitle().equals(other.getSubtitle()) ||
      !this.getNote().equals(other.getNote()))) {
      return false;
    }
    String className1 = this.getClassFullName();
    String className2 = other.getClassFullName();
    if (allowPrefix) {
      if (!className1.startsWith(className2)) {
        return false;
      }
    } else {
      if (!className1.equals(className2)) {
        return false;
      }
    }
    return true;
  }

  public String toString() {
    return format(true, true, true, true);
  }

  /**
   * Primitive-array owners are checked before the package lookup; an empty package string maps to
   * the default-package message.
   */
  public static String packageOf(MethodRef item) {
    if (item.owner instanceof PrimitiveArrayClass) {
      return NLSMessages.packagePrimitive;
    }
    String result = item.getPackage();
    if (result.length() == 0) {
      return NLSMessages.packageDefault;
    } else {
      return result;
    }
  }

  public static String loaderOf(MethodRef item) {
    String result = item.getLoaderName();
    if (result.length() == 0) {
      return NLSMessages.classLoaderSystem;
    } else {
      return result;
    }
  }

  /**
   * The parameter list is added only when the name is known and showSignature is set;
   * longSignature false shortens each parameter through shortenParams.
   */
  public String format(boolean longClass, boolean longSignature, boolean showClassName, boolean showSignature) {
    StringBuffer buf = new StringBuffer();
    if (showClassName) {
      buf.append(longClass ? getClassFullName() : getClassSimpleName());
      buf.append('.');
    }
    if (name == null) {
      buf.append(NLSMessages.unknownMethod);
    } else {
      buf.append(name);
      if (showSignature) {
        buf.append('(');
        buf.append(longSignature ? signature : shortenParams(signature));
        buf.append(')');
      }
    }
    return buf.toString();
  }

  public String getClassFullName() {
    return owner == null ? NLSMessages.unknownClass : owner.getName2();
  }

  public String getClassSimpleName() {
    return owner == null ? NLSMessages.unknownClass : owner.getDescription();
  }

  public String getPackage() {
    return owner == null ? NLSMessages.unknownClass : owner.getName();
  }

  public String getLoaderName() {
    return owner == null ? NLSMessages.unknownClass : owner.getLoaderName();
  }

  /**
   * Splits on commas, trims, and keeps the text after the last dot, e.g. "java.lang.String, int"
   * gives "String, int"; an empty input gives an empty result.
   */
  private static String shortenParams(String params) {
    StringBuffer result = new StringBuffer();
    StringTokenizer toks = new StringTokenizer(params, ",");  //NOI18N
    while (toks.hasMoreTokens()) {
      if (result.length() != 0) {
        result.append(", ");  //NOI18N
      }
      String name = toks.nextToken().trim();
      int index = name.lastIndexOf('.');
      if (index >= 0) {
        name = name.substring(index + 1);
      }
      result.append(name);
    }
    return result.toString();
  }
}
