/*
 * Holds one directory entry: tag number, type code, count, the raw 4-byte value-or-offset field
 * and, once decoded, the value. IFDReader builds tags from the entry table and uses getValuesSize
 * to decide whether the value sits in the raw field or at the offset. It then stores the decoded
 * value through setValue, which also resets count to match that value. The constants give tag
 * numbers for the main and Exif directories, GPS tag numbers starting at 0, and the twelve field
 * type codes.
 */
package de.quamenia.image.ifd;

import java.math.BigInteger;

public class IFDTag {
	/**
	 * Tag numbers used in the main and Exif directories; IFDReader looks up the three directory
	 * pointers and the two thumbnail tags by these values.
	 */
	public static final int ImageWith                   = 0x0100;
	public static final int ImageHeight                 = 0x0101;
	public static final int BitsPerSample               = 0x0102;
	public static final int Compression                 = 0x0103;
	public static final int PhotometricInterpretaion    = 0x0106;
	public static final int Orientation                 = 0x0112;
	public static final int SamplesPerPixel             = 0x0115;
	public static final int PlanarConfiguration         = 0x011C;
	public static final int YCbCrSubSampling            = 0x0212;
	public static final int YCbCrPositioning            = 0x0213;
	public static final int XResolution                 = 0x011A;
	public static final int YResolution                 = 0x011B;
	public static final int ResolutionUnit              = 0x0128;
	public static final int StripOffsets                = 0x0111;
	public static final int RowsPerStrip                = 0x0116;
	public static final int StripByteCounts             = 0x0117;
	public static final int JPEGInterchangeFormat       = 0x201;
	public static final int JPEGInterchangeFormatLength = 0x0202;
	public static final int TransferFunction            = 0x012D;
	public static final int WhitePoint                  = 0x013E;
	public static final int PrimaryChromaticities       = 0x013F;
	public static final int YCbCrCoefficients           = 0x0211;
	public static final int ReferenceBlackWhite         = 0x0214;
	public static final int DateTime                    = 0x0132;
	public static final int ImageDescription            = 0x010E;
	public static final int Make                        = 0x010F;
	public static final int Model                       = 0x0110;
	public static final int Software                    = 0x0131;
	public static final int Artist                      = 0x013B;
	public static final int Copyright                   = 0x8298;
	public static final int ExifIFDPointer              = 0x8769;
	public static final int GPSInfoIFDPointer           = 0x8825;
	public static final int ExifVersion                 = 0x9000;
	public static final int FlashPixVersion             = 0xA000;
	public static final int ColorSpace                  = 0xA001;
	public static final int ComponentsConfiguration     = 0x9101;
	public static final int CompressedBitsPerPixel      = 0x9102;
	public static final int PixelXDimension             = 0xA002;
	public static final int PixelYDimension             = 0xA003;
	public static final int MakerNote                   = 0x927C;
	public static final int UserComment                 = 0x9286;
	public static final int DateTimeOriginal            = 0x9003;
	public static final int DateTimeDigitized           = 0x9004;
	public static final int SubSecTime                  = 0x9290;
	public static final int SubSecTimeOriginal          = 0x9291;
	public static final int SubSecTimeDigitized         = 0x9292;
	public static final int InteroperabilityIFDPointer  = 0xA005;
	
	public static final int GPSVersionID=0;
	public static final int GPSLatitudeRef=1;
	public static final int GPSLatitude=2;
	public static final int GPSLongitudeRef=3;
	public static final int GPSLongitude=4;
	public static final int GPSAltitudeRef=5;
	public static final int GPSAltitude=6;
	public static final int GPSTimeStamp=7;
	public static final int GPSSatelites=8;
	public static final int GPSStatus=9;
	public static final int GPSMeasureMode=10;
	public static final int GPSDOP=11;
	public static final int GPSSpeedRef=12;
	public static final int GPSSpeed=13;
	public static final int GPSTrackRef=14;
	public static final int GPSTrack=15;
	public static final int GPSImgDirectionRef=16;
	public static final int GPSImgDirection=17;
	public static final int GPSMapDatum=18;
	public static final int GPSDestLatitudeRef=19;
	public static final int GPSDestLatitude=20;
	public static final int GPSDestLongitudeRef=21;
	public static final int GPSDestLongitude=22;
	public static final int GPSDestBearingRef=23;
	public static final int GPSDestBearing=24;
	public static final int GPSDestDistanceref=25;
	public static final int GPSDestDistance=26;
	
	//field types
	public static final int TYPE_BYTE	    	=1;
	public static final int TYPE_ASCII  		=2;
	public static final int TYPE_SHORT			=3;
	public static final int TYPE_LONG			=4;
	public static final int TYPE_RATIONAL		=5;
	public static final int TYPE_SBYTE			=6;
	public static final int TYPE_UNDEFINED		=7;
	public static final int TYPE_SSHORT 		=8;
	public static final int TYPE_SLONG			=9;
	public static final int TYPE_SRATIONAL		=10;
	public static final int TYPE_FLOAT 			=11;
	public static final int TYPE_DOUBLE			=12;
	
	private int id;
	private int type;
	/**
	 * Number of values, not bytes; setValue overwrites it to match the stored value.
	 */
	private int count;
	/**
	 * Raw 4-byte value-or-offset field: it holds the value itself when that fits in 4 bytes,
	 * otherwise the value's position relative to the header.
	 */
	private int offset;
	/**
	 * Decoded value, null until set; its Java type follows the field type, e.g. int[] for two
	 * SHORTs or BigInteger[] for RATIONALs.
	 */
	private Object value;
	
	/**
	 * Creates a tag with no count, offset or value, to be filled through setValue and setOffset.
	 */
	public IFDTag(int id, int typ) {
		this.id=id;
		this.type=typ;
	}
	
