/*
 * Checks that beginWriteTransaction keeps a second thread out until the first transaction ends
 * with endWriteTransaction. Interrupting the waiting thread must not let it in early.
 */
package oracle.jdevimpl.runner.uidebug.comm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DebugStreamTest {

  @Test(timeout = 30000)
  public void anInterruptedWriterWaitsUntilTheTransactionEnds() throws Exception {
    final DebugStream stream = new DebugStream(new ByteArrayInputStream(new byte[0]), new ByteArrayOutputStream());
    stream.beginWriteTransaction();
    final CountDownLatch began = new CountDownLatch(1);
    Thread writer = new Thread(() -> {
      stream.beginWriteTransaction();
      began.countDown();
      stream.endWriteTransaction();
    });
    writer.start();
    // Waits until the writer is parked in beginWriteTransaction, so the interrupt reaches it while
    // it waits rather than before.
    while (writer.getState() != Thread.State.WAITING)
      Thread.sleep(10);
    writer.interrupt();
    // For half a second after the interrupt, the writer must still be blocked.
    assertFalse("a second writer began while the transaction was open", began.await(500, TimeUnit.MILLISECONDS));
    stream.endWriteTransaction();
    assertTrue(began.await(10, TimeUnit.SECONDS));
  }
}
