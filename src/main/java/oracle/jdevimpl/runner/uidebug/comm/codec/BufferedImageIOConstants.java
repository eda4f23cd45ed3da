/*
 * Tag values that the image encoder and BufferedImageReader share, naming which color model,
 * sample model, data buffer or property value layout comes next on the stream.
 */
package oracle.jdevimpl.runner.uidebug.comm.codec;

/**
 * 
 * Constants that defines the BufferedImage serialization process.
 *
 */
public interface BufferedImageIOConstants {
  public static final boolean COMPRESS                      = true;
  
  public static final byte COLORMODEL_INDEXED               = 1;
  public static final byte COLORMODEL_DIRECT                = 2;
  public static final byte COLORMODEL_COMPONENT             = 3;

  public static final byte SAMPLEMODEL_PIXEL_INTERLEAVED    = 1;
  public static final byte SAMPLEMODEL_SINGLE_PIXEL_PACKED  = 2;

  /**
   * These four equal the matching java.awt.image.DataBuffer TYPE_ values, which is why they are
   * not numbered in declaration order.
   */
  public static final byte DATABUFFER_BYTE                  = 0;
  public static final byte DATABUFFER_SHORT                 = 2;
  public static final byte DATABUFFER_USHORT                = 1;
  public static final byte DATABUFFER_INT                   = 3;

  public static final byte PROPERTY_STRING                  = 1;
  public static final byte PROPERTY_INTEGER                 = 2;
}
