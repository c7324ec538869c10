/*
 * Tests the in-memory side of directories and tags: how an ImageFileDirectory computes its byte
 * size and handles adding and removing tags, how IFDTag.setValue derives the count for each field
 * type, and the text layout of IFDUtil.dumpIFD. The tag helper sets the value right after
 * construction, so every tag built here already has its count derived.
 */
package de.quamenia.image.ifd;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import junit.framework.TestCase;

public class ImageFileDirectoryTest extends TestCase {

	private static IFDTag tag(int id, int type, Object value) {
		IFDTag tag = new IFDTag(id, type);
		tag.setValue(value);
		return tag;
	}

	private static BigInteger[] bigIntegers(long... values) {
		BigInteger[] result = new BigInteger[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = BigInteger.valueOf(values[i]);
		}
		return result;
	}

	public void testByteSizeAndRemove() {
		ImageFileDirectory ifd = new ImageFileDirectory(ImageFileDirectory.IFD0);
		ifd.add(tag(IFDTag.Orientation, IFDTag.TYPE_SHORT, 1));
		ifd.add(tag(IFDTag.Model, IFDTag.TYPE_ASCII, "D90"));
		ifd.add(tag(IFDTag.XResolution, IFDTag.TYPE_RATIONAL, bigIntegers(72, 1)));
		// Only the RATIONAL's 8 bytes lie outside the entries.
		assertEquals(2 + 3 * 12 + 4 + 8, ifd.getByteSize());

		// A duplicate id is appended, not merged. Removing Orientation drops the first one (value
		// 1), and removing the absent Artist changes nothing, which leaves Model and Orientation
		// 6: 2 + 24 + 4 = 30 bytes.
		ifd.add(tag(IFDTag.Orientation, IFDTag.TYPE_SHORT, 6));
		ifd.removeIFDTag(IFDTag.XResolution);
		ifd.removeIFDTag(IFDTag.Orientation);
		ifd.removeIFDTag(IFDTag.Artist);
		assertEquals(2, ifd.size());
		assertEquals(6, ifd.getIFDTag(IFDTag.Orientation).getValue());
		assertEquals(2 + 2 * 12 + 4, ifd.getByteSize());
	}

	public void testSetValueCount() {
		IFDTag model = tag(IFDTag.Model, IFDTag.TYPE_ASCII, "D90");
		// A NUL is appended when it is missing and counted, giving 4. "Nikon\0" already ends in
		// one, so its count is 6 with no second NUL.
		assertEquals("D90\0", model.getValue());
		assertEquals(4, model.getCount());
		model.setValue("Nikon\0");
		assertEquals(6, model.getCount());
		// Two numbers make one rational.
		assertEquals(3, tag(IFDTag.GPSLatitude, IFDTag.TYPE_RATIONAL, bigIntegers(52, 1, 31, 1, 12, 1)).getCount());
		// The count for LONG and SHORT arrays is the array length, for UNDEFINED the byte length,
		// and for a single BigInteger it is 1.
		assertEquals(2, tag(IFDTag.StripOffsets, IFDTag.TYPE_LONG, bigIntegers(8, 4000)).getCount());
		assertEquals(3, tag(IFDTag.BitsPerSample, IFDTag.TYPE_SHORT, new int[] {8, 8, 8}).getCount());
		assertEquals(4, tag(IFDTag.ExifVersion, IFDTag.TYPE_UNDEFINED, "0230".getBytes()).getCount());
		assertEquals(1, tag(IFDTag.JPEGInterchangeFormatLength, IFDTag.TYPE_LONG, BigInteger.valueOf(989)).getCount());
	}

	public void testDumpIFD() throws Exception {
		ImageFileDirectory ifd = new ImageFileDirectory(ImageFileDirectory.IFD0);
		ifd.add(tag(IFDTag.Model, IFDTag.TYPE_ASCII, "D90"));
		ifd.add(tag(IFDTag.Orientation, IFDTag.TYPE_SHORT, 1));
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		IFDUtil.dumpIFD(ifd, os);
		// Each line shows the id as four hex digits, then the type, the count, offset 0 for these
		// in-memory tags, and the value, with the ASCII value printed without its NUL.
		assertEquals("[ IFD 0 ]\n\tnumber of elements :\t2\n\telements:\n"
				+ "\t\tid: 0110 \ttyp:   2 \tcount:          4 \toffset:          0 \tvalues: D90\n"
				+ "\t\tid: 0112 \ttyp:   3 \tcount:          1 \toffset:          0 \tvalues:  1\n", os.toString());

		os.reset();
		// A null directory writes nothing to the stream.
		IFDUtil.dumpIFD(null, os);
		assertEquals(0, os.size());
	}
}
