/*
 * Wraps an InputStream and remembers the last byte read so it can be pushed back once. undo marks
 * that byte to be returned by the next read, and peek is a read followed by an undo. Callers must
 * not undo after read has returned -1, because the earlier byte would then be returned again.
 */
package de.milaro.core.sexpression;

import java.io.IOException;
import java.io.InputStream;

public class UndoInputStream extends InputStream {
  private InputStream in;
  /**
   * Null until the first byte is read, so an early undo does nothing.
   */
  private Byte lastReadChar;
  private boolean undone;


  public UndoInputStream(InputStream in) {
    this.in = in;
    lastReadChar = null;
    undone = false;
  }


  public Byte undo() {
    if (lastReadChar != null)
      undone = true;
    return lastReadChar;
  }


  @Override
  public void close() throws IOException {
    in.close();
  }


  /**
   * Reads up to numberOfBytes bytes; bytes past the end of the stream stay 0.
   */
  public byte[] readBytes(int numberOfBytes) throws IOException {
    // InputStream.read(byte[]) is built on read(), so a pushed-back byte comes out first.
    byte[] buf = new byte[numberOfBytes];
    read(buf);
    return buf;
  }


  @Override
  public int read() throws IOException {
    if (undone) {
      undone = false;
      // Masks with 0xff so the byte comes back in the 0 to 255 range that read() normally returns.
      return lastReadChar & 0xff;
    }
    int ret = in.read();
    if (ret >= 0)
      lastReadChar = (byte) ret;
    return ret;
  }


  public int peek() throws IOException {
    int ret = read();
    if (ret != -1)
      undo();
    return ret;
  }
}
