/*
 * Holds one named directory as an ordered list of tags, where list order is the order in which
 * entries and their overflow values are written. Lookups by tag ID scan the list and act on the
 * first match, so with duplicate IDs the later tags are neither found nor removed. getByteSize
 * gives the bytes the directory occupies in the TIFF block, which the writer adds up to place
 * directories and the thumbnail.
 */
package de.quamenia.image.ifd;

import java.util.ArrayList;

public class ImageFileDirectory 
  extends ArrayList<IFDTag> {

  private static final long serialVersionUID = 1L;

  /**
   * Names the writer uses as map keys to find each directory.
   */
  public final static String EXIF_IFD = "Exif IFD";
  public final static String GPS_IFD = "GPS IFD";
  public final static String IFD0 = "IFD 0";
  public final static String IFD1 = "IFD 1";
  public final static String EXTENDEDEXIF_IFD = "Exif extended IFD";
  
  private String name;
  
  
  public ImageFileDirectory() {
  }
  
  
  public ImageFileDirectory(String name) {
    this.name = name;
  }
  
  
  public String getName() {
    return this.name;
  }

  
  public void setName(String name) {
    this.name = name;
  }
  
  
  public IFDTag getIFDTag(int tagID) { 
    for (IFDTag e : this) {
      if (e.getTagID() == tagID) {
        return e;
      }
    }
    return null;
  }


  public void removeIFDTag(int tagID) {
    int idx = -1;
    for (int i=0; i<size(); i++) {
      if (tagID == get(i).getTagID()) {
        idx = i;
        break;
      }
    }
    if (idx >= 0) {
      remove(idx);
    }
    
  }
  
  
  public int getByteSize() {
    return byteSizeOfSmallerThen4BytesSection() + byteSizeofLongerThen4BytesSection();
  }
  
  
  /**
   * Fixed part of the directory; for example, 3 entries take 2 + 36 + 4 = 42 bytes.
   */
  public int byteSizeOfSmallerThen4BytesSection() {
    //    2 bytes with number of IFD entries (12 bytes each)
    //    12 * count IFD entry
    //    4 bytes byte offset to NEXTIFD
    return 2 + (12 * size()) + 4;
  }
  
  
  /**
   * Counts only values larger than 4 bytes, as these do not fit an entry's field and are stored
   * after the directory.
   */
  public int byteSizeofLongerThen4BytesSection() {
    int size = 0;
    for (IFDTag ifdtag : this) {
      if (ifdtag.getValuesSize() > 4) {
        size += ifdtag.getValuesSize();
      }
    }
    return size;
  }
  
  
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    if (this.name != null) {
      buf.append("[ " + this.name + " ]\n");
    } else {
      buf.append("[ IFD ]\n");
    }
    buf.append("\tnumber of elements :\t" + size() + "\n");
    buf.append("\telements:");
    for (IFDTag e : this) {
      buf.append("\n\t\t" + e.toString());
    }
    buf.append("\n");
    return buf.toString();
  }

}
