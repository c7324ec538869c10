/*
 * Tests IFDReader on sample JPEG and TIFF files by walking each directory chain and checking tag
 * values and the Java type each field comes back as. readAll drives the reader through hasNextIFD
 * and readIFD until the chain ends, then closes it. names reduces a walk to directory names so
 * whole sequences compare in one assertion. The thumbnail calls are made only after the walk is
 * exhausted. readIFDAt is expected to leave the walk where it was.
 */
package de.quamenia.image.ifd;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;

public class IFDReaderTest extends TestCase {

	/**
	 * Every directory of the file, in the order the walk gives them.
	 */
	static List<ImageFileDirectory> readAll(String file) throws IOException {
		List<ImageFileDirectory> ifds = new ArrayList<ImageFileDirectory>();
		IFDReader reader = new IFDReader(file);
		// Each readIFD appends in walk order, which the name-list assertions rely on.
		while (reader.hasNextIFD()) {
			ifds.add(reader.readIFD());
		}
		reader.close();
		return ifds;
	}

	/**
	 * Comparing names rather than directories lets a walk be checked against a plain Arrays.asList
	 * of the name constants.
	 */
	static List<String> names(List<ImageFileDirectory> ifds) {
		List<String> names = new ArrayList<String>();
		for (ImageFileDirectory ifd : ifds) {
			names.add(ifd.getName());
		}
		return names;
	}

	public void testWalkJpeg() throws Exception {
		List<ImageFileDirectory> ifds = readAll("release/test/girls.jpg");
		// IFD0 comes first and IFD1 last, with the sub-directories in between, in the order the
		// reader yields them.
		assertEquals(Arrays.asList(ImageFileDirectory.IFD0, ImageFileDirectory.EXIF_IFD,
				ImageFileDirectory.EXTENDEDEXIF_IFD, ImageFileDirectory.IFD1), names(ifds));
		// ASCII values come back as a String that keeps its terminating NUL, and a single SHORT
		// comes back as an Integer.
		assertEquals("Quamenia\0", ifds.get(0).getIFDTag(IFDTag.Make).getValue());
		assertEquals(2, ifds.get(0).getIFDTag(IFDTag.ResolutionUnit).getValue());
		assertEquals("2009:06:14 12:30:00\0", ifds.get(1).getIFDTag(IFDTag.DateTimeOriginal).getValue());
		assertEquals(120, ifds.get(1).getIFDTag(IFDTag.PixelXDimension).getValue());
		assertEquals(80, ifds.get(1).getIFDTag(IFDTag.PixelYDimension).getValue());

		ifds = readAll("release/test/gps.jpg");
		assertEquals(Arrays.asList(ImageFileDirectory.IFD0, ImageFileDirectory.GPS_IFD, ImageFileDirectory.IFD1),
				names(ifds));
		ImageFileDirectory gps = ifds.get(1);
		// Values shorter than their 4-byte field keep their own count.
		assertEquals("N\0", gps.getIFDTag(IFDTag.GPSLatitudeRef).getValue());
		assertTrue(Arrays.equals(new byte[] {0}, (byte[]) gps.getIFDTag(IFDTag.GPSAltitudeRef).getValue()));
		// A RATIONAL value is a flat BigInteger array of numerator/denominator pairs, so a count
		// of 3 holds 6 numbers: 52/1, 31/1, 12/1.
		BigInteger[] latitude = (BigInteger[]) gps.getIFDTag(IFDTag.GPSLatitude).getValue();
		assertEquals(3, gps.getIFDTag(IFDTag.GPSLatitude).getCount());
		assertEquals(Arrays.asList(52L, 1L, 31L, 1L, 12L, 1L), longs(latitude));
		assertEquals(Arrays.asList(34L, 1L), longs((BigInteger[]) gps.getIFDTag(IFDTag.GPSAltitude).getValue()));
	}

