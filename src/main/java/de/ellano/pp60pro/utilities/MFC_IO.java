/*
 * Reads and writes a little-endian binary format of numbers, length-prefixed strings and date-time
 * values. A reader is built on a byte array and walks it with the shared cursor pos, and every
 * read advances it through incPos. A writer is built on an OutputStream, and each write method
 * encodes into outputData and sends it at once. The scratch buffer bb reorders bytes for the
 * numeric reads and writeDouble, and nCharSize, set by getStringLength, decides how readString
 * steps through characters.
 */
package de.ellano.pp60pro.utilities;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MFC_IO {
	public ByteBuffer bb;
	public byte[] inputData;
    public byte[] outputData;
	OutputStream os;
	/**
	 * Cap on characters read or written for any string. 1014 two-byte characters take 2028 data
	 * bytes plus at most 6 header bytes, which fits the 2048-byte outputData.
	 */
	private static final int maxStringLength = 1014;
	public int pos,nCharSize;
	/*
	 * For output use MFC_IO(OutputStream os) and the write functions.
	 * For reading use MFC_IO(byte[] inputData) where inputData contains all the data to read.
	 */
	public MFC_IO(){
		init();
	}
	
	public MFC_IO(OutputStream os){
		this.os = os;
		init();
	}
	
	public MFC_IO(byte[] inputData){
        this.inputData = inputData;
        init();
	}
	
	public void init(){		
		bb = ByteBuffer.allocate(256);
		pos=0;
		// Only init sets nCharSize back to 1, so it stays 2 after a wide string has been read.
		nCharSize=1;
        outputData = new byte[2048];
	}

	public String readString(){
        int strLength = getStringLength();
        // Copies the low byte of each character (every second byte for wide strings) starting at
        // pos, up to maxStringLength bytes. Bytes past the end of inputData stay 0.
        byte[] tmpData = new byte[Math.min(strLength, maxStringLength)];
        for (int i=0;i<tmpData.length;i++){
            if(pos + i*nCharSize < inputData.length)
                tmpData[i] = (byte) (inputData[pos + i*nCharSize] & 0xFF);
        }
        tmpData = removeUmlauteMFC(tmpData);
        String str = new String(tmpData);
        str = Defines.removeUmlaute(str);
        // if the string is really large, just cut it! Otherwise there is a Exception.
        if(str.length()>maxStringLength)
            str = str.substring(0,maxStringLength);
        // The cursor advances by the full encoded length, not the capped one, so the rest of an
        // over-long string is skipped.
        incPos(nCharSize*strLength);
		return str;
	}

    /**
     * Replaces the 8 bit codes of German umlauts and sharp s by their two-letter substitutions.
     * @param tmpData The 8 bit string data
     * @return The data with the umlauts substituted
     */
    private byte[] removeUmlauteMFC(byte[] tmpData){
        // Each input byte gives at most two output bytes, so twice the length is enough. The
        // result is then cut to the bytes actually written: 'M', 252, 'd' gives "Mued".
        byte[] data = new byte[tmpData.length*2];
        int pos=0;
        for (byte b:tmpData){
            switch(b & 0xFF){
                case 220:
                    data[pos++] = 'U';
                    data[pos++] = 'e';
                    break;
                case 196:
                    data[pos++] = 'A';
                    data[pos++] = 'e';
                    break;
                case 214:
                    data[pos++] = 'O';
                    data[pos++] = 'e';
                    break;
                case 252:
                    data[pos++] = 'u';
                    data[pos++] = 'e';
                    break;
                case 228:
                    data[pos++] = 'a';
                    data[pos++] = 'e';
                    break;
                case 246:
                    data[pos++] = 'o';
                    data[pos++] = 'e';
                    break;
                case 223:
                    data[pos++] = 's';
                    data[pos++] = 's';
                    break;
                default:
                    data[pos++] = b;
            }
        }
        byte[] dataReal = new byte[pos];
        for (int i=0;i<dataReal.length;i++){
            dataReal[i] = data[i];
        }
        return dataReal;
    }

	public int readByte(){
		int b = (inputData[pos] & 0xFF );
		incPos(1);
		return b;
	}
	public int readUByte(){
		int b = readByte();
		return (b & 0xFF);
	}
	public int readShort(){
		// The byte at pos becomes the low byte and the next one the high byte of the big-endian
		// bb, so 0x34 0x12 reads as 0x1234. clear rewinds bb so that getShort starts at index 0.
		bb.put(1,(byte) (inputData[pos] & 0xFF));
		bb.put(0, (byte) (inputData[pos+1] & 0xFF));	
		((Buffer) bb).clear();
		incPos(2);
		return bb.getShort();
	}
	public int readUShort(){
		int sh = readShort();
		return (0x0000FFFF & sh);
	}
	public int readInt(){
		bb.put(3,(byte) (inputData[pos] & 0xFF));
		bb.put(2, (byte) (inputData[pos+1] & 0xFF ));
		bb.put(1,(byte) (inputData[pos+2] & 0xFF ));
		bb.put(0, (byte) (inputData[pos+3] & 0xFF ));
		((Buffer) bb).clear();
		incPos(4);
		return bb.getInt();
	}
	public int readUInt(){
		int i = readInt();
		return (0x00000000 | i);
	}
	public double readDouble()	{
		((Buffer) bb).clear();
		bb.put(7,(byte) (inputData[pos] & 0xFF));
		bb.put(6, (byte) (inputData[pos+1] & 0xFF));
		bb.put(5, (byte) (inputData[pos+2] & 0xFF ));
		bb.put(4,(byte) (inputData[pos+3] & 0xFF ));
		bb.put(3,(byte) (inputData[pos+4] & 0xFF ));
		bb.put(2, (byte) (inputData[pos+5] & 0xFF ));
		bb.put(1,(byte) (inputData[pos+6] & 0xFF ));
		bb.put(0, (byte) (inputData[pos+7] & 0xFF ));
		((Buffer) bb).clear();
		incPos(8);
		return bb.getDouble();
	}
	
	public long readCOleDateTimeMS(int typ){			
		// The layout is a 4-byte status followed by a day-count double whose fraction is the time
		// of day. A nonzero status gives zero.
		int status = readInt();
		double d = readDouble();
		if ( status != 0 )  d=0;		
		long days = (long) d;
		d -= days;

        // typ 1 keeps only the time of day
		if( typ==1 )   days = 0; 
		d *= 24*60*60;

        long h = (long) (d /3600);
		d -= 3600*h;
		long m = (long) (d /60);
		d -= 60*m;
		long s = (long) d;
		d -= s;
		long ms = (long) (1000*d+0.5);

        // Example: d = 1.5 gives days 1 and 43200 seconds, so h = 12 and ms =
        // 1000*(60*(60*(24+12))) = 129600000 before the offset check.
        ms += 1000* (60* (60* (24* days + h) + m) + s);
		// Subtracts the same offset that writeCOleDateTimeMS adds for typ 0, but only when the
		// result is at least that large.
		if ( ms >= 2209161600000L )  ms -= 2209161600000L;	
		return ms;
	}
	
	public int getStringLength(){
		// A length below 255 fits in one byte. 255 escapes to a 16-bit length, and 0xFFFE there
		// marks two-byte characters and restarts with a one-byte length. 0xFFFF escapes to a
		// 32-bit length.
		int strLength = readUByte();
		if(strLength>=255){
			strLength = readUShort();
			if(strLength==65534){
				nCharSize=2;
				strLength = readUByte();
				if(strLength<255)
					return strLength;
				strLength = readUShort();
			}
			if(strLength>=65535)
				strLength=readUInt();
		}
		return strLength;
	}
	
	public void incPos(int diff){
		// pos moves only when the new position stays strictly inside inputData; a step that
		// reaches or passes the end leaves it unchanged.
		if(pos+diff< inputData.length)
            pos+=diff;
	}
	public void writeCOleDateTimeMS(long ms, int typ)
	{
		double d = ms;

        // typ 0 shifts the time to the OLE date epoch
		if( typ == 0 )   d += 2209161600000.0;

        // Splits the milliseconds into whole days and a day fraction, which gives the double that
        // readCOleDateTimeMS decodes. The status written first is always 0.
        long days = (long) (d / (1000*24*60*60));
		d -= 86400000L*days;
		d = days + d / (1000*24*60*60);
		writeInteger(0, 4);
		writeDouble(d);
	}
	
	
	public void writeDouble(double val){
		int k=0;
		((Buffer) bb).clear();
		bb.putDouble(val);
		// bb holds the double big-endian, so copying indexes 7 down to 0 writes it little-endian.
		for (int i=7;i>=0;i--){
            outputData[k++] = bb.get(i);
        }
		try {
			os.write(outputData,0,k);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	public void writeInteger(int val, int size){
		int k=0;
		// Writes the lowest size bytes of val, least significant first: 0x01020304 with size 4
		// gives 04 03 02 01.
		outputData[k++] = (byte) ((val & 0x000000ff)>>0);
		if(size>1)outputData[k++] = (byte) ((val & 0x0000ff00)>>8);
		if(size>2)outputData[k++] = (byte) ((val & 0x00ff0000)>>16);
		if(size>3)outputData[k++] = (byte) ((val & 0xff000000)>>24);
		try {
			os.write(outputData,0,k);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeString(String str){
		int k=0;
		if(str==null)
			str=new String("");
        str = Defines.removeUmlaute(str);
        if(str.length()>maxStringLength)
            str = str.substring(0,maxStringLength);
		// The header FF FE FF marks two-byte characters followed by a one-byte length, which is
		// the sequence getStringLength reads.
		outputData[k++]=(byte) 0xFF;
		outputData[k++]=(byte) 0xFE;
		outputData[k++]=(byte) 0xFF;
		if(str.length()>maxStringLength){
			outputData[k++]=0;
		}else{
			if(str.length()<255){
				outputData[k++]=(byte) str.length();
			}else{
				outputData[k++]=(byte) (0xFF);
				if(str.length()<65535){
					outputData[k++]=(byte) (str.length() & 0x000000FF);
					outputData[k++]=(byte) ((str.length() & 0x0000FF00)>>(8));					
				}else{
					outputData[k++]=(byte) 0xFF;
					outputData[k++]=(byte) 0xFF;
					outputData[k++]=(byte) (str.length() & 0x000000FF);
					outputData[k++]=(byte) ((str.length() & 0x0000FF00)>>(8));
					outputData[k++]=(byte) ((str.length() & 0x00FF0000)>>(16));
					outputData[k++]=(byte) ((str.length() & 0xFF000000)>>(24));
				}
			}
			// For each character index, writes byte i of the default-charset encoding followed by
			// a 0, so "ab" becomes 61 00 62 00.
			byte[] b = str.getBytes();
			for (int i=0;i<Math.min(maxStringLength, str.length());i++){
				outputData[k++]=b[i];
				outputData[k++]=0;
			}
		}
		try {
			os.write(outputData,0,k);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
