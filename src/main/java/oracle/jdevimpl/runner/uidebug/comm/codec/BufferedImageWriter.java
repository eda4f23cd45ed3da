/*
 * Serializes a BufferedImage into a DataOutputStream as a tagged byte sequence. The color model
 * goes first, then the raster (width, height, data buffer, sample model), then the image
 * properties. Each dispatch method picks a branch by the concrete AWT class, writes a one-byte tag
 * from BufferedImageIOConstants followed by that type's fields, and throws
 * UnsupportedOperationException for any other class. Int data buffers go through a run-length
 * scheme that marks each run with a variable-length signed count, while byte and short banks are
 * copied as they are. The order of writes is the format, so a reader has to consume the fields in
 * exactly this sequence.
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
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Class for writing/transmitting a BufferedImage through a DataOutputStream.
 */
public final class BufferedImageWriter implements BufferedImageIOConstants
{
  private final static boolean DEBUG_STATS = false;
  /**
   * Shared destination of every write in this class; this class never closes it.
   */
  private DataOutputStream _stream;

  public BufferedImageWriter(DataOutputStream stream)
  {
    _stream = stream;
  }

  /**
   * The three parts are written back to back with no overall length prefix, so a failure part way,
   * such as an unsupported sample model, leaves a partial image on the stream.
   */
  public void write(BufferedImage bi) throws IOException
  {
    writeColorModel(bi.getColorModel());
    writeRaster(bi.getRaster());
    writeProperties(bi);
  }

  // --- COLOR MODEL -------------------------------------------------------------------------------------------------------
  private void writeColorModel(ColorModel colorModel) throws IOException
  {
    // Any other ColorModel subclass ends in UnsupportedOperationException before anything of this
    // image has been written.
    if (colorModel instanceof IndexColorModel)
      write((IndexColorModel) colorModel);
    else if (colorModel instanceof DirectColorModel)
      write((DirectColorModel) colorModel);
    else if (colorModel instanceof ComponentColorModel)
      write((ComponentColorModel) colorModel);
    else
      throw new UnsupportedOperationException("Unsupported color model: "+colorModel.getClass().getName());
  }

  // --- RASTER ------------------------------------------------------------------------------------------------------------
  private void writeRaster(Raster raster) throws IOException
  {
    // Width and height come first, and the sample model is written after the pixel data rather
    // than before it.
    _stream.writeInt(raster.getWidth());
    _stream.writeInt(raster.getHeight());
    writeDataBuffer(raster.getDataBuffer());
    writeSampleModel(raster.getSampleModel());
  }

  // --- DATA BUFFER -------------------------------------------------------------------------------------------------------
  private void writeDataBuffer(DataBuffer dataBuffer) throws IOException
  {
    if (dataBuffer instanceof DataBufferByte)
      write((DataBufferByte) dataBuffer);
    else if (dataBuffer instanceof DataBufferInt)
      write((DataBufferInt) dataBuffer);
    else if (dataBuffer instanceof DataBufferShort)
      write((DataBufferShort) dataBuffer);
    else if (dataBuffer instanceof DataBufferUShort)
      write((DataBufferUShort) dataBuffer);
    else
      throw new UnsupportedOperationException("Unsupported data buffer: "+dataBuffer.getClass().getName());
  }

  // --- SAMPLE MODEL ------------------------------------------------------------------------------------------------------
  private void writeSampleModel(SampleModel sampleModel) throws IOException
  {
    // Only pixel interleaved and single pixel packed sample models are supported
    if (sampleModel instanceof PixelInterleavedSampleModel)
      write((PixelInterleavedSampleModel) sampleModel);
    else if (sampleModel instanceof SinglePixelPackedSampleModel)
      write((SinglePixelPackedSampleModel) sampleModel);
    else
      throw new UnsupportedOperationException("Unsupported sample model: "+sampleModel.getClass().getName());
  }

