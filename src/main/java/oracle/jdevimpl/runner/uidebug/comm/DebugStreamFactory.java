package oracle.jdevimpl.runner.uidebug.comm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * 
 * A small factory to create either server (waiting) or client sockets.
 * 
 * It "abstract" away the creation of the socket from the usage of the socket
 * itself.
 * 
 */
public final class DebugStreamFactory {
  private DebugStreamFactory() {
    super();
  }

  /**
   * This method will suspend the thread execution until the server client is
   * started and will returns when a connect occurs.
   */
  public static DebugStream createServerSocket(int port) {
    DebugStream stream = null;

    try {
      // Backlog of 1. The listener is closed right after the first accept, so only one connection
      // is ever served.
      ServerSocket sListen = new ServerSocket(port, 1);
      Socket sTalk = sListen.accept(); // blocking call

      sListen.close();

      stream = createServerDebugStream(sTalk);
   
    } catch (IOException e) {
      // Only IOException is caught here, so null means the socket or I/O failed. A handshake
      // mismatch's IllegalStateException reaches the caller.
      e.printStackTrace();
    }

    return stream;
  }

  /**
   * This method returns immediately. A separate thread is use to wait for
   * connections from the client side. The actionPerformed method from passed
   * listener is called for each new client connection.
   */
  public static Thread createServerSocket(int port, ActionListener listener) {
    ServerWaitingThread serverWaitingThread = new ServerWaitingThread(listener);
    // If the port cannot be bound, null is returned and the thread is never started.
    if ( serverWaitingThread.connect(port) ) {
      serverWaitingThread.start();
      return serverWaitingThread;
    }

    return null;
  }

  /**
   * Creating the client DebugStream will block until the remote (server) debug
   * stream is ready.
   */
  public static DebugStream createClientSocket(InetAddress host, int port) {
    DebugStream stream = null;

    try {
      // connect out to server
      Socket socket = new Socket(host, port);

      InputStream is = socket.getInputStream();
      OutputStream os = socket.getOutputStream();

      DataInputStream dis = new DataInputStream(is);
      DataOutputStream dos = new DataOutputStream(os);

      stream = new DebugStream(dis, dos);
      stream.setSide(true); // client side.
      // The client reads before it writes, and the server writes before it reads. If both sides
      // read first, each would block waiting for the other.
      stream.readHandshake();
      stream.writeHandshake();

    } catch (Exception ex) {
      stream = null; // no server, or the handshake failed
    }

    return stream;
  }

  // --------------------------------------------------------------------------------------------------------
  // PRIVATE
  // --------------------------------------------------------------------------------------------------------

  /**
   * @throws IOException
   * 
   */
  private static DebugStream createServerDebugStream(Socket sTalk) throws IOException {
    InputStream is = sTalk.getInputStream();
    OutputStream os = sTalk.getOutputStream();

    DebugStream stream = new DebugStream(is, os);
    stream.setSide(false);
    stream.writeHandshake();
    stream.readHandshake();
    
    return stream;
  }

  /**
   * Accepts client connections and reports each new stream to the listener.
   */
  private static class ServerWaitingThread extends Thread {
    private ActionListener _listener;
    private ServerSocket   _listen;

    public ServerWaitingThread(ActionListener listener) {
      super();

      _listener = listener;
    }

    private boolean connect(int port) {
      boolean ret = false;
      
      try {
        // Backlog of 5 pending connections.
        _listen = new ServerSocket(port, 5);
        
        ret = true;
      } catch (IOException e) {
        e.printStackTrace();
      }

      return ret;
    }

    public void run() {
      try {
        // Runs until an unexpected exception. A failed connection or handshake is printed and the
        // next accept follows. Anything else, such as a RuntimeException from the listener, ends
        // the thread.
        while (true) {
          try {
            Socket sTalk = _listen.accept(); // blocking call
            DebugStream stream = createServerDebugStream(sTalk);
            
            // The new stream is the event source, so listeners get it through getSource().
            ActionEvent event = new ActionEvent(stream, ActionEvent.ACTION_PERFORMED, null);
            // The listener runs on this accept thread, so further clients are not accepted until
            // it returns.
            _listener.actionPerformed(event);
          } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }  
}
