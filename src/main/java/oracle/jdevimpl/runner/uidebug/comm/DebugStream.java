package oracle.jdevimpl.runner.uidebug.comm;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.comm.codec.BufferedImageReader;
import oracle.jdevimpl.runner.uidebug.comm.codec.BufferedImageWriter;

/**
 * 
 * Abstraction layer on top of DataInputStream and DataOutputStream to support
 * double side synchronous (locking) messages.
 *
 * For clients that want to perform long-running task (such as painting in the
 * UI inspector), a client-side mulitthreading feature can be implemented by
 * acquiring a "write lock" on the DebugStream and receiving the whole message.
 *
 */
public class DebugStream {

  private final static boolean DEBUG_DATA   = false;
  private final static boolean DEBUG_SIZE   = false;

  private final static boolean DEBUG_IMAGE  = false;
  private final static boolean DEBUG_THREAD = false;

  private final static boolean DEBUG        = DEBUG_DATA || DEBUG_SIZE || DEBUG_IMAGE || DEBUG_THREAD;

  private DataInputStream  _dis;
  private DataOutputStream _dos;

  private boolean _rightSide;  // just for debugging
  
  private long _read;
  private long _written;

  /**
   * false if no thread is currently doing a write transaction, true otherwise.
   */
  private boolean     _outputLocked;
  
  /**
   * Maps each class name already written to the ID it got on first write. IDs start at 0 and grow
   * by one, in write order.
   */
  private HashMap<String, Integer>     _sentClasses = new HashMap<String,Integer>();
  private int         _nextClassID;
  /**
   * Holds class names read so far, indexed by ID. Entry i is the name that arrived with ID i.
   */
  private ArrayList<String>     _receivedClasses = new ArrayList<String>();

  public DebugStream(InputStream dis, OutputStream dos) {
    super();

    _dis = new DataInputStream(dis);

    // the outside world (SocketOutputStream) is unbuffered, but everything here
    // is, so let's be smart and buffer the bufferedstream.
    _dos = new DataOutputStream(new BufferedOutputStream(dos));
  }

  /**
   * Writes handshaking protocol out to the other side.
   */
  public void writeHandshake() throws IOException {
    // Magic number first, then version, each a 4-byte int. readHandshake expects exactly this
    // order.
    writeInt(Constants.PROTOCOL_MAGIC);
    writeInt(Constants.PROTOCOL_VER);

    // The output is buffered, so without this flush the peer would block waiting for bytes still
    // held here.
    flush();
  }

  /**
   * Reads handshaking protocol in from the other side.
   */
  public void readHandshake() throws IOException {
    int magic = readInt();
    // A mismatch throws IllegalStateException rather than IOException, so callers that only catch
    // IOException will not see it.
    if (magic != Constants.PROTOCOL_MAGIC) {
      throw new IllegalStateException("Invalid magic number");
    }

    int version = readInt();
    if (version != Constants.PROTOCOL_VER) {
      throw new IllegalStateException("Invalid protocol version");
    }
  }

  private void debugPrint(String s) {
    this.debugPrint(s, 0, 0);
  }
  
  private void debugPrint(String s, int read, int written) {
  }
  
  private void checkThread() {
  }
  
  /**
   * Set to true if this stream is on the side of the IDE.
   */
  public void setSide(boolean rightSide) {
    _rightSide = rightSide;
  }

  /**
   * Use this method to inform the DebugStream that you intend to do a series of
   * write operations.
   */
  public synchronized void beginWriteTransaction() {
    // A loop rather than a single wait(), because another thread may take the lock between
    // notify() and this thread waking. Interrupts are swallowed, so a waiting thread keeps
    // waiting.
    while (_outputLocked) {
      try {
        wait();
      }
      catch (InterruptedException ex) {
        // don't really care.
      }
    }
    
    _outputLocked = true;
  }
  
  /**
   * Flushes before releasing so this transaction's bytes go out before the next writer starts. A
   * failed flush is only printed, and the lock is still released.
   */
  public synchronized void endWriteTransaction() {
    try {
      flush();
    }
    catch (IOException ex) {
      ex.printStackTrace();
    }
    
    _outputLocked = false;
    // Waking one waiter is enough, since only one thread can hold the lock at a time.
    notify();
  }
  