  /**
   * Writes only the elements, four bytes each. Callers that need a length write it first
   * themselves, as for band offsets, bit masks and component sizes.
   */
  private void write(int[] array) throws IOException
  {
    for (int i = 0; i < array.length; i++)
      _stream.writeInt(array[i]);
  }

  // --- ARRAY -------------------------------------------------------------------------------------------------------------
  private void writeCompressed(int[] array) throws IOException
  {
    // Splits the array into alternating runs. A run of equal values becomes a positive count plus
    // one int, and a stretch of differing values becomes a negative count plus each of its ints.
    // Example [5,7,9,9,9,3]: count -2 with 5 and 7, then count 3 with 9, then count 1 with 3.
    int arrayLen = array.length;
    int start = 0;
    while (start < arrayLen)
    {
      // Identical section ?
      int subLen = getIdentical(array, start);
      // Zero means the value at start differs from its right neighbour, so the differing branch
      // below takes it.
      if (subLen != 0)
      {
        writeIdentical(array, start, subLen);
        start += subLen;
      }

      // Different section ?
      subLen = getDifferent(array, start);
      // Each pass advances start by at least one: when getIdentical returns 0 the first two values
      // differ, so getDifferent returns at least 1. A 0 here after an identical run means the
      // array is exhausted or another equal pair begins.
      if (subLen != 0)
      {
        writeDifferent(array, start, subLen);
        start += subLen;
      }
    }
  }

  // At least two pixels must be found as identical!
  private int getIdentical(int[] array, int start) throws IOException
  {
    // Counts how many values from start equal array[start]. A run of one returns 0 so that a lone
    // value is grouped with its neighbours into a differing section.
    for (int i = start + 1; i < array.length; i++)
    {
      if (array[start] != array[i])
      {
        int ret = i - start;
        if (ret > 1)
          return ret;
        else
          // A one identical streak will be handled as different!
          return 0;
      }
    }
    // The run reaches the end of the array. A single last element also lands here and returns 1,
    // so it is written as an identical run of length 1.
    return array.length - start;
  }

  private int getDifferent(int[] array, int start) throws IOException
  {
    for (int i = start + 1; i < array.length; i++)
    {
      if (array[i] == array[i - 1])
      {
        // Excludes i - 1, the first element of the equal pair, so that element opens the next
        // identical run. For [5,7,9,9] from 0, the match at i=3 gives 3-0-1 = 2, covering 5 and 7.
        int ret = i - start - 1;
        return ret;
      }
    }
    return array.length - start;
  }

  /**
   * Debug helper that renders "1" when the high bit is set, followed by the low seven bits in
   * binary without leading zeros.
   */
  static String toBinaryString(byte b)
  {
    String s1 = (b & 0x80) == 0 ? "" : "1";
    String s2 = Integer.toBinaryString(b & 0x7F);
    return s1 + s2;
  }

  // First byte: sign bit, continuation bit and 6 value bits; following bytes: continuation bit and 7 value bits
  private void writeCompressedNumber(int n) throws IOException
  {
    int sgnBit;
    if (n < 0)
    {
      sgnBit = 0x80;
      n = -n;
    }
    else
      sgnBit = 0;
    // The low six bits share the first byte with the sign flag 0x80 and a continuation flag 0x40,
    // which is set when bits remain after the shift. The left operand is read before n >>= 6 runs.
    // Example 100: 36 | 0x40 gives 0x64, then a second byte 0x01. Example -2: a single byte 0x82.
    byte b = (byte) ((n & 0x3F) | sgnBit | ((n >>= 6) == 0 ? 0 : 0x40));
    _stream.writeByte(b);
    // Each further byte carries seven bits, least significant first, with 0x80 marking that more
    // bytes follow.
    while (n != 0)
    {
      b = (byte) ((n & 0x7F) | ((n >>= 7) == 0 ? 0 : 0x80));
      _stream.writeByte(b);
    }
  }

  private void writeIdentical(int[] array,
                              int start,
                              int len) throws IOException
  {
    // A positive count marks an identical run: one int value stands for len repetitions.
    writeCompressedNumber(len);
    _stream.writeInt(array[start]);
  }

