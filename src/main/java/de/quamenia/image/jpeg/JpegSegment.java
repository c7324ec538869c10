package de.quamenia.image.jpeg;

import java.math.BigInteger;

/**
 * This Class can be used to access Segments of a JFIF File directly
 * Segments are for example Thumbnails in the APP0 Segment
 * or the exif data in the APP1 segment.
 * 
 *
 */
public class JpegSegment {

	/**
	 * Layout: two marker bytes, two big endian length bytes, then the payload.
	 */
	protected byte[] data;
	protected int[] tagID;
	protected int s1, s2;
	protected int bp;
	protected boolean bigEndian = true;

	protected static final int SEGMENT_OFFSET = 4;

	/**
	 * No data is held; s1=0, s2=2 make length() report 2, a length field with an empty payload.
	 */
	public JpegSegment(int[] tagID){
		this.tagID = tagID;
		s1 = 0;
		s2 = 2;
	}

	public JpegSegment(byte[] data) {
		this.data = data;
		this.tagID = new int[2];
		init();
	}

	private void init() {
		// After init bp is 4, so the getNext methods start reading at the payload.
		bp = 0;
		tagID[0] = data[bp++];
		tagID[1] = data[bp++];
		// Java bytes are signed; adding 256 below maps negative values back to 0..255.
		s1 = data[bp++];
		s2 = data[bp++];
		if (s1<0) {
			s1+=256;
		}
		if (s2<0) {
			s2+=256;
		}
	}

	public int[] getTag() {
		return tagID;
	}

	public byte[] getBytes() {
		return data;
	}

	public int length() {
		return s1*256+s2;
	}

	protected void updateS1S2() {
		// The length counts itself and the payload, not the two marker bytes, e.g. 302 bytes give
		// s1=1, s2=44; an s1 above 255 is truncated by the byte cast.
		this.s1 = (data.length-2)/256;
		this.s2 = (data.length-2) % 256;
		// Requires data to hold at least four bytes.
		this.data[2] = (byte) s1;
		this.data[3] = (byte) s2;
	}

	/**
	 * Returns the next specified Bytes as a byte Array.
	 * 
	 * @param len the length of the next bytes to be read
	 * @return the read bytes as byte Array
	 */
	protected byte[] getNextBytes(int len) {
		byte[] res = new byte[len];
		for(int i=0;i<res.length;i++) {
			// Reading past the end of data throws ArrayIndexOutOfBoundsException.
			res[i] = data[bp++];
		}
		return res;
	}
	
	/**
	 * Returns the next short value. It ignores the sign of the
	 * value
	 * @return the short value
	 */
	protected int getNextShort() {
		int[] d = unsigneBytes(getNextBytes(2));
		int res;
		if (bigEndian) {
			// e.g. bytes 0x12 0x34 give 4660 big endian and 13330 little endian.
			res = d[0]*256+d[1];
		} else {
			res = d[1]*256+d[0];
		}

		return res;
	}
	
	/**
	 * Returns the next BigInteger. It ignores the sign of the value
	 * @return the next four bytes as unsigned value
	 */
	protected BigInteger getNextInt() {
		// BigInteger keeps unsigned values up to 2^32-1, which do not fit in a non-negative int.
		int[] iDat = unsigneBytes(getNextBytes(4));
		BigInteger res;
		if (bigEndian) {
			res = BigInteger.valueOf(iDat[0]);
			for(int i=1;i<iDat.length;i++) {
				res = res.multiply(BigInteger.valueOf(256));
				res = res.add(BigInteger.valueOf(iDat[i]));
			}
			return res;
		} else {
			// Little endian: the last byte is the most significant, so it is taken first.
			res = BigInteger.valueOf(iDat[3]);
			for(int i=2;i>=0;i--) {
				res = res.multiply(BigInteger.valueOf(256));
				res = res.add(BigInteger.valueOf(iDat[i]));
			}
			return res;
		}
	}
	
	protected int[] unsigneBytes(byte[] bDat) {
		int[] res = new int[bDat.length];
		for (int i=0;i<res.length;i++) {
			if (bDat[i]<0) {
				res[i] = bDat[i]+256;
			} else {
				res[i] = bDat[i];
			}
		}
		return res;
	}
	
	protected byte getNextByte() {
		return data[bp++];
	}
	
	@Override
	public String toString() {
		
		StringBuilder buf = new StringBuilder();
		buf.append("-[Segment Data]-------------------------\n");
		// Casting to byte keeps the output at two hex digits, e.g. an int of -1 prints as ff
		// instead of ffffffff.
		buf.append(String.format("\tTagID:\t \t\t%02x %02x\n", (byte)tagID[0], (byte)tagID[1]));
		buf.append("\tSegment Size:\t\t" + length() + "\n");
		return buf.toString();
	}

}
