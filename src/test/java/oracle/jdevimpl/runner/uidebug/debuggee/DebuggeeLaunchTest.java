/*
 * Starts the debuggee as its own java process and checks it from outside. Invalid arguments must
 * print the usage on standard error and exit with status 1. With -jar, it must run the main class
 * named in the jar's manifest, print that it waits for and then has a UI Debugger connection, and
 * report that class as the first root in a tree.
 */
package oracle.jdevimpl.runner.uidebug.debuggee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import oracle.jdevimpl.runner.uidebug.debuggee.DebuggeeClient.Message;

/** The debuggee as the IDE starts it, in a JVM of its own. */
public class DebuggeeLaunchTest {
  @Rule
  public Timeout timeout = Timeout.seconds(60);
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The application packed into the jar. As a JFrame subclass, its class name is what the tree
   * reports for the root window.
   */
  public static class JarApp extends JFrame {
    public static void main(String[] args) {
      JarApp frame = new JarApp();
      frame.setSize(200, 100);
      frame.setVisible(true);
    }
  }

  private static Process debuggee(String... args) throws IOException {
    // Uses the running JVM's java binary with target/classes as the class path, relative to the
    // working directory. JarApp has to come from the jar itself.
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                                                         "target/classes", Debuggee.class.getName()));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).start();
  }

  @Test
  public void badPortUnknownClassOrMissingJarEndWithTheUsage() throws Exception {
    // The three cases: a port that is not a number, a main class that cannot be found, and -jar
    // without a path.
    for (String[] args : new String[][] { { "-uidport,abc", "X" }, { "no.such.MainClass" }, { "-jar" } }) {
      Process process = debuggee(args);
      // The delimiter matches only the start of input, so next() returns all of standard error as
      // one token. It is read before waitFor so the process cannot block on a full pipe.
      String err = new Scanner(process.getErrorStream()).useDelimiter("\\A").next();
      assertEquals(1, process.waitFor());
      assertTrue(err, err.contains("Usage: java " + Debuggee.class.getName()));
    }
  }

  @Test
  public void runsTheMainClassOfAJar() throws Exception {
    File jar = folder.newFile("app.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, JarApp.class.getName());
    // The entry path comes from the class name, and its bytes are copied from the compiled test
    // class.
    String entry = JarApp.class.getName().replace('.', '/') + ".class";
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      out.putNextEntry(new JarEntry(entry));
      Files.copy(Paths.get(JarApp.class.getClassLoader().getResource(entry).toURI()), out);
    }
    int port = DebuggeeClient.freePort();
    Process process = debuggee("-uidport," + port, "-jar", jar.getPath());
    try {
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      // Skips output lines until the waiting message, so the client connects only once the
      // debuggee listens. If the process ends first, line is null and the assertion fails.
      while ((line = out.readLine()) != null && !line.contains("Waiting for UI Debugger connection"))
        ;
      assertNotNull(line);
      DebuggeeClient client = new DebuggeeClient(DebuggeeClient.connect(port));
      assertEquals("*** UI Debugger connected ***", out.readLine());
      Message tree = client.tree();
      // The window may show after the connection, so the tree is asked for again up to 100 times,
      // 100 ms apart.
      for (int i = 0; i < 100 && tree.roots.isEmpty(); i++) {
        Thread.sleep(100);
        tree = client.tree();
      }
      assertEquals(JarApp.class.getName(), tree.roots.get(0).cls);
    } finally {
      // Destroyed in finally, so the debuggee process never outlives the test, even when an
      // assertion fails.
      process.destroy();
    }
  }
}