  private void writeDifferent(int[] array,
                              int start,
                              int len) throws IOException
  {
    // A negative count marks a differing run, and len raw ints follow it.
    writeCompressedNumber(-len);
    for (int i = 0; i < len; i++)
      _stream.writeInt(array[start + i]);
  }

  /**
   * Debug printer to standard output: a label, the count, then len values starting at start.
   */
  static void printArray(String type,
                         int[] array,
                         int start,
                         int len)
  {
    System.out.print(type+" "+len+":");
    for (int i = 0; i < len; i++)
      System.out.print(" "+array[start + i]);
    System.out.println("");
  }

  // --- short[] ----------------------------------------------------------------------------------------------------------
  private void write(short[] array) throws IOException
  {
    for (int i = 0; i < array.length; i++)
      _stream.writeShort(array[i]);
  }

  // --- IndexColorModel ---------------------------------------------------------------------------------------------------
  private void write(IndexColorModel colorModel) throws IOException
  {
    int mapSize = colorModel.getMapSize();
    int pixelSize = colorModel.getPixelSize();
    // One scratch array of map size is refilled for each channel, so each of the red, green and
    // blue tables goes out as mapSize bytes after the map size and pixel size.
    byte[] bytes = new byte[mapSize];

    _stream.write(COLORMODEL_INDEXED);
    _stream.writeInt(mapSize);
    _stream.writeInt(pixelSize);

    colorModel.getReds(bytes);
    _stream.write(bytes);
    colorModel.getGreens(bytes);
    _stream.write(bytes);
    colorModel.getBlues(bytes);
    _stream.write(bytes);
  }

  // --- DirectColorModel --------------------------------------------------------------------------------------------------
  private void write(DirectColorModel colorModel) throws IOException
  {
    int pixelSize = colorModel.getPixelSize();
    int redMask = colorModel.getRedMask();
    int greenMask = colorModel.getGreenMask();
    int blueMask = colorModel.getBlueMask();

    _stream.write(COLORMODEL_DIRECT);
    _stream.writeInt(pixelSize);
    _stream.writeInt(redMask);
    _stream.writeInt(greenMask);
    _stream.writeInt(blueMask);
  }

  // --- ComponentColorModel -----------------------------------------------------------------------------------------------
  private void write(ComponentColorModel colorModel) throws IOException
  {
    ColorSpace colorSpace = colorModel.getColorSpace();

    int[] componentSize = colorModel.getComponentSize();
    int componentSizeLength = componentSize.length;

    boolean alpha = colorModel.hasAlpha();
    boolean alphaPremultiplied = colorModel.isAlphaPremultiplied();
    int transparency = colorModel.getTransparency();

    int transferType = colorModel.getTransferType();

    _stream.write(COLORMODEL_COMPONENT);

    // The ColorSpace is written with Java serialization through an ObjectOutputStream layered on
    // the same stream, which first emits its own stream header.
    ObjectOutputStream objectOutputStream = new ObjectOutputStream(_stream);
    objectOutputStream.writeObject(colorSpace);
    // The flush pushes the serializer's buffered bytes into _stream, so they land before the raw
    // ints written next.
    objectOutputStream.flush();

    _stream.writeInt(componentSizeLength);
    write(componentSize);

    _stream.writeBoolean(alpha);
    _stream.writeBoolean(alphaPremultiplied);
    _stream.writeInt(transparency);
    _stream.writeInt(transferType);
  }

  // --- PixelInterleavedSampleModel ---------------------------------------------------------------------------------------
  private void write(PixelInterleavedSampleModel sampleModel) throws IOException
  {
    int scanlineStride = sampleModel.getScanlineStride();
    int pixelStride = sampleModel.getPixelStride();
    int[] bandOffsets = sampleModel.getBandOffsets();

    // Pixel-interleaved layout is written as scanline stride, pixel stride, then the band offsets
    // as a count plus values.
    _stream.write(SAMPLEMODEL_PIXEL_INTERLEAVED);
    _stream.writeInt(scanlineStride);
    _stream.writeInt(pixelStride);
    _stream.writeInt(bandOffsets.length);
    write(bandOffsets);
  }

