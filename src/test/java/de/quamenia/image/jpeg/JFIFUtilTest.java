package de.quamenia.image.jpeg;

import java.io.File;
import java.util.Arrays;

import junit.framework.TestCase;

public class JFIFUtilTest extends TestCase {

	private static final File GIRLS = new File("release/test/girls.jpg");

	public void testFindsExifSegment() throws Exception {
		long[] offset = JFIFUtil.getSegmentOffset(GIRLS, JFIFUtil.EXIF);
		assertTrue(offset[0] > 0);
		byte[] data = JFIFUtil.getSegment(GIRLS, JFIFUtil.APP1);
		assertEquals(offset[1] - offset[0], data.length);
		assertEquals("Exif", new String(data, 4, 4, "US-ASCII"));

		JpegSegment segment = new JpegSegment(data);
		assertEquals((byte) 0xFF, (byte) segment.getTag()[0]);
		assertEquals((byte) 0xE1, (byte) segment.getTag()[1]);
		// The length field counts itself and the payload, not the marker.
		assertEquals(data.length - 2, segment.length());
		// Writing the length back from the data leaves the segment as it was read.
		byte[] read = data.clone();
		segment.updateS1S2();
		assertEquals(data.length - 2, segment.length());
		assertTrue(Arrays.equals(read, segment.getBytes()));

		assertEquals(0, JFIFUtil.getSegmentOffset(GIRLS, JFIFUtil.SOI)[0]);
		assertEquals(2, JFIFUtil.getSegmentOffset(GIRLS, JFIFUtil.SOI)[1]);
	}

	public void testAbsentSegment() throws Exception {
		long[] none = JFIFUtil.getSegmentOffset(GIRLS, JFIFUtil.COM);
		assertEquals(-1, none[0]);
		assertEquals(-1, none[1]);
		assertNull(JFIFUtil.getSegment(GIRLS, JFIFUtil.COM));
		// A file that does not start with SOI is not scanned.
		assertEquals(-1, JFIFUtil.getSegmentOffset("release/test/girls.tif", JFIFUtil.EXIF)[0]);
	}
}
