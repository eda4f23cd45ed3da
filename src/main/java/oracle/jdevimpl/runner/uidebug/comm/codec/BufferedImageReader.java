/*
 * Rebuilds a BufferedImage from a DataInputStream by reading a color model, then a raster, then a
 * property table, in that fixed order. Where several layouts are possible, a one-byte tag from
 * BufferedImageIOConstants picks the layout. read() drives the sequence. The raster step reads the
 * pixel data buffer before the sample model, because the sample model needs the buffer's data
 * type. Int pixel banks arrive in a run-length form that readCompressed and readCompressedNumber
 * decode, while byte and short banks arrive raw. Every field comes straight from the one stream
 * given to the constructor, so reads must follow the writer's order exactly.
 */
package oracle.jdevimpl.runner.uidebug.comm.codec;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Reads a BufferedImage serialized on a DataInputStream.
 */
public final class BufferedImageReader implements BufferedImageIOConstants {
  /**
   * The reader keeps no position or cache of its own, so each call consumes bytes from wherever
   * this stream currently stands.
   */
  private DataInputStream _stream;

  public BufferedImageReader(DataInputStream stream) {
    super();

    _stream = stream;
  }
  
  /**
   * Fills the whole array with big-endian ints. The caller sizes the array from a count read
   * earlier, so the array length decides how many values are consumed.
   */
  private void read(int[] array) throws IOException {
    for (int i = 0; i < array.length; i++) {
      array[i] = _stream.readInt();
    }
  }

  /**
   * Same as the int form but with 16-bit values, and it serves both signed and unsigned short
   * banks.
   */
  private void read(short[] array) throws IOException {
    for (int i = 0; i < array.length; i++) {
      array[i] = _stream.readShort();
    }
  }

  /**
   * Decodes runs until the array is full. A positive count n is followed by one int copied into n
   * slots, and a negative count -n by n separate ints. For a 5-slot array the stream 3, 7, -2, 1,
   * 2 yields [7, 7, 7, 1, 2].
   */
  void readCompressed(int[] array) throws IOException {
    int len = array.length;
    
    int i   = 0;
    while (i < len) {
      int subLen = readCompressedNumber();

      if (subLen > 0) {
        readIdentical(array, i, subLen);  // similar to run-length encoding scheme
        
        i += subLen;
      } else {
        readDifferent(array, i, -subLen);
        
        i += -subLen;
      }
    }
  }
  
  /**
   * Reads a variable-length signed number: the first byte holds the sign bit,
   * a continuation bit and 6 value bits, following bytes 7 value bits each.
   */
  public int readCompressedNumber() throws IOException {
    // The number is positive when the top bit of the first byte is clear. For example 0x05 gives 5
    // and 0x85 gives -5. 0x41 followed by 0x02 gives 1 | (2 << 6) = 129, because 0x41 sets the
    // continuation bit and 0x02 ends the chain.
    byte bFirst = _stream.readByte();
    boolean sign      = ((bFirst & 0x80) == 0);
    boolean cont      = ((bFirst & 0x40) != 0);
        
    int n = (bFirst & 0x3f);

    int shift = 6;
    if (cont) {
      byte b;
      do {
        b = _stream.readByte();
        int x = (b & 0x7F); 
        // Each later byte adds its 7 bits above the bits already read, lowest group first, and its
        // top bit says whether another byte follows.
        n |= ((x) << shift);
        shift = shift + 7;
      } while ((b & 0x80) != 0);
    }
    
    return sign ? n : -n;
  }

  private void readIdentical(int[] array, int at, int len) throws IOException {
    // One value serves the whole run, and Arrays.fill covers slots at through at + len - 1.
    int value = _stream.readInt();
    
    Arrays.fill(array, at, at + len, value);
  }

  private void readDifferent(int[] array, int at, int len) throws IOException {
    for (int i = 0; i < len; i++) {
      array[at + i] = _stream.readInt();
    }
  }
  
  /**
   * The raster is declared as not premultiplied, and a null property table means the image has no
   * properties.
   */
  public BufferedImage read() throws IOException {
    ColorModel colorModel = this.readColorModel();
    WritableRaster raster = this.readWritableRaster();
    Hashtable properties = this.readProperties();
    
    BufferedImage bufferedImage = new BufferedImage(colorModel, raster, false, properties);

    return bufferedImage;
  }
  
  private ColorModel readColorModel() throws IOException {
    ColorModel colorModel;
    
    // The tag byte picks one of three layouts. Any other value throws
    // UnsupportedOperationException, leaving the rest of the image unread on the stream.
    byte modelType = _stream.readByte();
    switch (modelType) {
      case COLORMODEL_INDEXED:
        colorModel = this.readIndexColorModel();
        break;
      case COLORMODEL_DIRECT:
        colorModel = this.readDirectColorModel();
        break;
      case COLORMODEL_COMPONENT:
        colorModel = this.readComponentColorModel();
        break;
      default:
        throw new UnsupportedOperationException("Unsupported color model: " + modelType);
    }
    
    return colorModel;
  }
  
