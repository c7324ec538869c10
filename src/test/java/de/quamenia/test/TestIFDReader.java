/*
 * For each listed TIFF and JPEG sample, opens an IFDReader, dumps every image file directory it
 * yields into a text file beside the sample, then writes each embedded JPEG image it can read as a
 * numbered .jpg file. Both loops use the same reader, IFDs first and images second. Any exception
 * prints its stack trace and fails the test with its message.
 */
package de.quamenia.test;

import de.quamenia.image.ifd.IFDReader;
import de.quamenia.image.ifd.IFDUtil;
import de.quamenia.image.ifd.ImageFileDirectory;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class TestIFDReader extends TestCase {
	
	private static PrintStream log = System.out;
	/**
	 * The paths are relative, so they resolve against the working directory of the test run; a
	 * missing sample surfaces as an exception and fails the test.
	 */
	private static final String[] testFiles = {"release/test/girls.tif","release/test/statue.tif","release/test/girls.jpg","release/test/gps.jpg","release/test/obama.jpg", "release/test/portrait.jpg", "release/test/water.jpg"};
	
	public void testIFDReader() {
		log.append("-[ IFDReader Test start ]--------------------------\n");
		for (String filepath : testFiles) {
			File file = new File(filepath);
			log.append("\ttest on file " + file.getName() + "\n");
			// A failure inside is printed and fails this test.
			assertUtilLoadingIFDFromFile(file);
		}	
		log.append("-[ IFDReader Test finished ]-----------------------\n");
	}
	
	private void assertUtilLoadingIFDFromFile(File file) {
		int i = 0;
		try {
			// The dump name appends to the full sample path, e.g. girls.tif gives
			// girls.tif.IFDReader.txt.
			OutputStream ifdOutput = new FileOutputStream(file.getAbsolutePath() + ".IFDReader.txt");
			ifdOutput = new BufferedOutputStream(ifdOutput);
			IFDReader reader = new IFDReader(file.getAbsolutePath());
			// read and dump every IFD
			while(reader.hasNextIFD()) {
				ImageFileDirectory ifd = reader.readIFD();
				log.append("\t\tschreibe IFD: " + ifd.getName() + "\n");
				IFDUtil.dumpIFD(ifd, ifdOutput);
			}
			// Only the dump is closed here; the reader stays open for the image loop that follows.
			ifdOutput.close();
			
			while(reader.hasNextJpegImage()) {
				// i counts the images written for this one file, so names run .thumb0.jpg,
				// .thumb1.jpg and so on.
				String thumb = file.getAbsolutePath() + ".thumb" + i + ".jpg";
				BufferedImage image = reader.readNextJpegImage();
				log.append("\t\tschreibe Thumbnail: " + thumb + "\n");
				ImageIO.write(image, "jpg", new File(thumb));
				i++;
			}
			reader.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			fail(ex.toString());
		}
		
	}

}
