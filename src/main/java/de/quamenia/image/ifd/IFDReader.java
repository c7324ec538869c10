/*
 * Walks the image file directories of a TIFF-structured header, found either at the start of the
 * file or inside a JPEG's Exif segment, and decodes their tags. The constructor locates the
 * header, fixes the byte order and seeks to the first directory. Each readIFD call reads the
 * directory under the file pointer, queues its next-link and any Exif, GPS or interoperability
 * sub-directory offsets, and then seeks to the lowest queued offset. hasNextIFD reports whether
 * that seek landed past the header start, and readNextJpegImage decodes embedded thumbnails
 * recorded along the way. Offsets in the data count from startOffset, and the reader holds the
 * open file until close.
 */
package de.quamenia.image.ifd;

import de.quamenia.image.jpeg.JFIFUtil;
import de.quamenia.image.util.ImageFileUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class IFDReader {
	private static final byte[] LITTLE_ENDIAN=new byte[]{ 0x49, 0x49 };
	private static final byte[] BIG_ENDIAN=new byte[]{ 0x4D, 0x4D };
	/**
	 * True only when the header starts with "MM"; any other mark is read as little-endian.
	 */
	private boolean bigEndian;

	/**
	 * Absolute file position of the byte-order mark; every offset read from the data is added to
	 * it. It is 0 for a non-JPEG file.
	 */
	private long startOffset;
	private RandomAccessFile rac;
	
	/**
	 * Absolute directory offsets still to visit; getNextOffset takes the smallest, so directories
	 * are read in file order, not link order.
	 */
	private List<Long> ifdOffsets;
	/**
	 * Names of sub-directories, keyed by absolute offset so that readIFD can look them up by the
	 * current file pointer.
	 */
	private Map<Long,String> ifdDescriptions;
	/**
	 * Embedded JPEG thumbnails found so far, mapping relative offset to byte length; an entry is
	 * removed once it has been read.
	 */
	private Map<Long,Integer> jpegImages;
	/**
	 * Numbers only directories without a description, so sub-directories do not advance it.
	 */
	private int ifdIndex=0;
	
	/**
	 * Opens the file read-only and leaves the pointer on the first directory; if locating the
	 * header throws an IOException, the file is closed before the exception is rethrown.
	 */
	public IFDReader(String filepath) throws IOException{
		this.rac=new RandomAccessFile(filepath, "r");
		try{
			init(filepath);
		}
		catch(IOException e){
			this.rac.close();
			throw e;
		}
	}

	private void init(String file) throws IOException{
		this.ifdOffsets=new ArrayList<Long>();
		this.ifdDescriptions= new HashMap<Long,String>();
		this.jpegImages= new HashMap<Long,Integer>();
		
		// Only a JPEG gets an Exif segment lookup; for other types startOffset stays 0 and the
		// header is read from the start of the file.
		switch (ImageFileUtil.getFileType(file)){
			case ImageFileUtil.IMAGE_JPEG:
				long ifdOffset=JFIFUtil.getSegmentOffset(file, JFIFUtil.EXIF)[0];
				// Without an Exif segment the pointer stays at 0, which equals startOffset, so
				// hasNextIFD reports false and nothing is read.
				if(ifdOffset==-1){
					return;
				}
				// skip segment marker, length and Exif identifier
				this.startOffset=ifdOffset+10;
				break;

			default:
				break;
		}
		rac.seek(startOffset);
		
		byte[] byteOrder=getNextBytes(2);
		if (byteOrder[0]==BIG_ENDIAN[0] && byteOrder[1]==BIG_ENDIAN[1]){
			this.bigEndian=true;
		} 
		else{
			this.bigEndian=false;
		}
		// Skips the two-byte field after the byte-order mark without checking it.
		getNextShort();
		// The first directory offset counts from the byte-order mark, e.g. 8 with startOffset 30
		// seeks to 38; an offset of 0 lands on startOffset and ends the walk at once.
		long nextIFD=getNextInt().intValue()+startOffset;
		rac.seek(nextIFD);
	}
	
	/**
	 * Reads one directory at an offset relative to the header without disturbing the walk: the
	 * pointer is restored, no offsets or thumbnails are queued and no name is set.
	 */
	public ImageFileDirectory readIFDAt(long offset) throws IOException{
		long tmp=rac.getFilePointer();
		rac.seek(offset+startOffset);
		
		ImageFileDirectory list=readNextIFD();
		
		// skips the link to the next IFD
		getNextInt();
		
		readNextIFDValues(list);
		
		rac.seek(tmp);
		return list;
	}
	
	public ImageFileDirectory readIFD() throws IOException{
		// Descriptions are keyed by absolute offset, so this lookup must run before readNextIFD
		// moves the pointer.
		String description= this.ifdDescriptions.get(rac.getFilePointer());
		ImageFileDirectory list=readNextIFD();
		if (description!=null){
			list.setName(description);
		} 
		else{
			list.setName("IFD "+ifdIndex);
			ifdIndex++;
		}
		
		// The 4-byte link follows the entries directly; 0 means this chain has no further
		// directory.
		long nextIFDOffset=getNextInt().intValue();
		if (nextIFDOffset!=0){
			nextIFDOffset+=this.startOffset;
			this.ifdOffsets.add(nextIFDOffset);
		}
		readNextIFDValues(list);
		// Sub-directory offsets must be queued before getNextOffset picks the next target.
		lookAndAddIFDOffsets(list);
		// With nothing queued this is 0, and seeking there makes hasNextIFD false. E.g. IFD0 at 8
		// that links to 5000 and has an Exif pointer to 300 leads to 300 being visited before
		// 5000.
		nextIFDOffset=getNextOffset();
		rac.seek(nextIFDOffset);
		return list; 
	}

	/**
	 * Reads only the entry table: a 2-byte entry count, then 12 bytes per entry. Values are
	 * decoded later by readNextIFDValues, and the pointer ends on the next-directory link.
	 */
	private ImageFileDirectory readNextIFD() throws IOException{
		int numOfElements=0;
		ImageFileDirectory ifdList = new ImageFileDirectory();
		
		//Anzahl der IFDTags lesen
		numOfElements=getNextShort();
		for(int i=0;i<numOfElements;i++){
			//TagID
			int tagID=getNextShort();
			//Type
			int type=getNextShort();
			//Count
			BigInteger count=getNextInt();
			
			BigInteger offsetOrValue=getNextInt();
			IFDTag tag = new IFDTag(tagID, type, count, offsetOrValue);
			ifdList.add(tag);
		}
		return ifdList;
	}
	
	/**
	 * Takes one queued thumbnail in HashMap order rather than offset order, removes it from the
	 * queue even if decoding fails, and returns the ImageIO result. The result is null when
	 * nothing is queued or ImageIO finds no reader; the file pointer is restored either way.
	 */
	public BufferedImage readNextJpegImage() throws IOException{
		byte[] data=null;
		long delete=-1;
		BufferedImage image=null;
		long tmp=rac.getFilePointer();
		if(hasNextJpegImage()){
			Iterator<Long> iterator= this.jpegImages.keySet().iterator();
			while (iterator.hasNext()){
				long offset=iterator.next();
				delete=offset;
				int size= this.jpegImages.get(offset);
				rac.seek(offset+startOffset);
				long available=rac.length()-rac.getFilePointer();
				// The stored length is clamped to the bytes left in the file, e.g. length 9000
				// starting 4000 bytes before the end reads 4000.
				if(size>available){
					size=(int) Math.max(available, 0);
				}
				if(size<0){
					size=0;
				}
				data=new byte[size];
				rac.read(data);
				
				break;
			}
		}
		
		if(delete!=-1){
			this.jpegImages.remove(delete);
			if (data!=null){
				InputStream is= new ByteArrayInputStream(data);
				image=ImageIO.read(is);
				is.close();
			}
		}
		rac.seek(tmp);
		return image;
	}
	
	/**
	 * True while the pointer lies past startOffset; the early return in init and the 0 from
	 * getNextOffset both leave it at or before that position, which ends the walk.
	 */
	public boolean hasNextIFD() throws IOException{
		if (rac.getFilePointer()<=startOffset) {
			return false;
		}
		return true;
	}
	
	public boolean hasNextJpegImage(){
		if(jpegImages.size()>0){
			return true;
		}
		return false;
	}
	
	public void close() throws IOException{
		rac.close();
	}
	
	/**
	 * Pointer tags hold their target in the raw value field, relative to the header, so the
	 * absolute offset is queued. A thumbnail is recorded only when both its offset tag and its
	 * length tag are present, keyed by the relative offset.
	 */
	private void lookAndAddIFDOffsets(ImageFileDirectory list){
		IFDTag tag=list.getIFDTag(IFDTag.ExifIFDPointer);
		if(tag!=null){
			this.ifdOffsets.add(tag.getOffset()+this.startOffset);
			this.ifdDescriptions.put(tag.getOffset()+this.startOffset, "Exif IFD");
		}
		tag=list.getIFDTag(IFDTag.GPSInfoIFDPointer);
		if(tag!=null){
			this.ifdOffsets.add(tag.getOffset()+this.startOffset);
			this.ifdDescriptions.put(tag.getOffset()+this.startOffset, "GPS IFD");
		}
		tag=list.getIFDTag(IFDTag.InteroperabilityIFDPointer);
		if(tag!=null){
			this.ifdOffsets.add(tag.getOffset()+this.startOffset);
			this.ifdDescriptions.put(tag.getOffset()+this.startOffset, "Exif extended IFD");
		}
		tag=list.getIFDTag(IFDTag.JPEGInterchangeFormat);
		if (tag!=null){
			long offset=tag.getOffset();
			tag=list.getIFDTag(IFDTag.JPEGInterchangeFormatLength);
			if(tag!=null){
				this.jpegImages.put(offset, tag.getOffset());
			}
		}
	}
	
	/**
	 * Picks and removes the smallest queued offset, or returns 0 when the queue is empty. The long
	 * argument boxes to a Long, so remove(Object) runs and drops one occurrence; an offset queued
	 * twice is returned twice.
	 */
	private long getNextOffset(){
		long nextOffset=Long.MAX_VALUE;
		for(long offset: this.ifdOffsets){
			if(nextOffset > offset){
				nextOffset=offset;
			}
		}
		
		if (nextOffset!=Long.MAX_VALUE){
			this.ifdOffsets.remove(nextOffset);
			return nextOffset;
		}
		return 0;
	}
	
	/**
	 * Fills each tag's value; values read from an offset restore the pointer afterwards. Types
	 * without a case in the branch taken, such as FLOAT, keep a null value.
	 */
	private void readNextIFDValues(List<IFDTag> ifdList) throws IOException{
		int count=0;
		long tmpP=0;
		for( IFDTag tag: ifdList){
			//Values larger than 4 bytes are stored at the offset, smaller ones in the offset field itself
			if(tag.getValuesSize()>4){
				tmpP=rac.getFilePointer();
				rac.seek(tag.getOffset()+this.startOffset);
				count=tag.getCount();
				switch (tag.getType()){
					case (IFDTag.TYPE_ASCII):{
						tag.setValue(new String(getNextBytes(count)));
						break;
					}
					case (IFDTag.TYPE_BYTE):
					case (IFDTag.TYPE_UNDEFINED):{
						tag.setValue(getNextBytes(count));
						break;
					}
					case (IFDTag.TYPE_SHORT):{
						// Checked before allocating, so an impossible count raises EOFException
						// instead of creating a huge array; the long cast keeps the multiplication
						// from overflowing int.
						checkAvailable((long) count*2);
						int[] ints=new int[count];
						for(int i=0;i<count;i++){
							ints[i]=this.getNextShort();
						}
						tag.setValue(ints);
						break;
					}
					case (IFDTag.TYPE_LONG):
					case (IFDTag.TYPE_SLONG):{
						checkAvailable((long) count*4);
						BigInteger[] bigInts=new BigInteger[count];
						for(int i=0;i<count;i++){
							bigInts[i]=this.getNextInt();
						}
						tag.setValue(bigInts);
						break;
					}
					case (IFDTag.TYPE_RATIONAL):
					case (IFDTag.TYPE_SRATIONAL):{
						checkAvailable((long) count*8);
						// Each rational is a numerator followed by a denominator, so count
						// rationals need count*2 values; setValue halves the length back to count.
						BigInteger[] bigInts=new BigInteger[count*2];
						for(int i=0;i<bigInts.length;i++){
							bigInts[i]=this.getNextInt();
						}
						tag.setValue(bigInts);
						break;
					}
				}
				rac.seek(tmpP);
			}
			else{
				switch (tag.getType()){
					case (IFDTag.TYPE_ASCII): {
						// Splits the numeric 4-byte field back into bytes, lowest first, e.g.
						// 0x00434241 gives 41 42 43 00, of which the first count bytes are kept. An
						// "MM" field was read highest byte first, so it is swapped back first.
						byte[] raw = new byte[4];
						int tmp=this.bigEndian ? Integer.reverseBytes(tag.getOffset()) : tag.getOffset();
						raw[0]=(byte) (tmp & 0xFF);
						raw[1]=(byte) (tmp>>8 & 0xFF);
						raw[2]=(byte) (tmp>>16 & 0xFF);
						raw[3]=(byte) (tmp>>24 & 0xFF);
						tag.setValue(new String(raw, 0, tag.getCount()));
						break;
					}
					case (IFDTag.TYPE_BYTE):
					case (IFDTag.TYPE_UNDEFINED):{
						byte[] raw = new byte[4];
						int tmp=this.bigEndian ? Integer.reverseBytes(tag.getOffset()) : tag.getOffset();
						raw[0]=(byte) (tmp & 0xFF);
						raw[1]=(byte) (tmp>>8 & 0xFF);
						raw[2]=(byte) (tmp>>16 & 0xFF);
						raw[3]=(byte) (tmp>>24 & 0xFF);
						tag.setValue(Arrays.copyOf(raw, tag.getCount()));
						break;
					}
					//store directly in offset
					case (IFDTag.TYPE_SHORT):{
						// An Integer makes setValue set count to 1; two SHORTs become an int[].
						// The first SHORT is the upper half of an "MM" field, the lower half of
						// an "II" field.
						int tmp=tag.getOffset();
						int first=this.bigEndian ? tmp>>>16 : tmp & 0xFFFF;
						if(tag.getCount()==2){
							tag.setValue(new int[]{ first, this.bigEndian ? tmp & 0xFFFF : tmp>>>16 });
						}
						else{
							tag.setValue(first);
						}
						break;
					}
					case (IFDTag.TYPE_LONG):
					case (IFDTag.TYPE_SLONG):{
						tag.setValue(BigInteger.valueOf(tag.getOffset()));
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Throws EOFException when len is negative or longer than the bytes left after the pointer,
	 * e.g. len 10 with 6 bytes left.
	 */
	private void checkAvailable(long len) throws IOException{
		if(len<0 || len>rac.length()-rac.getFilePointer()){
			throw new EOFException();
		}
	}
	
	/**
	 * Reads len bytes one at a time after the bounds check, so a negative count from a corrupt
	 * entry fails at that check.
	 */
	protected byte[] getNextBytes(int len) throws IOException{
		checkAvailable(len);
		byte[] res=new byte[len];
		for (int i=0;i<res.length;i++){
			res[i]=rac.readByte();
		}
		return res;
	}
	
	/**
	 * Returns the unsigned 16-bit value in the file's byte order, e.g. bytes 01 02 give 258 for
	 * "MM" and 513 for "II".
	 */
	protected int getNextShort() throws IOException{
		int[] digits=unsigneBytes(getNextBytes(2));
		int res;
		if (this.bigEndian) {
			res=digits[0]*256+digits[1];
		} else {
			res=digits[1]*256+digits[0];
		}
		return res;
	}
	
	/**
	 * Returns the unsigned 32-bit value as a BigInteger, e.g. FF FF FF FF gives 4294967295;
	 * callers that take intValue of it get -1.
	 */
	protected BigInteger getNextInt() throws IOException{
		int[] digits=unsigneBytes(getNextBytes(4));
		BigInteger res;
		if (this.bigEndian) {
			res=BigInteger.valueOf(digits[0]);
			for (int i=1; i<digits.length; i++){
				res=res.multiply(BigInteger.valueOf(256));
				res=res.add(BigInteger.valueOf(digits[i]));
			}
			
		} 
		else {
			res=BigInteger.valueOf(digits[3]);
			for (int i=2; i>=0; i--){
				res=res.multiply(BigInteger.valueOf(256));
				res=res.add(BigInteger.valueOf(digits[i]));
			}
		}
		return res;
	}
	
	/**
	 * Assembles four bytes in file order and reinterprets them as float bits; int multiplication
	 * wraps modulo 2^32, so a leading byte of 0x80 or more still ends up in the sign bit.
	 */
	protected float getNextFloat() throws IOException{
		int[] digits=unsigneBytes(getNextBytes(4));
		int tmp;
		float res;
		
		if (this.bigEndian) {
			tmp=digits[0];
			for (int i=1; i<digits.length; i++){
				tmp=(tmp*256) + digits[i];
			}
			
		} 
		else {
			tmp=digits[digits.length-1];
			for (int i=digits.length-2; i>=0; i--){
			tmp=(tmp*256) + digits[i];
			}
		}
		res=Float.intBitsToFloat(tmp);
		
		return res;
	}
	
	/**
	 * Works like getNextFloat, but with eight bytes gathered into a long.
	 */
	protected double getNextDouble() throws IOException{
		int[] digits=unsigneBytes(getNextBytes(8));
		long tmp;
		double res;
		
		if (this.bigEndian) {
			tmp=digits[0];
			for (int i=1; i<digits.length; i++){
				tmp=(tmp*256) + digits[i];
			}
			
		} 
		else {
			tmp=digits[digits.length-1];
			for (int i=digits.length-2; i>=0; i--){
				tmp=(tmp*256) + digits[i];
			}
		}
		res=Double.longBitsToDouble(tmp);
		
		return res;
	}
	
	/**
	 * Maps signed bytes to 0..255, e.g. -1 becomes 255.
	 */
	protected int[] unsigneBytes(byte[] data){
		int[] res=new int[data.length];
		for(int i=0;i<res.length;i++){
			if(data[i]<0){
				res[i]=	data[i]+256;
			} 
			else{
				res[i]=	data[i];
			}
		}
		return res;
	}
}