  /**
   * No lock needs to be held to flush a stream.
   */
  public final void flush() throws IOException {
    this.debugPrint("flush()");
    
    _dos.flush();
  }
  
  // **************
  // READ &  WRITE

  public final int readInt() throws IOException {
    this.debugPrint("readInt()...");
    this.checkThread();

    int i = _dis.readInt();
    
    this.debugPrint("readInt() = " + i, 4, 0);
    return i;
  }

  public final void writeInt(int i) throws IOException {
    this.debugPrint("writeInt(" + i + ")", 0, 4);

    _dos.writeInt(i);
  }

  public final boolean readBoolean() throws IOException {
    this.debugPrint("readBoolean()...");
    this.checkThread();

    boolean b = _dis.readBoolean();
    
    this.debugPrint("readBoolean() = " + b, 1, 0);

    return b;
  }

  public final void writeBoolean(boolean b) throws IOException {
    this.debugPrint("writeBoolean(" + b + ")", 0, 1);

    _dos.writeBoolean(b);
  }

  public final String readUTF() throws IOException {
    this.debugPrint("readUTF()...");
    this.checkThread();

    String s = _dis.readUTF();
   
    this.debugPrint("readUTF() = " + s, s.length() * 2, 0);
    
    return s;
  }

  public final void writeUTF(String s) throws IOException {
    this.debugPrint("writeUTF(" + s + ")", 0, s.length() * 2);
    
    _dos.writeUTF(s);
  }

  /**
   * Reads a length-prefixed byte array.
   */
  public final byte[] readBytes() throws IOException {
    // The size is taken as sent. A negative value makes the allocation throw
    // NegativeArraySizeException.
    int size = this.readInt();
    byte[] bytes = new byte[size];

    _dis.readFully(bytes);
    
    return bytes;
  }

  /**
   * Writes a byte array prefixed with its length.
   */
  public final void writeBytes(byte[] bytes) throws IOException {
    // Same layout that readBytes expects: a 4-byte length, then the raw bytes.
    _dos.writeInt(bytes.length);
    _dos.write(bytes);
  }

  /**
   * Returns the class name to be associated with classID.
   */
  public final String readClass() throws IOException {
    int classID = this.readInt();
    String ret;
    // An ID at or past the list size marks a first occurrence, and the name follows it. This
    // relies on the writer numbering names in order. Example: after three names, ID 3 is followed
    // by a name and becomes entry 3.
    if (classID >= _receivedClasses.size()) {
      ret = this.readUTF();
      _receivedClasses.add(ret);
    } else {
      ret = _receivedClasses.get(classID);
    }

    return ret;
  }

  /**
   * Writes the class name out to the client, assigning a client-side class ID
   * to it if it hasn't been seen yet.
   */
  public final void writeClass(String sClassName) throws IOException {
    // This map and the peer's _receivedClasses stay in step only while every class name goes
    // through one stream pair in order.
    Integer classID = _sentClasses.get(sClassName);

    // new class name
    if (classID == null) {
      classID = new Integer(_nextClassID++); 
      _sentClasses.put(sClassName, classID);

      this.writeInt(classID.intValue());
      this.writeUTF(sClassName);
    }
    // already sent class
    else {
      this.writeInt(classID.intValue());
    }
  }

  public final void writeImage(BufferedImage bufferedImage) throws IOException {      
    // The codec writes straight to the buffered _dos, so the image goes out only at the next
    // flush.
    BufferedImageWriter bufferedImageWriter = new BufferedImageWriter(_dos);
    bufferedImageWriter.write(bufferedImage);
  }
  
  public final BufferedImage readImage() throws IOException {
    BufferedImage bufferedImage = null;

    BufferedImageReader bufferedImageReader = new BufferedImageReader(_dis);
    bufferedImage = bufferedImageReader.read();
    
    return bufferedImage;
  }

}
