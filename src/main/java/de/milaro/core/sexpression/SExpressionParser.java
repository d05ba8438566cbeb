/*
 * Reads one S-expression from a byte array, a string or a stream and builds a tree of Struct, Atom
 * and Base64Container nodes. Malformed input raises SExpressionParserException. Every entry point
 * wraps the input in an UndoInputStream, so the recursive descent in parseInternal and parseAtom
 * can look one byte ahead and push it back with peek or undo. parseInternal branches on the first
 * non-whitespace byte: '(' starts a list, '{' starts a Base64-wrapped expression that is decoded
 * and parsed again, '[' starts a display hint, and anything else starts an atom. parseAtom handles
 * the five atom encodings and checks an optional decimal length prefix against the decoded size.
 */
package de.milaro.core.sexpression;

import de.milaro.core.base.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The static parse methods returns the given
 * S-Expression as a datastructure described by the SExpression class.
 * Furthermore it verifies the right syntax and will throw appropriate
 * SExpressionParserExceptions if it finds an error.
 */
public class SExpressionParser {
  /**
   * The eof flag separates errors caused by the input ending too early from plain syntax errors,
   * so a caller can tell them apart.
   */
  public static class SExpressionParserException extends Exception {
    private final boolean eof;


    private static final long serialVersionUID = 4576980932359126401L;


    public SExpressionParserException(String string) {
      this(string, false);
    }


    public SExpressionParserException(String string, boolean eof) {
      super(string);
      this.eof = eof;
    }


    public boolean unexpectedEndOfStreamOccurred() {
      return eof;
    }
  }


  /**
   * Encodes the string with Toolbox.toUTF8Bytes and parses the resulting bytes.
   */
  public static SExpression parseUTF8(String data) throws SExpressionParserException {
    return parse(Toolbox.toUTF8Bytes(data));
  }