  private IndexColorModel readIndexColorModel() throws IOException {
    // pixelSize is the bits per pixel. The palette follows as mapSize red bytes, then mapSize
    // green, then mapSize blue, with no alpha, so the model built has only opaque entries.
    int mapSize   = _stream.readInt();
    int pixelSize = _stream.readInt();
    
    byte[] rs = new byte[mapSize];
    byte[] gs = new byte[mapSize];
    byte[] bs = new byte[mapSize];

    _stream.readFully(rs);
    _stream.readFully(gs);
    _stream.readFully(bs);
    
    IndexColorModel indexColorModel = new IndexColorModel(pixelSize, mapSize, rs, gs, bs);

    return indexColorModel;
  }
  
  private DirectColorModel readDirectColorModel() throws IOException {
    // Only three masks are sent, so the resulting model has no alpha channel.
    int pixelSize = _stream.readInt();
    int redMask   = _stream.readInt();
    int greenMask = _stream.readInt();
    int blueMask  = _stream.readInt();
    
    DirectColorModel directColorModel = new DirectColorModel(pixelSize, redMask, greenMask, blueMask);

    return directColorModel;
  }
  
  private ComponentColorModel readComponentColorModel() throws IOException {
    ComponentColorModel componentColorModel = null;
    
    try {
      // only a color space's own classes may be read: java.awt.color.* and its float[] and byte[] fields
      ObjectInputStream objectInputStream = new ObjectInputStream(_stream) {
        protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
          String name = desc.getName();
          if (!name.startsWith("java.awt.color.") && !name.equals("[F") && !name.equals("[B")) {
            throw new InvalidClassException(name, "not a color space class");
          }
          return super.resolveClass(desc);
        }
      };
      // The ObjectInputStream constructor first consumes a serialization stream header, so the
      // writer must place one right after the tag byte, and the serialized color space follows it.
      ColorSpace colorSpace = (ColorSpace)objectInputStream.readObject();
      
      // After the color space come the component bit sizes with a length prefix, then the two
      // alpha flags, the transparency and the transfer type.
      int componentSizeLength = _stream.readInt();
      int[] componentSize = new int[componentSizeLength];
      this.read(componentSize);
      
      boolean alpha               = _stream.readBoolean();
      boolean alphaPremultiplied  = _stream.readBoolean();
      int transparency            = _stream.readInt();
      int transferType            = _stream.readInt();
      
      componentColorModel = new ComponentColorModel(colorSpace, componentSize, alpha, alphaPremultiplied, transparency, transferType);
    } catch (ClassNotFoundException ex) {
      
    }
    
