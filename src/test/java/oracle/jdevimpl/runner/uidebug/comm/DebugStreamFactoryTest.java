package oracle.jdevimpl.runner.uidebug.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import oracle.jdevimpl.runner.uidebug.debuggee.DebuggeeClient;

public class DebugStreamFactoryTest {
  @Rule
  public Timeout timeout = Timeout.seconds(30);

  @Test
  public void serverHandsEachClientsStreamToTheListener() throws Exception {
    BlockingQueue<Object> sources = new LinkedBlockingQueue<>();
    int port = DebuggeeClient.freePort();
    assertNotNull(DebugStreamFactory.createServerSocket(port, e -> sources.add(e.getSource())));
    DebugStream[] clients = new DebugStream[2];
    DebugStream[] served = new DebugStream[2];
    for (int i = 0; i < 2; i++) {
      clients[i] = DebugStreamFactory.createClientSocket(InetAddress.getLoopbackAddress(), port);
      assertNotNull(clients[i]);
      served[i] = (DebugStream) sources.poll(10, TimeUnit.SECONDS);
      assertNotNull(served[i]);
    }
    clients[1].writeInt(4242);
    clients[1].flush();
    assertEquals(4242, served[1].readInt());
    assertNull(sources.poll());
  }
}