  /**
   * Parses only the first expression; any bytes after it are ignored. A ByteArrayInputStream does
   * not raise IOException, so the null return is reached only through the catch. parseInternal
   * also calls this method for the decoded contents of a '{...}' container.
   */
  public static SExpression parse(byte[] data) throws SExpressionParserException {
    try {
      return parse(new ByteArrayInputStream(data), false);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }


  public static SExpression parse(InputStream in, boolean lineBased) throws SExpressionParserException,
      IOException {
    UndoInputStream uin = new UndoInputStream(in);
    SExpression result = parseInternal(uin);
    // In line-based mode the expression must be followed by LF or CR LF. Anything else only prints
    // a warning, and the result is still returned. After a lone CR, the byte that follows it has
    // already been consumed.
    if (lineBased) {
      int c = uin.read();
      if ((c != '\n') && ((c != '\r') || (uin.read() != '\n')))
        System.err.println("WARNING: line based S-Expression " + result
            + " didn't end with a LF or a CR LF as expected (it actually ended with '" + (char) c + "')");
    }
    return result;
  }


  private static SExpression parseInternal(UndoInputStream in) throws SExpressionParserException,
      IOException {
    skipWhitespaces(in);
    int c = in.read();
    if (c == '(') {
      skipWhitespaces(in);
      Struct struct = new Struct();
      // If the stream ends inside a list, peek returns -1. The recursive call then reads -1 and
      // throws the end-of-stream exception, so the loop cannot spin forever.
      while (in.peek() != ')') {
        SExpression exp = parseInternal(in);
        struct.add(exp);
        skipWhitespaces(in);
      }
      // Consumes the closing ')' that peek only looked at.
      in.read();
      return struct;
    }
    if (c == '{') {
      // readBase64 stops, without consuming it, at the first byte outside the alphabet. That byte
      // must be the closing '}'.
      byte[] temp = decodeBase64(readBase64(in));
      if (in.read() != '}') {
        throw new SExpressionParserException("Illegal character in Base64 encoded data");
      }
      return new Base64Container(parse(temp));
    }
    Atom hint = null;
    // A display hint is an atom in brackets followed by the real atom. For example,
    // "[text/plain]hello" gives the token "hello" with the hint "text/plain".
    if (c == '[') {
      skipWhitespaces(in);
      hint = parseAtom(in);
      skipWhitespaces(in);
      if (in.read() != ']') {
        throw new SExpressionParserException("Illegal display hint");
      }
      skipWhitespaces(in);
    } else {
      if (c == -1) {
        throw new SExpressionParserException("unexpected end of input stream", true);
      }
      // Pushes the first byte back so parseAtom sees it as the start of the atom or of its length
      // prefix.
      in.undo();
    }
    Atom at = parseAtom(in);
    if (hint != null) {
      at.setDisplayHintData(hint.getData());
      at.setDisplayHintEncoding(hint.getEncoding());
    }
    return at;
  }


  /**
   * The first byte picks the encoding: '"' for quoted, '#' for hex, '|' for Base64. Otherwise
   * leading digits are read as a length prefix that can be followed by ':', '"', '#' or '|'. If no
   * such marker follows, the digits become the start of a token.
   */
  private static Atom parseAtom(UndoInputStream in) throws IOException, SExpressionParserException {
    int c = in.read();
    if (c == '\"') {
      return new Atom(decodeQuoted(in), Atom.Encoding.Quoted);
    }
    if (c == '#') {
      return new Atom(decodeHex(in), Atom.Encoding.Hex);
    }
    if (c == '|') {
      Atom ret = new Atom(decodeBase64(readBase64(in)), Atom.Encoding.Base64);
      if (in.read() != '|') {
        throw new SExpressionParserException("Illegal character in Base64 encoded data");
      }
      return ret;
    }
    ArrayList<Byte> datalist = new ArrayList<>();
    long numbytes = 0;
    while ((c >= '0') && (c <= '9')) {
      datalist.add((byte) c);
      // numbytes stops growing at Integer.MAX_VALUE + 1, so a long run of digits cannot overflow
      // the long. For example, "99999999999:" leaves it at 2147483648, and the next check rejects
      // it.
      numbytes = Math.min(numbytes * 10 + (c - '0'), Integer.MAX_VALUE + 1L);
      c = in.read();
    }
    // Out-of-range lengths are rejected only before an encoding marker. A long run of plain digits
    // is still accepted as a token.
    if ((numbytes > Integer.MAX_VALUE) && ((c == ':') || (c == '\"') || (c == '#') || (c == '|'))) {
      throw new SExpressionParserException("length prefix out of range");
    }
    // Verbatim data such as "3:abc" is taken as exactly numbytes raw bytes, whatever they contain.
    // A ':' with no digits before it falls through and becomes part of a token.
    if ((c == ':') && (!datalist.isEmpty())) {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      for (int i = 0; i < numbytes; i++) {
        c = in.read();
        if (c < 0) {
          throw new SExpressionParserException("unexpected end of stream in verbatim encoding", true);
        }
        data.write(c);
      }
      return new Atom(data.toByteArray(), Atom.Encoding.Verbatim);
    }
    if (c == '\"') {
      byte[] data = decodeQuoted(in);
      // The length counts decoded bytes, after escapes are resolved. For example, 2"\x41B" is
      // accepted because it decodes to two bytes.
      if (numbytes != data.length) {
        throw new SExpressionParserException("given length of quoted string encoded data does not match the actual size");
      }
      return new Atom(data, Atom.Encoding.Quoted);
    }
    if (c == '#') {
      byte[] data = decodeHex(in);
      if (numbytes != data.length) {
        throw new SExpressionParserException("given length of Hex encoded data does not match the actual size");
      }
      return new Atom(data, Atom.Encoding.Hex);
    }
    if (c == '|') {
      Atom ret = new Atom(decodeBase64(readBase64(in)), Atom.Encoding.Base64);
      if (in.read() != '|') {
        throw new SExpressionParserException("Illegal character in Base64 encoded data");
      }
      if (ret.getData().length != numbytes) {
        throw new SExpressionParserException("given length of Base64 encoded data does not match the actual size");
      }
      return ret;
    }
    // A token runs until whitespace, a parenthesis, a bracket or the end of the stream, and
    // includes any digits already read. For example, "12abc" becomes the token "12abc".
    while (((c >= 0) && (!isWhitespace((byte) c))) && (c != ')') && (c != '(') && (c != '[') && (c != ']')) {
      datalist.add((byte) c);
      c = in.read();
    }
    // Puts the terminating byte back so the caller sees a ')' or ']'.
    if (c >= 0)
      in.undo();
    // Reached when the atom starts with a delimiter, for example a stray ')' at top level.
    if (datalist.size() == 0) {
      throw new SExpressionParserException("illegal character at begin of token");
    }
    return new Atom(toByteArray(datalist), Atom.Encoding.Token);
  }


  /**
   * Called after the opening quote has been read. Collects bytes until an unescaped '"' and
   * returns them without the quotes. A raw line break inside the string is kept as it is.
   */
  private static byte[] decodeQuoted(UndoInputStream in) throws IOException, SExpressionParserException {
    ArrayList<Byte> datalist = new ArrayList<>();
    int c = in.read();
    while (c != '\"') {
      if (c == -1) {
        throw new SExpressionParserException("unexpected end of input stream", true);
      }
      if (c == '\\') {
        c = in.read();
        if (c == -1) {
          throw new SExpressionParserException("unexpected end of input stream", true);
        }
        int val = 0;
        switch (c) {
          case 'n':
            datalist.add((byte) '\n');
            break;
          case 't':
            datalist.add((byte) '\t');
            break;
          case 'v':
            datalist.add((byte) 11);
            break;
          case 'b':
            datalist.add((byte) '\b');
            break;
          case 'r':
            datalist.add((byte) '\r');
            break;
          case 'f':
            datalist.add((byte) '\f');
            break;
          // A backslash before a line break continues the line and adds no byte. A CR LF or LF CR
          // pair is consumed as one break.
          case '\n':
            if (in.peek() == '\r') {
              in.read();
            }
            break;
          case '\r':
            if (in.peek() == '\n') {
              in.read();
            }
            break;
          case '\"':
            datalist.add((byte) '\"');
            break;
          case '\'':
            datalist.add((byte) '\'');
            break;
          case '\\':
            datalist.add((byte) '\\');
            break;
          // Requires exactly two hex digits. For example, \x4F gives 4*16 + 15 = 79.
          case 'x':
            val = 0;
            c = in.read();
            if ((c >= '0') && (c <= '9')) {
              val += (c - '0') * 16;
            } else if ((c >= 'A') && (c <= 'F')) {
              val += ((c - 'A') + 10) * 16;
            } else if ((c >= 'a') && (c <= 'f')) {
              val += ((c - 'a') + 10) * 16;
            } else {
              throw new SExpressionParserException("illegal character in hex value (escaped in string)");
            }
            c = in.read();
            if ((c >= '0') && (c <= '9')) {
              val += c - '0';
            } else if ((c >= 'A') && (c <= 'F')) {
              val += (c - 'A') + 10;
            } else if ((c >= 'a') && (c <= 'f')) {
              val += (c - 'a') + 10;
            } else {
              throw new SExpressionParserException("illegal character in hex value (escaped in string)");
            }
            datalist.add((byte) val);
            break;
          default:
            // Requires exactly three octal digits. For example, \101 gives 1*64 + 0*8 + 1 = 65,
            // which is 'A'.
            val = 0;
            if ((c >= '0') && (c <= '7')) {
              val += (c - '0') * 64;
              c = in.read();
              if ((c >= '0') && (c <= '7')) {
                val += (c - '0') * 8;
                c = in.read();
                if ((c >= '0') && (c <= '7')) {
                  val += c - '0';
                  datalist.add((byte) val);
                } else {
                  throw new SExpressionParserException("illegal character in octal value (escaped in string)");
                }
              } else {
                throw new SExpressionParserException("illegal character in octal value (escaped in string)");
              }
            } else {
              throw new SExpressionParserException("illegal escape character");
            }
        }
      } else {
        datalist.add((byte) c);
      }
      c = in.read();
    }
    return toByteArray(datalist);
  }


  /**
   * Called after the opening '#' has been read. Whitespace may appear anywhere, even between the
   * two digits of one byte, so "#4 1 42#" gives 0x41 0x42. With an odd number of digits, the
   * closing '#' is read as a digit and rejected.
   */
  private static byte[] decodeHex(UndoInputStream in) throws IOException, SExpressionParserException {
    ArrayList<Byte> datalist = new ArrayList<>();
    skipWhitespaces(in);
    int c = in.read();
    while (c != '#') {
      if (c == -1) {
        throw new SExpressionParserException("unexpected end of input stream", true);
      }
      int val = 0;
      if ((c >= '0') && (c <= '9')) {
        val += (c - '0') * 16;
      } else if ((c >= 'A') && (c <= 'F')) {
        val += ((c - 'A') + 10) * 16;
      } else if ((c >= 'a') && (c <= 'f')) {
        val += ((c - 'a') + 10) * 16;
      } else {
        throw new SExpressionParserException("illegal character in hex value");
      }
      skipWhitespaces(in);
      c = in.read();
      if ((c >= '0') && (c <= '9')) {
        val += c - '0';
      } else if ((c >= 'A') && (c <= 'F')) {
        val += (c - 'A') + 10;
      } else if ((c >= 'a') && (c <= 'f')) {
        val += (c - 'a') + 10;
      } else {
        throw new SExpressionParserException("illegal character in hex value");
      }
      datalist.add((byte) val);
      skipWhitespaces(in);
      c = in.read();
    }
    return toByteArray(datalist);
  }


  private static byte[] toByteArray(ArrayList<Byte> datalist) {
    byte[] ret = new byte[datalist.size()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = datalist.get(i);
    }
    return ret;
  }


  /**
   * The six whitespace bytes are space, tab, CR, LF, form feed and vertical tab (11).
   */
  public static boolean isWhitespace(byte c) {
    if ((c != ' ') && (c != '\t') && (c != '\r') && (c != '\n') && (c != '\f') && (c != 11))
      return false;
    return true;
  }


  /**
   * Reading -1 at the end of the stream casts to a byte that is not whitespace, so the loop ends.
   * Only a real byte is pushed back.
   */
  private static void skipWhitespaces(UndoInputStream in) throws IOException {
    int c;
    do {
      c = in.read();
    } while (isWhitespace((byte) c));
    if (c != -1)
      in.undo();
  }


  /**
   * The Base64 alphabet in value order: index 0 is 'A' and index 63 is '/'.
   */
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

  /**
   * The reverse table for ASCII: each alphabet character maps to its 6-bit value, and every other
   * entry is -1.
   */
  private static byte[] map2 = new byte[128];
  static {
    for (int k = 0; k < map2.length; k++) {
      map2[k] = -1;
    }
    for (int k = 0; k < 64; k++) {
      map2[map1[k]] = (byte) k;
    }
  }


  private static boolean isInArray(byte b, byte[] data) {
    int i = 0;
    while (i < data.length) {
      if (b == data[i])
        return true;
      i++;
    }
    return false;
  }


  /**
   * Collects alphabet characters and skips whitespace between them. It then accepts '=' only while
   * the count is not a multiple of 4. For example, "QUI==" takes one '=' and leaves the second
   * unread. The stopping byte is left in the stream for the caller to check.
   */
  private static ArrayList<Byte> readBase64(UndoInputStream in) throws IOException {
    ArrayList<Byte> datalist = new ArrayList<>();
    skipWhitespaces(in);
    int c = in.peek();
    while (((c >= 0) && (isInArray((byte) c, map1)))) {
      in.read();
      datalist.add((byte) c);
      skipWhitespaces(in);
      c = in.peek();
    }
    while (((c == '=') && (datalist.size() % 4 != 0))) {
      in.read();
      datalist.add((byte) c);
      skipWhitespaces(in);
      c = in.peek();
    }
    return datalist;
  }


  private static byte[] decodeBase64(ArrayList<Byte> in) throws SExpressionParserException {
    // A single leftover character cannot carry a whole byte, so this length is rejected. Lengths
    // that are 2 or 3 mod 4 are padded instead.
    if ((in.size() % 4) == 1) {
      throw new SExpressionParserException("Length of Base64 encoded input string is invalid (1 mod 4).");
    }
    while ((in.size() % 4) != 0)
      in.add((byte) '=');
    int iLen = in.size();
    while (((iLen > 0) && (in.get(iLen - 1) == '='))) {
      iLen--;
    }
    // Output size from the characters that carry data. For example, "QUI" gives iLen 3, so 3*3/4 =
    // 2 bytes.
    int oLen = (iLen * 3) / 4;
    byte[] out = new byte[oLen];
    int ip = 0;
    int op = 0;
    while (ip < iLen) {
      int i0 = in.get(ip++);
      int i1 = in.get(ip++);
      // Missing characters in the last group count as 'A', which is 0. Their bits end up only in
      // the output bytes that the op < oLen checks skip.
      int i2 = ip < iLen ? in.get(ip++) : 'A';
      int i3 = ip < iLen ? in.get(ip++) : 'A';
      if ((i0 > 127) || (i1 > 127) || (i2 > 127) || (i3 > 127)) {
        throw new SExpressionParserException("Illegal character in Base64 encoded data.");
      }
      int b0 = map2[i0];
      int b1 = map2[i1];
      int b2 = map2[i2];
      int b3 = map2[i3];
      if ((b0 < 0) || (b1 < 0) || (b2 < 0) || (b3 < 0)) {
        throw new SExpressionParserException("Illegal character in Base64 encoded data.");
      }
      // Regroups four 6-bit values into three 8-bit bytes.
      int o0 = (b0 << 2) | (b1 >>> 4);
      int o1 = ((b1 & 0xf) << 4) | (b2 >>> 2);
      int o2 = ((b2 & 3) << 6) | b3;
      out[op++] = (byte) o0;
      if (op < oLen)
        out[op++] = (byte) o1;
      if (op < oLen)
        out[op++] = (byte) o2;
    }
    return out;
  }
}
