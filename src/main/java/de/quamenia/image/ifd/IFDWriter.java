/*
 * Writes a JPEG file whose APP1 segment carries EXIF data built from named image file directories.
 * Callers register directories with addIFD or setIFDs, set the main image and optionally a
 * thumbnail, then call writeAll. writeAll encodes both images to JPEG, serializes the directories
 * through ifdToByteArray and splices that block after the first 20 bytes of the encoded main
 * image. Before serializing, the pointer tags that link directories are rewritten from directory
 * byte sizes, which assumes the fixed write order IFD0, Exif, extended Exif, GPS, IFD1, followed
 * by the thumbnail. The directory map is shared state: serializing removes the Exif, extended
 * Exif, GPS and IFD1 entries from it, and close clears it.
 */
package de.quamenia.image.ifd;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class IFDWriter {
  /**
   * TIFF byte-order marks, ASCII "II" and "MM"; ifdToByteArray writes only BIG_ENDIAN.
   */
  private final static byte[] LITTLE_ENDIAN = new byte[]{0x49, 0x49};
  private final static byte[] BIG_ENDIAN = new byte[]{0x4D, 0x4D};
  
  /**
   * Running byte position inside the TIFF block, counted from the byte-order mark; ifdToByteArray
   * resets it to 8, just past the header, and writeIFDList advances it by each directory it
   * writes.
   */
  private long offset = 0;
  private boolean bigEndian = true;
  /**
   * Directories keyed by name; the writer looks them up only by the ImageFileDirectory name
   * constants, so a directory registered under another name is never written.
   */
  private Map<String, ImageFileDirectory> ifdMap;
  private BufferedImage image;
  private BufferedImage thumbnail;
  
  /**
   * JPEG encodings produced by writeAll; updateThumbnailPointer reads thumbnailBytes for the
   * thumbnail length and does nothing while it is null.
   */
  private byte[] imageBytes;
  private byte[] thumbnailBytes;
  
  private String filepath;
  
  public IFDWriter(String filepath) {
    this.filepath = filepath;
    this.ifdMap = new HashMap<String, ImageFileDirectory>();
  }
  
  
  /**
   * Encodes the images first so that thumbnailBytes is known when ifdToByteArray updates the
   * thumbnail pointer. It then writes the file in one pass: head of the image, APP1 header, TIFF
   * block, thumbnail, rest of the image. The stream is closed in the finally block even when
   * encoding or writing fails.
   */
  public void writeAll()
    throws IOException {
      // JPEG APP1 marker
      byte[] marker = new byte[]{(byte) 0xFF, (byte) 0xE1};
      byte[] exif = "Exif".getBytes();
      OutputStream os = new FileOutputStream(filepath);
      os = new BufferedOutputStream(os);
      try {
      
        if (image != null) {
          imageBytes = imageToByteArray(image);          
        } else {
          System.out.println("image == null");
        }
       
        if (thumbnail != null) {
          thumbnailBytes = imageToByteArray(thumbnail);          
        }
       
       
        // Must run after the thumbnail is encoded, because the IFD1 offset and length tags are
        // computed from thumbnailBytes inside this call.
        byte[] ifdBytes = ifdToByteArray();
                  
        if (imageBytes != null) {
          // The APP1 length field counts itself (2), the Exif identifier (4), the two pad bytes
          // (2) and the TIFF block, with the thumbnail inside the segment. Example: 200 IFD bytes
          // and a 1000-byte thumbnail give 1208, written as s1 = 4 and s2 = 184.
          int size = 2 + ifdBytes.length + 4 + 2;
          if (thumbnailBytes != null) {
            size += thumbnailBytes.length;
          }
          int s1 = size / 0x100;
          int s2 = size % 0x100;
          // The first 20 encoded bytes go ahead of the APP1 segment; the remaining bytes follow
          // the thumbnail at the end.
          os.write(imageBytes, 0, 20);
          os.write(marker);
          os.write(s1);
          os.write(s2);
          os.write(exif);
          // Two zero bytes end the Exif identifier before the TIFF header begins.
          os.write(0x00);
          os.write(0x00);
        }
      
        // Without a main image, the TIFF block and thumbnail are written with no JPEG markers
        // around them.
        os.write(ifdBytes);
      
        if (thumbnailBytes != null) {
          os.write(thumbnailBytes);
        }

        if (imageBytes != null) {
          os.write(imageBytes, 20, imageBytes.length - 20); 
        }
       
      } finally {
        os.close();
      }
      
      
  }


  /**
   * A directory with the same name replaces the earlier one.
   */
  public void addIFD(ImageFileDirectory ifd) {
    this.ifdMap.put(ifd.getName(), ifd);
  }

  /**
   * The given map is kept, not copied: serializing removes entries from it and close clears it.
   */
  public void setIFDs(Map<String, ImageFileDirectory> ifdMap) {
    this.ifdMap = ifdMap;
  }
  
  
  public void setImage(BufferedImage image) {
    this.image = image;
  }


  /**
   * When IFD1 is missing, builds one with fixed compression, 72/1 resolution and resolution-unit
   * values plus valueless JPEG offset and length tags, so the thumbnail position can be filled in
   * later. An existing IFD1 is left as it is and must hold those two tags itself.
   */
  public void setThumbnail(BufferedImage thumbnail) {
    this.thumbnail = thumbnail;
    
    if (thumbnail != null) {
      ImageFileDirectory ifd1 = this.ifdMap.get(ImageFileDirectory.IFD1);
      if (ifd1 == null) {
        BigInteger[] resolution = new BigInteger[2];
        resolution[0] = BigInteger.valueOf(72);
        resolution[1] = BigInteger.valueOf(1);
        ifd1 = new ImageFileDirectory(ImageFileDirectory.IFD1);
        IFDTag ifdTag = new IFDTag(IFDTag.Compression, IFDTag.TYPE_SHORT);
        ifdTag.setValue(6);
        ifd1.add(ifdTag);
        ifdTag = new IFDTag(IFDTag.XResolution, IFDTag.TYPE_RATIONAL);
        ifdTag.setValue(resolution);
        ifd1.add(ifdTag);
        ifdTag = new IFDTag(IFDTag.YResolution, IFDTag.TYPE_RATIONAL);
        ifdTag.setValue(resolution);
        ifd1.add(ifdTag);
        ifdTag = new IFDTag(IFDTag.ResolutionUnit, IFDTag.TYPE_SHORT);
        ifdTag.setValue(2);
        ifd1.add(ifdTag);
        ifdTag = new IFDTag(IFDTag.JPEGInterchangeFormat, IFDTag.TYPE_LONG);
        ifd1.add(ifdTag);
        ifdTag = new IFDTag(IFDTag.JPEGInterchangeFormatLength, IFDTag.TYPE_LONG);
        ifd1.add(ifdTag);
        // At this point ifd1 is not yet in the map, so this call changes nothing; the thumbnail
        // tags are filled in when writeAll serializes the directories.
        updateThumbnailPointer();
        this.ifdMap.put(ifd1.getName(), ifd1);
      }
    }
  }


  /**
   * Drops the images and empties the directory map; the encoded byte arrays and the file path
   * stay.
   */
  public void close()
    throws IOException {
      image = null;
      thumbnail = null;
      ifdMap.clear();
  }
  
 
  private byte[] imageToByteArray(BufferedImage image)
    throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // ImageIO.write returns false when no writer fits the image; that case becomes an
      // IOException instead of an empty array.
      if (!ImageIO.write(image, "jpg", baos)) {
        throw new IOException("no JPEG writer for image type " + image.getType());
      }
      byte[] result = baos.toByteArray();
      baos.close();
      return result;
  }
  
  
  /**
   * Builds the TIFF block: the 8-byte header, then IFD0, Exif, extended Exif, GPS and IFD1 in that
   * fixed order, matching the offsets computed by the update methods and getOffsetIFD0toIFD1.
   */
  private byte[] ifdToByteArray() 
    throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
  
      ImageFileDirectory ifd = ifdMap.get(ImageFileDirectory.IFD0);
      if (ifd != null) {
        // Pointers are rewritten before anything leaves the map, since their offsets add up the
        // sizes of all present directories; updateGPSIFDPointer dereferences IFD0, hence the null
        // check.
        updateIFDPointer();  
      }
      
      if (bigEndian) {
         dos.write(BIG_ENDIAN);
         dos.write(0x00);
         dos.write(0x2A);
         // Header: byte order, the 16-bit value 0x2A, and the 4-byte offset 8 of IFD0, which
         // follows the header directly.
         dos.writeInt(8);
      }
      
      // Set in every case so offsets stay counted from the start of the header.
      offset = 8;
      
      ifd = ifdMap.get(ImageFileDirectory.IFD0);
      if (ifd != null) {
         writeIFDList(ifd, dos);
      }
      
      ifd = ifdMap.get(ImageFileDirectory.EXIF_IFD);
      if (ifd != null) {
        writeIFDList(ifd, dos);
        // Each written directory other than IFD0 leaves the map, so IFD1 is still present while
        // IFD0 is written and linked, and a second serialization writes only IFD0 unless the
        // others are added again.
        ifdMap.remove(ImageFileDirectory.EXIF_IFD);
      }
        
      ifd = ifdMap.get(ImageFileDirectory.EXTENDEDEXIF_IFD);
      if (ifd != null) {
        writeIFDList(ifd, dos);
        ifdMap.remove(ImageFileDirectory.EXTENDEDEXIF_IFD);
      }

      ifd = ifdMap.get(ImageFileDirectory.GPS_IFD);
      if (ifd != null) {
        writeIFDList(ifd, dos);
        ifdMap.remove(ImageFileDirectory.GPS_IFD);
      }
      
      ifd = ifdMap.get(ImageFileDirectory.IFD1);
      if (ifd != null) {
         writeIFDList(ifd, dos);
         ifdMap.remove(ImageFileDirectory.IFD1);
      }
         
      byte[] result = baos.toByteArray();
      dos.close();
      
      return result;
  }
  
  
  /**
   * Writes one directory as entry table, 4-byte next-directory link and overflow values, advancing
   * offset by all three parts. Only IFD0 links onward, and only while IFD1 is in the map; every
   * other directory ends its chain with 0.
   */
  private void writeIFDList(ImageFileDirectory ifd, DataOutputStream dos)
    throws IOException {
      offset += writeNextIFD(ifd, offset, dos);
      if (ifd.getName().equals(ImageFileDirectory.IFD0) 
          && ifdMap.get(ImageFileDirectory.IFD1) != null) {
        int nextIFD = getOffsetIFD0toIFD1();
        dos.writeInt(nextIFD);
      } else {
        dos.writeInt(0);  
      }
      
      offset += 4;
      
      offset += writeIFDValues(ifd, dos);
  }
  
  
  /**
   * ifdTagOffset starts past this directory's entries and link, where writeIFDValues will put the
   * overflow values. Each tag larger than 4 bytes gets the next free position in list order, the
   * order writeIFDValues also uses. Example: at offset 8 with 3 entries, the first overflow value
   * lands at 8 + 2 + 36 + 4 = 50, and an 8-byte first value puts the next at 58. A null or empty
   * directory writes nothing and returns 0.
   */
  private int writeNextIFD(ImageFileDirectory ifdList, long offset, DataOutputStream dos)
    throws IOException {
      if (ifdList == null || ifdList.size() == 0) {
        return 0;
      }
      long ifdTagOffset = offset + 2 + (12 * ifdList.size()) + 4;
      dos.writeShort(ifdList.size());
      for (IFDTag tag : ifdList) {
        if (tag.getValuesSize() > 4) {
          tag.setOffset((int) ifdTagOffset);
          ifdTagOffset += tag.getValuesSize();
        }
        dos.writeShort(tag.getTagID());
        dos.writeShort(tag.getType());
        dos.writeInt(tag.getCount());
        writeValueOrOffset(tag, dos);
      }
      return 2 + (ifdList.size() * 12);
  }
  
  
  /**
   * A value of 4 bytes or less stands in the entry's own field, left-justified in the big-endian
   * order of the "MM" header, so it is written from the tag's value. An offset, or an entry
   * without a value, is written as its raw field.
   */
  private void writeValueOrOffset(IFDTag tag, DataOutputStream dos)
    throws IOException {
      Object value = tag.getValue();
      // A new ByteBuffer is zero-filled and big-endian, so a value shorter than 4 bytes is padded
      // with trailing zeros.
      ByteBuffer field = ByteBuffer.allocate(4);
      if (tag.getValuesSize() > 4 || value == null) {
        field.putInt(tag.getOffset());
      } else {
        switch (tag.getType()) {
          case IFDTag.TYPE_BYTE:
          case IFDTag.TYPE_UNDEFINED:
            field.put((byte[]) value);
            break;
          case IFDTag.TYPE_ASCII:
            field.put(((String) value).getBytes());
            break;
          case IFDTag.TYPE_SHORT:
            // A SHORT value may be a single Number or an int array; the value 6, for example,
            // becomes the field 00 06 00 00.
            int[] shorts = value instanceof int[]
                ? (int[]) value : new int[]{((Number) value).intValue()};
            for (int i = 0; i < shorts.length; i++) {
              field.putShort((short) shorts[i]);
            }
            break;
          case IFDTag.TYPE_LONG:
            field.putInt(((Number) value).intValue());
            break;
          default:
            // Types not handled above fall back to the stored offset.
            field.putInt(tag.getOffset());
            break;
        }
      }
      dos.write(field.array());
  }
  
  
  /**
   * Writes the overflow values in list order, so each lands at the offset writeNextIFD gave it,
   * and returns the sum of their getValuesSize values for the offset bookkeeping. SHORTs take 2
   * bytes each. LONG, RATIONAL and their signed kinds take 4 bytes per BigInteger element, with a
   * rational as numerator then denominator, e.g. 72/1 as {72, 1}.
   */
  private int writeIFDValues(ImageFileDirectory ifdList, DataOutputStream dos)
    throws IOException {
      int ifdOffset = 0;
      
      if (ifdList == null) {
        return ifdOffset;
      }
      
      for (IFDTag tag : ifdList) {
        if (tag.getValuesSize() > 4) {
          ifdOffset += tag.getValuesSize();
          switch (tag.getType()) {
            case IFDTag.TYPE_BYTE:
            case IFDTag.TYPE_UNDEFINED:
              byte[] bytes = (byte[])tag.getValue();
              dos.write(bytes);
               break;
            case IFDTag.TYPE_ASCII:
              String s = (String)tag.getValue();
              dos.write(s.getBytes());
              break;
            case IFDTag.TYPE_SHORT:
              int[] sArr = (int[])tag.getValue();
              for (int i = 0; i < sArr.length; i++) {
                 dos.writeShort(sArr[i]);
              }                      
              break;
            case IFDTag.TYPE_LONG:
            case IFDTag.TYPE_RATIONAL:
            case IFDTag.TYPE_SLONG:
            case IFDTag.TYPE_SRATIONAL:
              BigInteger[] bArr = (BigInteger[])tag.getValue();
              for (int i = 0; i < bArr.length; i++) {
                // A null element is written as 0 so the value keeps its length.
                if (bArr[i] != null) {
                  dos.writeInt(bArr[i].intValue());
                } else {
                  dos.writeInt(0);
                }
              }                      
              break;
          }
        }
      }
      
      return ifdOffset;
  }
  
  
  /**
   * Position just past a directory starting at startOfIFD, overflow values included.
   */
  private long calcOffsetTo4ByteSegment(ImageFileDirectory ifd, long startOfIFD) {
    return startOfIFD + ifd.getByteSize();
  }
  
  
  
  /**
   * IFD1 follows IFD0, Exif, extended Exif and GPS, so its offset is 8 plus their sizes. Example:
   * an IFD0 of 5 entries with no overflow (66 bytes) and an Exif IFD of 10 entries with 20
   * overflow bytes (146) put IFD1 at 220.
   */
  private int getOffsetIFD0toIFD1() {
    ImageFileDirectory ifd0 = ifdMap.get(ImageFileDirectory.IFD0);
    ImageFileDirectory exifIFD = ifdMap.get(ImageFileDirectory.EXIF_IFD);
    ImageFileDirectory exExifIFD = ifdMap.get(ImageFileDirectory.EXTENDEDEXIF_IFD);
    ImageFileDirectory gpsIFD = ifdMap.get(ImageFileDirectory.GPS_IFD);
    
    int ifdOffset = 8;
    if (ifd0 != null) {
      ifdOffset += ifd0.getByteSize();
    }
    if (exifIFD != null) {
      ifdOffset += exifIFD.getByteSize();                    
    }
    if (exExifIFD != null) {
      ifdOffset += exExifIFD.getByteSize();
    }
    if (gpsIFD != null) {
      ifdOffset += gpsIFD.getByteSize();            
    } 
    
    return ifdOffset;
  }
    
  
  
  /**
   * Called only when IFD0 exists, which updateGPSIFDPointer relies on.
   */
  private void updateIFDPointer() {
      updateExifIFDPointer();
      updateExtendedExifIFDPointer();
      updateGPSIFDPointer();
      updateThumbnailPointer();
  }
  
  
  private void updateExifIFDPointer() {
    ImageFileDirectory ifd0 = ifdMap.get(ImageFileDirectory.IFD0);
    if (ifd0 != null) {
      IFDTag ifdTag = ifd0.getIFDTag(IFDTag.ExifIFDPointer);
      if (ifdTag != null) {
        // The Exif directory is written right after IFD0; offset and value are both set to that
        // position.
        BigInteger bi = BigInteger.valueOf(8 + ifd0.getByteSize());
        ifdTag.setOffset(bi.intValue());
        ifdTag.setValue(bi);
      }
    }
  }
  

  private void updateExtendedExifIFDPointer() {
    ImageFileDirectory ifd0 = ifdMap.get(ImageFileDirectory.IFD0);
    ImageFileDirectory exifIFD = ifdMap.get(ImageFileDirectory.EXIF_IFD);
    if (exifIFD != null && ifd0 != null) {
      // This pointer lives in the Exif directory and points past IFD0 and Exif, where the extended
      // Exif directory is written.
      IFDTag ifdTag = exifIFD.getIFDTag(IFDTag.InteroperabilityIFDPointer);
      if (ifdTag != null) {
        int ifdOffset = 8;
        ifdOffset += ifd0.getByteSize();
        ifdOffset += exifIFD.getByteSize();
        BigInteger bi = BigInteger.valueOf(ifdOffset);
        ifdTag.setOffset(bi.intValue());
        ifdTag.setValue(bi);
      }
    }
  }
    
  
  private void updateGPSIFDPointer() {
    ImageFileDirectory ifd0 = ifdMap.get(ImageFileDirectory.IFD0);
    ImageFileDirectory exifIFD = ifdMap.get(ImageFileDirectory.EXIF_IFD);
    ImageFileDirectory exExifIFD = ifdMap.get(ImageFileDirectory.EXTENDEDEXIF_IFD);
    
    // ifd0 is not null-checked here; the only caller runs only when IFD0 exists.
    IFDTag ifdTag = ifd0.getIFDTag(IFDTag.GPSInfoIFDPointer);
    if (ifdTag != null) {
      int ifdOffset = 8;
      ifdOffset += ifd0.getByteSize();
      if (exifIFD != null) {
        ifdOffset += exifIFD.getByteSize();
      }
      if (exExifIFD != null) {
        ifdOffset += exExifIFD.getByteSize();
      }
      
      BigInteger bi = BigInteger.valueOf(ifdOffset);
      ifdTag.setOffset(bi.intValue());
      ifdTag.setValue(bi);            
    }
  }
  
  
  /**
   * Does nothing until thumbnailBytes is set. IFD1 must already contain the JPEGInterchangeFormat
   * and JPEGInterchangeFormatLength tags.
   */
  private void updateThumbnailPointer() {
    ImageFileDirectory ifd0 = ifdMap.get(ImageFileDirectory.IFD0);
    ImageFileDirectory ifd1 = ifdMap.get(ImageFileDirectory.IFD1);
    ImageFileDirectory exifIFD = ifdMap.get(ImageFileDirectory.EXIF_IFD);
    ImageFileDirectory exExifIFD = ifdMap.get(ImageFileDirectory.EXTENDEDEXIF_IFD);
    ImageFileDirectory gpsIFD = ifdMap.get(ImageFileDirectory.GPS_IFD);
    
    if (ifd0 != null && ifd1 != null && thumbnailBytes != null) {
      IFDTag thumbOffset = ifd1.getIFDTag(IFDTag.JPEGInterchangeFormat);
      IFDTag thumbSize = ifd1.getIFDTag(IFDTag.JPEGInterchangeFormatLength);
      // The length tag takes the size of the encoded thumbnail.
      thumbSize.setValue(BigInteger.valueOf(thumbnailBytes.length));
      
      // The thumbnail bytes follow IFD1, the last directory, so the offset adds every present
      // directory's size to the 8-byte header.
      int tnOffset = 8;
      tnOffset += ifd0.getByteSize();
      tnOffset += ifd1.getByteSize();
      if (exifIFD != null) {
        tnOffset += exifIFD.getByteSize();
      }
      if (exExifIFD != null) {
        tnOffset += exExifIFD.getByteSize();
      }
      if (gpsIFD != null) {
        tnOffset += gpsIFD.getByteSize();
      }
      
      BigInteger bi = BigInteger.valueOf(tnOffset);
      thumbOffset.setOffset(bi.intValue());
      thumbOffset.setValue(bi);            
    }
  }

}