  private void write(SinglePixelPackedSampleModel sampleModel) throws IOException
  {
    int scanlineStride = sampleModel.getScanlineStride();
    int[] bitMasks = sampleModel.getBitMasks();

    // Single-pixel-packed layout has no pixel stride; the bit masks are written as a count plus
    // values.
    _stream.write(SAMPLEMODEL_SINGLE_PIXEL_PACKED);
    _stream.writeInt(scanlineStride);
    _stream.writeInt(bitMasks.length);
    write(bitMasks);
  }

  // --- DATA BUFFER -------------------------------------------------------------------------------------------------------
  private void write(DataBufferByte dataBuffer) throws IOException
  {
    // Every data buffer type uses the same layout: tag, bank count, size, then each bank in order.
    // Byte banks are written as whole arrays.
    int numBanks = dataBuffer.getNumBanks();
    int size = dataBuffer.getSize();
    byte[][] data = dataBuffer.getBankData();

    _stream.write(DATABUFFER_BYTE);
    _stream.writeInt(numBanks);
    _stream.writeInt(size);
    for (int i = 0; i < numBanks; i++)
      _stream.write(data[i]);
  }

  private void write(DataBufferInt dataBuffer) throws IOException
  {
    int numBanks = dataBuffer.getNumBanks();
    int size = dataBuffer.getSize();
    int[][] data = dataBuffer.getBankData();

    _stream.write(DATABUFFER_INT);
    _stream.writeInt(numBanks);
    _stream.writeInt(size);
    // Int banks are the only ones that go through the run-length encoding; short and unsigned
    // short banks are written raw at two bytes per element.
    for (int i = 0; i < numBanks; i++)
      writeCompressed(data[i]);
  }

  private void write(DataBufferShort dataBuffer) throws IOException
  {
    int numBanks = dataBuffer.getNumBanks();
    int size = dataBuffer.getSize();
    short[][] data = dataBuffer.getBankData();

    _stream.write(DATABUFFER_SHORT);
    _stream.writeInt(numBanks);
    _stream.writeInt(size);
    for (int i = 0; i < numBanks; i++)
      write(data[i]);
  }

  private void write(DataBufferUShort dataBuffer) throws IOException
  {
    int numBanks = dataBuffer.getNumBanks();
    int size = dataBuffer.getSize();
    short[][] data = dataBuffer.getBankData();

    _stream.write(DATABUFFER_USHORT);
    _stream.writeInt(numBanks);
    _stream.writeInt(size);
    for (int i = 0; i < numBanks; i++)
      write(data[i]);
  }

  /**
   * Writes the property count, then for each property its name, a type tag and its value. An image
   * whose getPropertyNames returns null is written as count 0.
   */
  private void writeProperties(BufferedImage bi) throws IOException
  {
    String[] propertyNames = bi.getPropertyNames();
    if (propertyNames != null)
    {
      int numProp = propertyNames.length;
      _stream.writeInt(numProp);
      for (int i = 0; i < numProp; i++)
      {
        String propertyName = propertyNames[i];
        Object property = bi.getProperty(propertyName);
        _stream.writeUTF(propertyName);
        // Only String and Integer values are encoded. Any other type throws after the count, the
        // earlier entries and this property's name are already on the stream.
        if (property instanceof String)
        {
          String s = (String) property;
          _stream.write(PROPERTY_STRING);
          _stream.writeUTF(s);
        }
        else if (property instanceof Integer)
        {
          Integer integer = (Integer) property;
          _stream.write(PROPERTY_INTEGER);
          _stream.writeInt(integer.intValue());
        }
        else
          throw new UnsupportedOperationException("Invalid property type: "+propertyName+" = "+property.getClass().getName());
      }
    }
    else
    {
      _stream.writeInt(0);
    }
  }
}