    // This is null when the color space class cannot be found, since that exception is caught
    // above.
    return componentColorModel;
  }
  
  private WritableRaster readWritableRaster() throws IOException {
    int width     = _stream.readInt();
    int height    = _stream.readInt();
    
    // The buffer precedes the sample model on the stream, and its data type is passed on so that
    // the two agree.
    DataBuffer dataBuffer = this.readDataBuffer();
    SampleModel sampleModel = this.readSampleModel(dataBuffer.getDataType(), width, height);
    
    // A null location places the raster at origin (0, 0).
    WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, null);

    return raster;
  }
  
  private DataBuffer readDataBuffer() throws IOException {
    DataBuffer dataBuffer;
    
    // Because the tag values equal the DataBuffer TYPE_ constants, the same number later returned
    // by getDataType drives the sample model.
    byte dataType = _stream.readByte();
    switch (dataType) {
      case DATABUFFER_BYTE:
        dataBuffer = this.readDataBufferByte();
        break;
      case DATABUFFER_USHORT:
        dataBuffer = this.readDataBufferUShort();
        break;
      case DATABUFFER_SHORT:
        dataBuffer = this.readDataBufferShort();
        break;
      case DATABUFFER_INT:
        dataBuffer = this.readDataBufferInt();
        break;
      default:
        throw new UnsupportedOperationException("Unsupported databuffer type: " + dataType);
    }
    
    return dataBuffer;
  }
  
  private DataBufferByte readDataBufferByte() throws IOException {
    // All banks share one element count. The header gives the bank count and that shared size, and
    // then each bank's raw bytes follow in turn.
    int numBanks  = _stream.readInt();
    int size      = _stream.readInt();
    
    byte[][] banks = new byte[numBanks][];
    
    for (int i = 0; i < numBanks; i++) {
      byte[] bank = new byte[size];
      banks[i] = bank;
      
      _stream.readFully(bank);
    }
    
    DataBufferByte dataBufferByte = new DataBufferByte(banks, size);
    
    return dataBufferByte;
  }

  private DataBufferInt readDataBufferInt() throws IOException {
    int numBanks  = _stream.readInt();
    int size      = _stream.readInt();
    
    int[][] banks = new int[numBanks][];

    for (int i = 0; i < numBanks; i++) {
      int[] bank = new int[size];
      banks[i] = bank;
      
      // Only int banks use the run-length form. For example, a one-color 4x1 image with a single
      // int bank can arrive as the count 4 and one int instead of four ints.
      this.readCompressed(bank);
    }
    
    DataBufferInt dataBufferInt = new DataBufferInt(banks, size);
    
    return dataBufferInt;
  }
  
  private DataBufferShort readDataBufferShort() throws IOException {
    int numBanks  = _stream.readInt();
    int size      = _stream.readInt();
    
    short[][] banks = new short[numBanks][];

    for (int i = 0; i < numBanks; i++) {
      short[] bank = new short[size];
      banks[i] = bank;

      // Short banks are sent raw, with one 16-bit value per element.
      this.read(bank);
    }
    
    DataBufferShort dataBufferShort = new DataBufferShort(banks, size);
    
    return dataBufferShort;
  }

  private DataBufferUShort readDataBufferUShort() throws IOException {
    int numBanks  = _stream.readInt();
    int size      = _stream.readInt();
    
    short[][] banks = new short[numBanks][];

    for (int i = 0; i < numBanks; i++) {
      short[] bank = new short[size];
      banks[i] = bank;

      // Unsigned shorts travel as the same 16 bits, and DataBufferUShort reads them back as 0 to
      // 65535.
      this.read(bank);
    }
    
    DataBufferUShort dataBufferUShort = new DataBufferUShort(banks, size);
    
    return dataBufferUShort;
  }
  
  private SampleModel readSampleModel(int dataType, int width, int height) throws IOException {
    SampleModel model;
    
    // This tag selects the sample model layout. Width and height come from the raster header, not
    // from this section.
    byte modelType = _stream.readByte();

    switch (modelType) {
      case SAMPLEMODEL_PIXEL_INTERLEAVED:
        model = this.readPixelInterleavedSampleModel(dataType, width, height);
        break;
      case SAMPLEMODEL_SINGLE_PIXEL_PACKED:
        model = this.readSinglePixelPackedSampleModel(dataType, width, height);
        break;
      default:
        throw new UnsupportedOperationException("Unsupported sample model: " + modelType);
    }
    
    return model;
  }
  
  private PixelInterleavedSampleModel readPixelInterleavedSampleModel(int dataType, int width, int height) throws IOException {
    // The scanline stride comes before the pixel stride on the stream, but the constructor below
    // takes the pixel stride first, so the argument order differs from the read order.
    int scanlineStride  = _stream.readInt();
    int pixelStride     = _stream.readInt();
    int numBands        = _stream.readInt();
    
    // One offset per band follows the band count.
    int[] bandOffsets = new int[numBands];
    this.read(bandOffsets);
    
    PixelInterleavedSampleModel model = new PixelInterleavedSampleModel(dataType, width, height, pixelStride, scanlineStride, bandOffsets);
    
    return model;
  }

  private SinglePixelPackedSampleModel readSinglePixelPackedSampleModel(int dataType, int width, int height) throws IOException {
    // One bit mask per band follows, so the mask count is also the number of bands.
    int scanlineStride = _stream.readInt();
    int maskLength     = _stream.readInt();
    
    int[] bitMasks = new int[maskLength];
    
    this.read(bitMasks);
    
    SinglePixelPackedSampleModel singlePixelPackedSampleModel = new SinglePixelPackedSampleModel(dataType, width, height, scanlineStride, bitMasks);
    
    return singlePixelPackedSampleModel;
  }

  private Hashtable readProperties() throws IOException {
    Hashtable properties;
    
    // A count of zero yields a null table rather than an empty one.
    int numProp = _stream.readInt();
    
    if (numProp != 0) {
      properties = new Hashtable();
      
      for (int i = 0; i < numProp; i++) {
        String propertyName = _stream.readUTF();
        
        // Each value is tagged as a string or an int. An unknown tag throws and stops reading
        // partway through the table.
        byte propertyType = _stream.readByte();
        Object property;
        switch (propertyType) {
          case PROPERTY_STRING:
            property = _stream.readUTF();
            break;
          case PROPERTY_INTEGER:
            property = new Integer(_stream.readInt());
            break;
          default:
            throw new UnsupportedOperationException("Unsupported property type: " + propertyName + " = " + propertyType);
        }
        properties.put(propertyName, property);
      }
      
    } else {
      properties = null;
    }

    return properties;
  }
}
