/*
 * Holds a signature as a list of strokes, each a list of points, together with a canvas width and
 * height, and turns it into Base64-encoded bytes. getBytes writes, in order, a length-prefixed id
 * string, the width, the height and the stroke count. Then, for each stroke, it writes the point
 * count followed by rounded x and y pairs. Every integer is written as four little-endian bytes by
 * intToBytes.
 */
package com.jaldedor.ccmobile;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SignatureData {
	public String SignatureId="signature";
	private ArrayList<ArrayList<Points>> _lines;
    private int _width;
    private int _height;
    
    private static final String LogTAG = "ccMobile";

    public ArrayList<ArrayList<Points>> getLines() {
	    return _lines;
	}

	public void setLines(ArrayList<ArrayList<Points>> pLines) {
	    _lines = pLines;
	}
	
	public int getWidth() {
	    return _width;
	}

	public void setWidth(int pWidth) {
	    _width = pWidth;
	}
	
	public int getHeight() {
	    return _height;
	}

	public void setHeight(int pHeight) {
	    _height = pHeight;
	}
	
	/**
	 * Example: the id signature (9 characters) gives 09 00 00 00 followed by its nine bytes. A
	 * stroke of two points adds a 4-byte count plus two 8-byte x/y pairs, 20 bytes in all, before
	 * Base64 encoding.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		
		byte[] bytesId = intToBytes(SignatureId.length());
		try {
			ms.write(bytesId);
			ms.write(SignatureId.getBytes());
	
			byte[] bytesWidth = intToBytes(_width);
			ms.write(bytesWidth);
			
			byte[] bytesHeight = intToBytes(_height);
			ms.write(bytesHeight);
			
			// _lines must be set before this call. A null list throws here, and that exception is
			// not caught by the IOException handler.
			byte[] bytesLines = intToBytes(_lines.size());
			ms.write(bytesLines);
			
			for (ArrayList<Points> line: _lines) {
				byte[] bytesPoints = intToBytes(line.size());
				ms.write(bytesPoints);
				
				for(Points point:line) {
					//Throwing away floating values and approximating according to rounding approximation
			        byte[] bytesX = intToBytes(Math.round(point.getX()));
					ms.write(bytesX);
					
			        byte[] bytesY = intToBytes(Math.round(point.getY()));
					ms.write(bytesY); 
				}
			}
		} catch (IOException e) {
			Log.e(LogTAG, String.valueOf(e.getMessage()));
		}
		
		byte[] result = ms.toByteArray();
		// Flag 0 is Base64.DEFAULT, which adds line breaks to long output and pads with equals
		// signs.
		result = Base64.encode(result, 0);
		return result;
	}
	
	public byte[] intToBytes(int param)
    {
        // putInt fills all four bytes, so array() returns exactly the encoded value. For example,
        // 1 becomes 01 00 00 00 and 256 becomes 00 01 00 00.
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.LITTLE_ENDIAN); // the initial order of a byte buffer is always BIG_ENDIAN.
        b.putInt(param);
        byte[] array = b.array();
        return array;
    }

	public byte[] floatToBytes(float param)
    {
        // putFloat writes four bytes, so the returned eight-byte array has its last four bytes
        // left at zero.
        ByteBuffer b = ByteBuffer.allocate(8);
        b.order(ByteOrder.LITTLE_ENDIAN); // the initial order of a byte buffer is always BIG_ENDIAN.
        b.putFloat(param);
        byte[] array = b.array();
        return array;
    }	
}
