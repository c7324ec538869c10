/*
 * For each JPEG sample, copies every IFD, the main image decoded by ImageIO and each embedded JPEG
 * image into a new file through IFDWriter. It then reopens that output with a fresh IFDReader and
 * dumps its IFDs to a text file, so the dump shows what survived the round trip. Any exception
 * prints its stack trace and fails the test.
 */
package de.quamenia.test;

import de.quamenia.image.ifd.IFDReader;
import de.quamenia.image.ifd.IFDUtil;
import de.quamenia.image.ifd.IFDWriter;
import de.quamenia.image.ifd.ImageFileDirectory;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.imageio.ImageIO;

import junit.framework.TestCase;

public class TestIFDWriter extends TestCase {
	
	private static PrintStream log = System.out;
	/**
	 * Only JPEG samples are listed, unlike the reader test, which also covers TIFF files.
	 */
	private static final String[] testFiles = {"release/test/girls.jpg","release/test/gps.jpg","release/test/obama.jpg","release/test/portrait.jpg", "release/test/water.jpg"};
	
	public void testIFDWriter() {
		log.append("-[ IFDWriter Test start ]--------------------------\n");
		for (String filepath : testFiles) {
			File file = new File(filepath);
			log.append("\ttest on file " + file.getName() + "\n");
			assertUtilCopyIFDFromFile(file);
		}	
		log.append("-[ IFDWriterTest finished ]-----------------------\n");
	}
	
	private void assertUtilCopyIFDFromFile(File file) {
		int i =0;
		try {
			OutputStream ifdOutput = new FileOutputStream(file.getAbsolutePath() + ".IFDWriter.txt");
			ifdOutput = new BufferedOutputStream(ifdOutput);
			// The main image is decoded by ImageIO straight from the sample, independently of the
			// IFDReader.
			BufferedImage image = ImageIO.read(file);
			IFDWriter writer = new IFDWriter(file.getAbsolutePath() + ".IFDWriter.jpg");
			IFDReader reader = new IFDReader(file.getAbsolutePath());
			// copy every IFD from the file
			while(reader.hasNextIFD()) {
				ImageFileDirectory ifd = reader.readIFD();
				log.append("\t\tkopiere IFD: " + ifd.getName() + "\n");
				writer.addIFD(ifd);
			}
			// copy the image
			writer.setImage(image);
			
			// read every thumbnail available
			while(reader.hasNextJpegImage()) {
				BufferedImage thumbImage = reader.readNextJpegImage();
				log.append("\t\tkopiere Thumbnail\n");
				// Each embedded image found is handed to setThumbnail in turn.
				writer.setThumbnail(thumbImage);
				i++;
			}
			reader.close();

			log.append("\t\tschreibe alle Daten in " + file.getName() + ".IFDWriter.jpg" + "\n");
			// writeAll and close run before the output is reopened, so the second reader sees the
			// finished file.
			writer.writeAll();
			writer.close();
			// The earlier reader was closed above, so the variable is reused for the written copy.
			reader = new IFDReader(file.getAbsolutePath() + ".IFDWriter.jpg");
			while(reader.hasNextIFD()) {
				ImageFileDirectory ifd = reader.readIFD();
				log.append("\t\tIFD bes\u00e4tigt: " + ifd.getName() + "\n");
				// Only the IFDs of the written file are dumped, so the text reflects the output,
				// not the source.
				IFDUtil.dumpIFD(ifd, ifdOutput);
			}
			reader.close();
			ifdOutput.close();
		} catch(Exception ex) {
			ex.printStackTrace();
			fail(ex.toString());
		}
		
	}

}
