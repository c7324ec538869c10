package de.quamenia.image.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageFileUtil {

	public static final int IMAGE_TIFF = 0;
	public static final int IMAGE_JPEG = 1;
	
	/**
	 * Returns the file type specified by a constant in this class.
	 * Currently IMAGE_JPEG and IMAGE_TIFF are supported
	 * 
	 * @return the specified type or -1 if the filetype is unknown 
	 * @throws IOException 
	 */
	public static int getFileType(String file) throws IOException{
		// Eight bytes are read but only the first two are inspected.
		byte[] data = getFirstBytes(file, 8);

		if(isJPEGFile(data))
			return IMAGE_JPEG;
		if(isTiffFile(data))
			return IMAGE_TIFF;
		
		return -1;
	}
	
	/**
	 * Checks by the tiff magic bytes if the file
	 * is a tiff file
	 * @return true if the file is a tiff file
	 * @throws IOException 
	 */
	private static boolean isTiffFile(byte[] data) throws IOException {
		// "II" and "MM" are the little and big endian TIFF byte order marks.
		if((data[0] == 0x49 && data[1] == 0x49) || (data[0] == 0x4D && data[1] == 0x4D)) {
			return true;
		}
		return false;
	}

	/**
	 * Checks by the jpeg magic bytes if the file
	 * is a jpeg file
	 * @return true if the file is a jpeg file
	 * @throws IOException 
	 */
	private static boolean isJPEGFile(byte[] data) throws IOException {
		// The casts are needed because Java bytes are signed and the int 0xFF (255) never equals a
		// byte.
		if(data[0] == (byte) 0xFF && data[1] == (byte) 0xD8)  {
			return true;
		}
		return false;
	}

	
	private static byte[] getFirstBytes(String file, int len) throws IOException {
		// If the file is shorter than len the rest stays zero, which matches no known type.
		byte[] data = new byte[len];
		InputStream is = new FileInputStream(file);
		is = new BufferedInputStream(is);
		is.read(data);
		is.close();
		return data;
	}
}
