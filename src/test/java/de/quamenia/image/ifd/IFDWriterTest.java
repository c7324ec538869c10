/*
 * Round-trip tests for IFDWriter. copy reads every directory from a source file and hands them to
 * the writer, together with the main image decoded by ImageIO and the thumbnail taken from the
 * reader after its walk. It then calls writeAll and close. assertSameValues checks that reading
 * the copy back yields the same directory names, sizes and per-tag type, count and value, apart
 * from offset tags whose values must change. A second test builds directories from nothing and
 * checks what the writer adds and when it fails.
 */
package de.quamenia.image.ifd;

import de.quamenia.image.jpeg.JFIFUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class IFDWriterTest extends TestCase {

	/**
	 * Tags whose values are offsets into the file, which change when it is written anew.
	 */
	private static final List<Integer> POINTERS = Arrays.asList(IFDTag.ExifIFDPointer, IFDTag.GPSInfoIFDPointer,
			IFDTag.InteroperabilityIFDPointer, IFDTag.JPEGInterchangeFormat, IFDTag.JPEGInterchangeFormatLength);

	static File copy(String source) throws Exception {
		// The temporary target is deleted when the JVM exits.
		File target = File.createTempFile("IFDWriterTest", ".jpg");
		target.deleteOnExit();
		IFDWriter writer = new IFDWriter(target.getPath());
		IFDReader reader = new IFDReader(source);
		while (reader.hasNextIFD()) {
			writer.addIFD(reader.readIFD());
		}
		// The main image is decoded and then re-encoded by the writer, so the test later checks
		// only its dimensions, not its pixels.
		writer.setImage(ImageIO.read(new File(source)));
		writer.setThumbnail(reader.readNextJpegImage());
		reader.close();
		writer.writeAll();
		writer.close();
		return target;
	}

	static void assertSameValues(List<ImageFileDirectory> expected, List<ImageFileDirectory> actual) {
		assertEquals(IFDReaderTest.names(expected), IFDReaderTest.names(actual));
		for (int i = 0; i < expected.size(); i++) {
			assertEquals(expected.get(i).size(), actual.get(i).size());
			for (IFDTag tag : expected.get(i)) {
				// Offset tags and the thumbnail length are skipped because the rewritten file
				// places data elsewhere and re-encodes the thumbnail.
				if (POINTERS.contains(tag.getTagID())) {
					continue;
				}
				IFDTag copy = actual.get(i).getIFDTag(tag.getTagID());
				String where = expected.get(i).getName() + " " + Integer.toHexString(tag.getTagID());
				assertEquals(where, tag.getType(), copy.getType());
				assertEquals(where, tag.getCount(), copy.getCount());
				// Wrapping each value in a one-element Object array lets deepEquals compare int[],
				// byte[] and BigInteger[] by content and scalars by equals, all in one call.
				assertTrue(where, Arrays.deepEquals(new Object[] {tag.getValue()}, new Object[] {copy.getValue()}));
			}
		}
	}

	static BufferedImage readThumbnail(File file) throws Exception {
		IFDReader reader = new IFDReader(file.getPath());
		while (reader.hasNextIFD()) {
			reader.readIFD();
		}
		BufferedImage thumbnail = reader.readNextJpegImage();
		reader.close();
		return thumbnail;
	}

	public void testCopyDirectoriesImageAndThumbnail() throws Exception {
		// girls.jpg is little-endian, the copy big-endian.
		File copy = copy("release/test/girls.jpg");
		List<ImageFileDirectory> ifds = IFDReaderTest.readAll(copy.getPath());
		assertSameValues(IFDReaderTest.readAll("release/test/girls.jpg"), ifds);
		BufferedImage image = ImageIO.read(copy);
		assertEquals(120, image.getWidth());
		assertEquals(80, image.getHeight());
		BufferedImage thumbnail = readThumbnail(copy);
		assertEquals(60, thumbnail.getWidth());
		assertEquals(40, thumbnail.getHeight());
		// The length tag covers the whole thumbnail, up to its EOI marker.
		ImageFileDirectory ifd1 = ifds.get(3);
		// The 10 bytes skip the APP1 marker, its length field and the six-byte Exif identifier,
		// reaching the TIFF header that JPEGInterchangeFormat counts from. Adding the thumbnail
		// offset and length then gives the byte just past the thumbnail.
		long end = JFIFUtil.getSegmentOffset(copy, JFIFUtil.EXIF)[0] + 10
				+ ((BigInteger) ifd1.getIFDTag(IFDTag.JPEGInterchangeFormat).getValue()).longValue()
				+ ((BigInteger) ifd1.getIFDTag(IFDTag.JPEGInterchangeFormatLength).getValue()).longValue();
		RandomAccessFile file = new RandomAccessFile(copy, "r");
		// The last two bytes inside the stated length must be the FFD9 end-of-image marker.
		file.seek(end - 2);
		assertEquals(0xFFD9, file.readUnsignedShort());
		file.close();
	}

	public void testNewDirectoriesWithThumbnail() throws Exception {
		File target = File.createTempFile("IFDWriterTest", ".jpg");
		target.deleteOnExit();
		IFDWriter writer = new IFDWriter(target.getPath());
		// Only IFD0 is supplied here. The read-back shows the writer adding IFD1 for the
		// thumbnail, with Compression 6 and ResolutionUnit 2, which this test never sets.
		ImageFileDirectory ifd0 = new ImageFileDirectory(ImageFileDirectory.IFD0);
		IFDTag model = new IFDTag(IFDTag.Model, IFDTag.TYPE_ASCII);
		// The value is given without a NUL and is read back with one appended.
		model.setValue("D90");
		ifd0.add(model);
		IFDTag subSampling = new IFDTag(IFDTag.YCbCrSubSampling, IFDTag.TYPE_SHORT);
		subSampling.setValue(new int[] {2, 1});
		ifd0.add(subSampling);
		writer.addIFD(ifd0);
		writer.setImage(new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR));
		writer.setThumbnail(new BufferedImage(32, 24, BufferedImage.TYPE_3BYTE_BGR));
		writer.writeAll();
		writer.close();

		List<ImageFileDirectory> ifds = IFDReaderTest.readAll(target.getPath());
		assertEquals(Arrays.asList(ImageFileDirectory.IFD0, ImageFileDirectory.IFD1), IFDReaderTest.names(ifds));
		assertEquals("D90\0", ifds.get(0).getIFDTag(IFDTag.Model).getValue());
		assertTrue(Arrays.equals(new int[] {2, 1}, (int[]) ifds.get(0).getIFDTag(IFDTag.YCbCrSubSampling).getValue()));
		assertEquals(6, ifds.get(1).getIFDTag(IFDTag.Compression).getValue());
		assertEquals(2, ifds.get(1).getIFDTag(IFDTag.ResolutionUnit).getValue());
		assertEquals(32, readThumbnail(target).getWidth());

		// A thumbnail that no JPEG writer takes fails the write instead of leaving it empty.
		writer.setThumbnail(new BufferedImage(32, 24, BufferedImage.TYPE_INT_ARGB));
		// fail runs only if writeAll returns normally; the expected IOException skips it.
		try {
			writer.writeAll();
			fail();
		} catch (IOException expected) {
		}
	}
}
