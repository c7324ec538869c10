/*
 * Checks that getFileType labels the sample JPEG and both TIFF files correctly and returns -1 for
 * pom.xml, which is neither.
 */
package de.quamenia.image.util;

import junit.framework.TestCase;

public class ImageFileUtilTest extends TestCase {

	public void testGetFileType() throws Exception {
		assertEquals(ImageFileUtil.IMAGE_JPEG, ImageFileUtil.getFileType("release/test/girls.jpg"));
		assertEquals(ImageFileUtil.IMAGE_TIFF, ImageFileUtil.getFileType("release/test/girls.tif"));
		assertEquals(ImageFileUtil.IMAGE_TIFF, ImageFileUtil.getFileType("release/test/statue.tif"));
		assertEquals(-1, ImageFileUtil.getFileType("pom.xml"));
	}
}
