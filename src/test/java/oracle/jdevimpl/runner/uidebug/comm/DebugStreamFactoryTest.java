/*
 * Checks the connection handshake of DebugStreamFactory. A server socket hands each accepted
 * client's DebugStream to its listener as the event source. A client gets null when nothing
 * listens, or when the other side sends a wrong magic number or version. readHandshake throws
 * IllegalStateException on either mismatch. The listener only puts sources into a queue that the
 * test polls with a ten-second limit, so a missing callback fails the test instead of hanging it.
 */
package oracle.jdevimpl.runner.uidebug.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import oracle.jdevimpl.runner.uidebug.Constants;
import oracle.jdevimpl.runner.uidebug.debuggee.DebuggeeClient;

public class DebugStreamFactoryTest {
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  @Test
  public void serverHandsEachClientsStreamToTheListener() throws Exception {
    BlockingQueue<Object> sources = new LinkedBlockingQueue<>();
    int port = DebuggeeClient.freePort();
    assertNotNull(DebugStreamFactory.createServerSocket(port, e -> sources.add(e.getSource())));
    // This connection sends the right magic number with the version plus one, then closes. The
    // later checks show that no stream is handed on for it: only the two good clients reach the
    // queue.
    try (Socket wrongVersion = new Socket(InetAddress.getLoopbackAddress(), port)) {
      DataOutputStream out = new DataOutputStream(wrongVersion.getOutputStream());
      out.writeInt(Constants.PROTOCOL_MAGIC);
      out.writeInt(Constants.PROTOCOL_VER + 1);
      out.flush();
    }
    DebugStream[] clients = new DebugStream[2];
    DebugStream[] served = new DebugStream[2];
    for (int i = 0; i < 2; i++) {
      clients[i] = DebugStreamFactory.createClientSocket(InetAddress.getLoopbackAddress(), port);
      assertNotNull(clients[i]);
      // Each served stream is taken before the next client connects, so served[i] is the server
      // side of clients[i].
      served[i] = (DebugStream) sources.poll(10, TimeUnit.SECONDS);
      assertNotNull(served[i]);
    }
    // An int written on the second client must come out of the second served stream, which shows
    // the pairing and the byte order hold.
    clients[1].writeInt(4242);
    clients[1].flush();
    assertEquals(4242, served[1].readInt());
    // A poll without a timeout returns at once, so a stream left over from the refused connection
    // would show up here.
    assertNull(sources.poll());
  }

  @Test
  public void clientWithoutServerGetsNullAndAWrongHandshakeIsRefused() throws Exception {
    // freePort binds a port and closes it again, so nothing listens there. createClientSocket must
    // answer with null rather than throw.
    assertNull(DebugStreamFactory.createClientSocket(InetAddress.getLoopbackAddress(), DebuggeeClient.freePort()));
    // The first pair has a wrong magic number, the second has the right magic number with a
    // version that is one too high.
    int[][] handshakes = { { 0x12345678, Constants.PROTOCOL_VER }, { Constants.PROTOCOL_MAGIC, Constants.PROTOCOL_VER + 1 } };
    for (int[] handshake : handshakes) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(handshake[0]);
      out.writeInt(handshake[1]);
      try {
        // The handshake is read as two ints from the byte array, the same eight bytes the fake
        // server below sends.
        new DebugStream(new ByteArrayInputStream(bytes.toByteArray()), new ByteArrayOutputStream()).readHandshake();
        fail("handshake " + handshake[0] + "/" + handshake[1] + " accepted");
      } catch (IllegalStateException e) {
      }
      // A fake server on an ephemeral loopback port sends only the bad handshake and closes, so
      // the client side must refuse it.
      try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
        new Thread(() -> {
          try (Socket s = server.accept()) {
            s.getOutputStream().write(bytes.toByteArray());
          } catch (IOException e) {
          }
        }).start();
        assertNull(DebugStreamFactory.createClientSocket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
      }
    }
  }
}
