/*
 * Turns an SExpression tree back into bytes in the formats the parser reads.
 * writeSExpressionInternal recurses through lists and Base64 containers. For an atom it writes the
 * display hint first, and writeAtomData then chooses the output form from the atom's encoding. A
 * container's inner expression is first written to a byte array of its own, then Base64-encoded
 * between braces.
 */
package de.milaro.core.sexpression;

import de.milaro.core.base.Toolbox;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SExpressionWriter {

  /**
   * ByteArrayOutputStream does not raise IOException, so the catch only prints the trace.
   */
  public static byte[] writeSExpression(SExpression exp) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      writeSExpressionInternal(exp, os);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return os.toByteArray();
  }


  /**
   * The buffered path flushes its wrapper but does not close the underlying stream. newLine adds
   * the LF that the parser expects in line-based mode.
   */
  public static void writeSExpression(SExpression exp, OutputStream out, boolean buffered,
      boolean newLine) throws IOException {
    if (buffered) {
      BufferedOutputStream bout = new BufferedOutputStream(out);
      writeSExpressionInternal(exp, bout);
      if (newLine)
        bout.write('\n');
      bout.flush();
    } else {
      writeSExpressionInternal(exp, out);
      if (newLine)
        out.write('\n');
    }
  }


  /**
   * Children of a list are separated by exactly one space. A node of any other type writes
   * nothing.
   */
  private static void writeSExpressionInternal(SExpression exp, OutputStream out) throws IOException {
    if (exp.getType() == SExpression.Type.Base64Container) {
      byte[] data = writeSExpression(((Base64Container) exp).getInnerExpression());
      out.write('{');
      out.write(encodeBase64(data));
      out.write('}');
    } else if (exp.getType() == SExpression.Type.Struct) {
      out.write('(');
      for (int i = 0; i < ((Struct) exp).getNumberOfSubExpressions(); i++) {
        if (i > 0)
          out.write(' ');
        writeSExpressionInternal(((Struct) exp).getSubExpression(i), out);
      }
      out.write(')');
    } else if (exp.getType() == SExpression.Type.Atom) {
      if (((Atom) exp).getDisplayHintData() != null) {
        out.write('[');
        writeAtomData(out, ((Atom) exp).getDisplayHintData(), ((Atom) exp).getDisplayHintEncoding());
        out.write(']');
      }
      writeAtomData(out, ((Atom) exp).getData(), ((Atom) exp).getEncoding());
    }
  }


  private static void writeAtomData(OutputStream out, byte[] data, Atom.Encoding encoding)
      throws IOException {
    // Token data is written as it is, with no escaping.
    switch (encoding) {
      case Token:
        out.write(data);
        break;
      case Quoted:
        out.write('\"');
        for (int i = 0; i < data.length; i++) {
          switch (data[i]) {
            case '\n':
              out.write('\\');
              out.write('n');
              break;
            case '\t':
              out.write('\\');
              out.write('t');
              break;
            case 11:
              out.write('\\');
              out.write('v');
              break;
            case '\b':
              out.write('\\');
              out.write('b');
              break;
            case '\r':
              out.write('\\');
              out.write('r');
              break;
            case '\f':
              out.write('\\');
              out.write('f');
              break;
            case '\"':
              out.write('\\');
              out.write('\"');
              break;
            case '\\':
              out.write('\\');
              out.write('\\');
              break;
            default:
              // Control bytes and byte 127 become three-digit octal escapes. Bytes 128 to 255 are
              // negative as Java bytes, so the <= 31 test catches them too. For example, 0xE9 =
              // 233 gives 233/64 = 3, 41/8 = 5 and 233%8 = 1, so the output is \351.
              if ((data[i] <= 31) || (data[i] >= 127)) {
                out.write('\\');
                out.write((0xff & data[i]) / 64 + '0');
                out.write((0xff & data[i]) % 64 / 8 + '0');
                out.write((0xff & data[i]) % 8 + '0');
              } else {
                out.write(data[i]);
              }
          }
        }
        out.write('\"');
        break;
      case Hex:
        out.write('#');
        for (int i = 0; i < data.length; i++) {
          // Two uppercase hex digits per byte. For example, 0x3C = 60 gives 60/16 = 3 and 60%16 =
          // 12, so the output is "3C".
          int b1 = (0xff & data[i]) / 16;
          b1 += b1 < 10 ? '0' : 'A' - 10;
          int b2 = (0xff & data[i]) % 16;
          b2 += b2 < 10 ? '0' : 'A' - 10;
          out.write(b1);
          out.write(b2);
        }
        out.write('#');
        break;
      case Verbatim:
        // Decimal length, a colon, then the raw bytes. For example, "abc" becomes 3:abc.
        out.write(Toolbox.toUTF8Bytes(Integer.toString(data.length)));
        out.write(':');
        out.write(data);
        break;
      case Base64:
        out.write('|');
        out.write(encodeBase64(data));
        out.write('|');
        break;
    }
  }


  private static byte[] map1 = new byte[64];
  static {
    int i = 0;
    for (byte c = 'A'; c <= 'Z'; c++) {
      map1[i++] = c;
    }
    for (byte c = 'a'; c <= 'z'; c++) {
      map1[i++] = c;
    }
    for (byte c = '0'; c <= '9'; c++)
      map1[i++] = c;
    map1[i++] = '+';
    map1[i++] = '/';
  }


  public static byte[] encodeBase64(byte[] in) {
    int iLen = in.length;
    // oDataLen is the number of characters that carry data, and oLen rounds up to whole groups of
    // four. For 2 input bytes, oDataLen is (8+2)/3 = 3 and oLen is 4, so one '=' is written. For 1
    // byte the output is two characters followed by "==".
    int oDataLen = (iLen * 4 + 2) / 3;
    int oLen = ((iLen + 2) / 3) * 4;
    byte[] out = new byte[oLen];
    int ip = 0;
    int op = 0;
    while (ip < in.length) {
      int i0 = in[ip++] & 0xff;
      int i1 = (ip < in.length) ? in[ip++] & 0xff : 0;
      int i2 = (ip < in.length) ? in[ip++] & 0xff : 0;
      int o0 = i0 >>> 2;
      int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
      int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
      int o3 = i2 & 0x3f;
      out[op++] = map1[o0];
      out[op++] = map1[o1];
      out[op] = op < oDataLen ? map1[o2] : (byte) '=';
      op++;
      out[op] = op < oDataLen ? map1[o3] : (byte) '=';
      op++;
    }
    return out;
  }
}
