package de.quamenia.image.ifd;

import java.awt.image.BufferedImage;
import java.io.File;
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

	static File copy(String source, boolean withThumbnail) throws Exception {
		File target = File.createTempFile("IFDWriterTest", ".jpg");
		target.deleteOnExit();
		IFDWriter writer = new IFDWriter(target.getPath());
		IFDReader reader = new IFDReader(source);
		while (reader.hasNextIFD()) {
			writer.addIFD(reader.readIFD());
		}
		writer.setImage(ImageIO.read(new File(source)));
		if (withThumbnail) {
			writer.setThumbnail(reader.readNextJpegImage());
		}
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
				if (POINTERS.contains(tag.getTagID())) {
					continue;
				}
				IFDTag copy = actual.get(i).getIFDTag(tag.getTagID());
				String where = expected.get(i).getName() + " " + Integer.toHexString(tag.getTagID());
				assertEquals(where, tag.getType(), copy.getType());
				assertEquals(where, tag.getCount(), copy.getCount());
				assertTrue(where, Arrays.deepEquals(new Object[] {tag.getValue()}, new Object[] {copy.getValue()}));
			}
		}
	}

	public void testCopyDirectoriesAndImage() throws Exception {
		File copy = copy("release/test/girls.jpg", false);
		assertSameValues(IFDReaderTest.readAll("release/test/girls.jpg"), IFDReaderTest.readAll(copy.getPath()));
		BufferedImage image = ImageIO.read(copy);
		assertEquals(120, image.getWidth());
		assertEquals(80, image.getHeight());
	}
}
