package de.quamenia.image.jpeg;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * This Class can be used to access Segments of a JFIF File.
 * Segments are for example Thumbnails in the APP0 Segment
 * or the exif data in the APP1 segment.
 * 
 *
 */
public class JFIFUtil {

	/**
	 * Application Segment, used mostly for exif data
	 */
	public static int[] APP1 = {0xFF, 0xE1};
	
	/**
	 * same as APP1
	 */
	public static int[] EXIF = {0xFF, 0xE1};

	/**
	 * Application Segment, used by jfif thumbnails
	 */
	public static int[] APPO = {0xFF, 0xE0};

	/**
	 * Start Of Image, marks the beginning of a JFIF
	 */
	public static int[] SOI = {0xFF,0xD8};

	/**
	 * End Of Image, marks the end of a JFIF
	 */
	public static int[] EOI = {0xFF,0xD9};

	/**
	 * Start Of Scan, mostly follows after the Header Segments
	 */
	public static int[] SOS = {0xFF,0xDA};

	/**
	 * Application Segment 14
	 */
	public static int[] APP14 = {0xFF, 0xEE};

	/**
	 * Comment Segment, used to save comments in the JFIF
	 */
	public static int[] COM = {0xFF,0xFE};
	
	private static final int BUFFERSIZE = 4096;
	
	/**
	 * Reads the specified Segment of a JFIF and returns this Segment as a byte Array
	 * 
	 * @param source the File to read
	 * @param searchTag the Segment tag to search for
	 * @return returns the specified Segment or null if it's not contained
	 * @throws IOException
	 */
	public static byte[] getSegment(File source, int[] searchTag) throws IOException {
		// getSegmentOffset returns {-1,-1} when the file does not start with SOI or the tag is
		// never found, so only the start offset needs checking.
		long[] offset = getSegmentOffset(source, searchTag);
		if (offset[0] != -1) {
			return getSegment(source, offset);
		}
		return null;
	}
	
	private static byte[] getSegment(File source, long[] segmentOffset) throws IOException {
		RandomAccessFile rac = new RandomAccessFile(source,"r");
		rac.seek(segmentOffset[0]);
		// The range covers marker, length field and payload, e.g. {20,38} gives an 18 byte array
		// starting at the 0xFF marker byte.
		byte[] segment = new byte[(int) (segmentOffset[1]-segmentOffset[0])];
		try {
			// A file that ends inside the segment throws EOFException.
			rac.readFully(segment, 0, segment.length);
		} finally {
			rac.close();
		}

		return segment;
	}

	/**
	 * Reads the offset of the specified Segment of a JFIF and returns this a array containing the starting and ending offset
	 * 
	 * @param file the File to read
	 * @param searchTag the Segment tag to search for
	 * @return returns a array containing the starting and ending offset of the specified Segment. If this Segment is not contained in the JFIF, it returns {-1,-1} 
	 * @throws IOException
	 */
	public static long[] getSegmentOffset(String file, int[] searchTag) throws IOException {
		return getSegmentOffset(new File(file), searchTag);
	}

	/**
	 * Reads the offset of the specified Segment of a JFIF and returns this a array containing the starting and ending offset
	 * 
	 * @param file the File to read
	 * @param searchTag the Segment tag to search for
	 * @return returns a array containing the starting and ending offset of the specified Segment. If this Segment is not contained in the JFIF, it returns {-1,-1} 
	 * @throws IOException
	 */
	public static long[] getSegmentOffset(File file, int[] searchTag) throws IOException {
		RandomAccessFile rac = new RandomAccessFile(file,"r");
		int[] tag = readTag(rac);
		// Anything that does not begin with SOI is not scanned at all and falls through to
		// {-1,-1}.
		if (equalsTag(tag, SOI)) {
			// if SOI tag
			if (equalsTag(searchTag,SOI)) {
				rac.close();
				// SOI is a bare marker with no length field, so its segment is just the first two
				// bytes.
				return new long[] {0,2};
			}
			// At least a marker and a two byte length must remain before another segment header
			// can be read.
			while (rac.getFilePointer() + 4 <  rac.length()) {
				tag = readTag(rac);
				int[] s12 = readLength(rac);
				int len = calcLength(s12);
				
				if(equalsTag(tag, searchTag)) {
					// segment found 
					long offset = rac.getFilePointer() -4;
					rac.close();
					// The length value counts itself but not the marker, so the end is offset + 2
					// + len, e.g. offset 20 and len 16 give end 38.
					return new long[] {offset, offset+len+2};
				} else {
					// The two length bytes are already consumed and counted in len, so only len-2
					// payload bytes are skipped.
					rac.seek(rac.getFilePointer() + len-2);
				}
			}
		}
		rac.close();
		return new long[] {-1,-1};
	}

	private static int[] readTag(RandomAccessFile rac) throws IOException {
		int[] tag = new int[2];
		// At end of file read() returns -1, which never equals a 0xFF marker byte, so no tag can
		// match past the end.
		tag[0] = rac.read();
		tag[1] = rac.read();
		return tag;
	}



	private static int[] readLength(RandomAccessFile rac) throws IOException {
		return readTag(rac);
	}



	private static int calcLength(int[] s12) {
		// Big endian 16 bit value, e.g. bytes 0x01 0x10 give 272.
		return s12[0]*256+s12[1];
	}



	private static boolean equalsTag(int[] tagA, int[] tagB) {
		if (tagA[0]==tagB[0] && tagA[1]==tagB[1]) {
			return true;
		}
		return false;
	}
	
	
	
	
}