	public void testBigEndianInlineValues() throws Exception {
		List<ImageFileDirectory> ifds = readAll("release/test/obama.jpg");
		assertEquals("D90\0", ifds.get(0).getIFDTag(IFDTag.Model).getValue());
		assertEquals(1, ifds.get(0).getIFDTag(IFDTag.Orientation).getValue());
		// An UNDEFINED value comes back as raw bytes, which are decoded here as ASCII text.
		assertEquals("0100", new String((byte[]) ifds.get(1).getIFDTag(IFDTag.FlashPixVersion).getValue(), "US-ASCII"));

		ImageFileDirectory ifd0 = readAll("release/test/statue.tif").get(0);
		assertEquals(64, ifd0.getIFDTag(IFDTag.ImageWith).getValue());
		assertEquals(32, ifd0.getIFDTag(IFDTag.ImageHeight).getValue());
		assertEquals(3, ifd0.getIFDTag(IFDTag.SamplesPerPixel).getValue());
		// PageNumber: two SHORTs in one field.
		assertTrue(Arrays.equals(new int[] {0, 1}, (int[]) ifd0.getIFDTag(0x0129).getValue()));
	}

	public void testReadIFDAtKeepsTheWalk() throws Exception {
		IFDReader reader = new IFDReader("release/test/girls.jpg");
		// Reads the directory at offset 8 directly. The walk that follows must still match a fresh
		// reader's walk, which shows that readIFDAt does not move the walk position.
		ImageFileDirectory ifd0 = reader.readIFDAt(8);
		assertEquals(8, ifd0.size());
		assertEquals("TestCam\0", ifd0.getIFDTag(IFDTag.Model).getValue());
		assertEquals(1, ifd0.getIFDTag(IFDTag.Orientation).getValue());
		List<ImageFileDirectory> walk = new ArrayList<ImageFileDirectory>();
		while (reader.hasNextIFD()) {
			walk.add(reader.readIFD());
		}
		reader.close();
		assertEquals(names(readAll("release/test/girls.jpg")), names(walk));
	}

	public void testWalkTiff() throws Exception {
		List<ImageFileDirectory> ifds = readAll("release/test/girls.tif");
		assertEquals(Arrays.asList(ImageFileDirectory.IFD0), names(ifds));
		ImageFileDirectory ifd0 = ifds.get(0);
		assertEquals(64, ifd0.getIFDTag(IFDTag.ImageWith).getValue());
		// Several SHORTs in one tag come back as an int[] rather than an Integer.
		assertTrue(Arrays.equals(new int[] {8, 8, 8}, (int[]) ifd0.getIFDTag(IFDTag.BitsPerSample).getValue()));
		assertEquals("Quamenia\0", ifd0.getIFDTag(IFDTag.Artist).getValue());
		assertTrue(Arrays.equals(new int[] {0, 1}, (int[]) ifd0.getIFDTag(0x0129).getValue()));
	}

	public void testReadNextJpegImage() throws Exception {
		IFDReader reader = new IFDReader("release/test/girls.jpg");
		// The walk is exhausted before the thumbnail is asked for, the order used everywhere here.
		while (reader.hasNextIFD()) {
			reader.readIFD();
		}
		assertTrue(reader.hasNextJpegImage());
		BufferedImage thumbnail = reader.readNextJpegImage();
		assertEquals(60, thumbnail.getWidth());
		assertEquals(40, thumbnail.getHeight());
		// There is only one thumbnail, so once it has been read no further JPEG image is reported.
		assertFalse(reader.hasNextJpegImage());
		reader.close();

		reader = new IFDReader("release/test/water.jpg");
		while (reader.hasNextIFD()) {
			reader.readIFD();
		}
		// With no thumbnail, hasNextJpegImage is false and readNextJpegImage returns null instead
		// of throwing.
		assertFalse(reader.hasNextJpegImage());
		assertNull(reader.readNextJpegImage());
		reader.close();
	}

	/**
	 * Turns BigInteger arrays into a List of Long so they can be compared with Arrays.asList
	 * literals.
	 */
	private static List<Long> longs(BigInteger[] values) {
		List<Long> result = new ArrayList<Long>();
		for (BigInteger value : values) {
			result.add(value.longValue());
		}
		return result;
	}
}