	/**
	 * intValue keeps only the low 32 bits, so a field of 2^31 or more is stored as a negative int,
	 * e.g. 0xFFFFFFFF becomes -1.
	 */
	public IFDTag(int id, int typ, BigInteger count, BigInteger offset) {
		this.id=id;
		this.type=typ;
		this.count=count.intValue();
		this.offset=offset.intValue();
	}	
	
	public int getTagID() {
		return this.id;
	}
	
	public int getCount(){
		return this.count;
	}

	public int getType() {
		return type;
	}
	
	public Object getValue() {
		return this.value;
	}
	
	public int getOffset(){
		return this.offset;
	}
	
	/**
	 * Returns the byte size of all values, count times the type's width. E.g. 3 SHORTs give 6,
	 * which exceeds 4, so the value is read from the offset; unknown types count one byte each.
	 */
	public int getValuesSize(){
		switch (this.type){
			case (IFDTag.TYPE_ASCII):{
				return this.count;
			}
			case (IFDTag.TYPE_BYTE):{
				return this.count;
			}
			case (IFDTag.TYPE_SHORT):{
				return this.count * 2;
			}
			case (IFDTag.TYPE_LONG):{
				return this.count * 4;
			}
			case (IFDTag.TYPE_RATIONAL):{
				return this.count * 8;
			}
			case (IFDTag.TYPE_SBYTE):{
				return this.count;
			}
			case (IFDTag.TYPE_UNDEFINED):{
				return this.count;
			}
			case (IFDTag.TYPE_SSHORT):{
				return this.count * 2;
			}
			case (IFDTag.TYPE_SLONG):{
				return this.count*4;
			}
			case (IFDTag.TYPE_SRATIONAL):{
				return this.count*8;
			}
			case (IFDTag.TYPE_FLOAT):{
				return this.count*4;
			}
			case (IFDTag.TYPE_DOUBLE):{
				return this.count*8;
			}
			default:{
				return this.count; 
			}
		}
	}

	public void setOffset(int offset) {
		this.offset=offset;
	}
	
	/**
	 * Stores a decoded value and recomputes count from it. A String gets a trailing NUL if it
	 * lacks one, and count includes it, e.g. "abc" becomes "abc\0" with count 4. Rational arrays
	 * count pairs, so 4 BigIntegers give 2, and scalars and unrecognised objects count 1.
	 */
	public void setValue(Object obj){
		if(obj instanceof String){
			String sValue=(String)obj;
			if(!sValue.endsWith("\0")){
				sValue=sValue + "\0";
			}
			this.count=sValue.length();
			this.value=sValue;
		}
		else if (obj instanceof int[]){
			int[] ints=(int[])obj;
			this.count=ints.length;
			this.value=ints;
		}
		else if (obj instanceof BigInteger[]){
			BigInteger[] bigInts=(BigInteger[])obj;
			if(this.type!=IFDTag.TYPE_RATIONAL && this.type!=IFDTag.TYPE_SRATIONAL){
				this.count=bigInts.length;
			} else{
				this.count=bigInts.length/2;
			}
			this.value=bigInts;
		}
		else if(obj instanceof byte[]){
			byte[] bytes=(byte[])obj;
			this.count=bytes.length;
			this.value=bytes;
		}
		else if(obj instanceof Integer){
			this.count=1;
			this.value=obj;
		}
		else if(obj instanceof BigInteger){
			this.count=1;
			this.value=obj;
		}
		else if(obj instanceof Float){
			this.count=1;
			this.value=obj;
		}
		else if(obj instanceof Double){
			this.count=1;
			this.value=obj;
		}
		else if(obj instanceof float[]) {
			float[] floats=(float[])obj;
			this.count=floats.length;
			this.value=floats;
		}
		else if(obj instanceof double[]) {
			double[] doubles=(double[])obj;
			this.count=doubles.length;
			this.value=doubles;
		}
		else{
			this.count=1;
			this.value=obj;
		}
	}
	
	@Override
	public String toString(){
		StringBuilder buf=new StringBuilder();
		buf.append("id: "+String.format("%04x \t", id));
		buf.append("typ: "+String.format("%3d \t", type));
		buf.append("count: "+String.format("%10d \t", count));
		buf.append("offset: "+String.format("%10d \t", offset));
		buf.append("values: ");
		if (this.value!=null){
			if(this.value instanceof byte[]){
				byte[] bytes=(byte[]) this.value;
				if (bytes.length<10) {
					for(byte b: bytes){
						buf.append(String.format("%02x", b) + " ");
					}
				}
				else{
					buf.append(bytes.length+" Bytes ");
					for(int i=0; i<10;i++){
						buf.append(String.format("%02x", bytes[i])+" ");
					}
					buf.append("...");
				}
			}
			else if(this.value instanceof int[]){
				int[] ints=(int[])this.value;
				for(int i:ints){
					buf.append(i+ " ");
				}
			}
			else if(this.value instanceof BigInteger[]){
				BigInteger[] bigIntegers=(BigInteger[]) this.value;
				if (bigIntegers.length<10) {
					for(BigInteger bigInt: bigIntegers){
						buf.append("BI("+ bigInt.toString()+") ");
				}
				}
				else{
					buf.append(bigIntegers.length+" BigInteger ");
					for(int i=0; i<10;i++){
						buf.append("BI(" + bigIntegers[i].toString()+") ");
					}
					buf.append("...");
				}
			}
			else if(this.value instanceof String){
				// Drops the last character, the NUL that setValue guarantees; this relies on count
				// equalling the string length, as setValue sets it.
				buf.append(((String) value).substring(0, this.count-1));
			}
			else{
				buf.append(" " + value);
			}
		} else {
			buf.append("null ");
		}
		return buf.toString();
	}
	
}
