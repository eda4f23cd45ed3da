/*
 * Round-trips BufferedImages through DebugStream.writeImage and readImage over an in-memory byte
 * array. It compares the type, size, every pixel and the property table of each image. An int
 * marker follows each image, so a reader that takes too many or too few bytes fails on the marker.
 * A second test feeds readImage a serialized object of another class where a color space is
 * expected, and expects InvalidClassException.
 */
package oracle.jdevimpl.runner.uidebug.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

import oracle.jdevimpl.runner.uidebug.comm.codec.BufferedImageIOConstants;
import org.junit.Test;

public class ImageTransferTest {

  /**
   * Uses odd sizes (41 by 29) and several colors plus a diagonal line, so the raster is not
   * uniform and row or column mix-ups show up in the pixel compare.
   */
  private static BufferedImage paint(int type) {
    BufferedImage image = new BufferedImage(41, 29, type);
    Graphics2D g = image.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 41, 29);
    g.setColor(Color.red);
    g.fillOval(3, 4, 20, 15);
    g.setColor(Color.blue);
    g.fillRect(25, 2, 10, 24);
    g.setColor(Color.green);
    g.drawLine(0, 28, 40, 0);
    g.dispose();
    return image;
  }

  @Test
  public void imagesComeBackPixelForPixel() throws Exception {
    // The types cover packed int pixels, interleaved bytes, an indexed palette and 16-bit gray.
    int[] types = { BufferedImage.TYPE_INT_RGB, BufferedImage.TYPE_3BYTE_BGR,
                    BufferedImage.TYPE_BYTE_INDEXED, BufferedImage.TYPE_USHORT_GRAY };
    BufferedImage[] sent = new BufferedImage[types.length];
    for (int i = 0; i < types.length; i++)
      sent[i] = paint(types[i]);
    Hashtable properties = new Hashtable();
    properties.put("title", "Sample");
    properties.put("count", Integer.valueOf(42));
    // Rebuilds the second image on the same color model and raster with a property table, so the
    // transfer of properties is checked as well.
    sent[1] = new BufferedImage(sent[1].getColorModel(), sent[1].getRaster(), false, properties);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DebugStream out = new DebugStream(new ByteArrayInputStream(new byte[0]), bytes);
    for (int i = 0; i < sent.length; i++) {
      out.writeImage(sent[i]);
      out.writeInt(1000 + i);
    }
    out.flush();

    DebugStream in = new DebugStream(new ByteArrayInputStream(bytes.toByteArray()), new ByteArrayOutputStream());
    for (int i = 0; i < sent.length; i++) {
      BufferedImage got = in.readImage();
      // The type must match exactly, so the reader has to rebuild the same kind of image rather
      // than convert to a default.
      assertEquals(types[i], got.getType());
      assertEquals(sent[i].getWidth(), got.getWidth());
      assertEquals(sent[i].getHeight(), got.getHeight());
      for (int y = 0; y < got.getHeight(); y++)
        for (int x = 0; x < got.getWidth(); x++)
          assertEquals("type " + types[i] + " at " + x + "," + y, sent[i].getRGB(x, y), got.getRGB(x, y));
      assertEquals(1000 + i, in.readInt());
      if (i == 1) {
        assertEquals("Sample", got.getProperty("title"));
        assertEquals(Integer.valueOf(42), got.getProperty("count"));
      }
    }
  }

  @Test
  public void aColorSpaceOfAnotherClassIsRefusedBeforeItIsBuilt() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The stream starts with the tag for a component color model, followed by Java serialization
    // of a Date where the color space would follow.
    bytes.write(BufferedImageIOConstants.COLORMODEL_COMPONENT);
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(new java.util.Date(0));
    out.flush();
    try {
      new DebugStream(new ByteArrayInputStream(bytes.toByteArray()), new ByteArrayOutputStream()).readImage();
      fail("a java.util.Date was read as a color space");
    } catch (InvalidClassException e) {
    }
  }
}
