/*
 * Reads and writes nullable strings as a signed 16-bit byte count followed by UTF-8 bytes, where
 * count -1 marks null; readUtf and writeUtf are exact inverses.
 */
package com.zalnoren.profiler.classinfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class StreamUtil {
  static String readUtf(DataInputStream in) throws IOException {
    short count = in.readShort();
    if (count == -1) {
      return null;
    } else {
      byte[] buf = new byte[count];
      in.readFully(buf);
      return new String(buf, "UTF8");  //NOI18N
    }
  }
  static void writeUtf(DataOutputStream out, String text) throws IOException {
    if (text == null) {
      out.writeShort(-1);
    } else {
      byte[] buf = text.getBytes("UTF8");  //NOI18N
      out.writeShort(buf.length);
      out.write(buf);
    }
  }
}
