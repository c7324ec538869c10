/*
 * Writes a directory's toString bytes to a stream; a null directory writes nothing.
 */
package de.quamenia.image.ifd;

import java.io.IOException;
import java.io.OutputStream;

public class IFDUtil {
	public static void dumpIFD(ImageFileDirectory ifd, OutputStream os) throws IOException{
		if(ifd!=null){
			os.write(ifd.toString().getBytes());
		}
	}
}
