package com.lowagie.text.pdf.codec;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Image;
import com.lowagie.text.ImgRaw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Creates an Image from raw data. The data is read as follows:
 * <code>
 * RawImage = Header Width Height Flag Chunk [Chunk]
 * Header = byte[3]                   // skipped
 * Width = Int
 * Height = Int
 * Flag = Int                         // 1: with mask image
 * Chunk = Size Type Components Bpc ChunkFlag Data Eoc
 * Size = Int
 * Type = byte                        // 1: Image
 * Components = byte                  // Color components number of the image
 * Bpc = byte                         // Bits per color component
 * ChunkFlag = byte                   // 1: data is deflated
 * Data = byte[size - 4]              // image data
 * Eoc = byte                         // 0xFF: end of Chunk
 * </code>
 */

public class RawImage {
	private static final int HEAD_FLAG_MASK	  = 0x01; 
	private static final byte IMAGE_CHUNK	  = 0x01;
	private static final byte ZIP_CHUNK	  = 0x01;
	
	private static final String DEFAULT_ERROR_MSG = "Fail to parse raw image data!";
	
	private static Image readImageChunk(
			DataInput di,
			int width,
			int height
			) throws IOException, BadElementException {
		final int size = di.readInt();
		final byte type = di.readByte();
		final int components = di.readByte();
		final int bpc = di.readByte();
		final byte chunkFlag = di.readByte();
		// Size counts the four header bytes (type, components, bpc, flag) plus the data, so size
		// 104 leaves 100 data bytes; sizes below 4 are rejected before any data is read.
		int dataLen = size - 4;
		if (size < 4)
			throw new IOException(DEFAULT_ERROR_MSG);
		byte[] data = readBytes(di, dataLen);
		
		final byte eoc = di.readByte();
		
		// The end marker 0xFF reads back as -1 because readByte returns a signed byte.
		if (type != IMAGE_CHUNK || eoc != -1)
			throw new IOException(DEFAULT_ERROR_MSG);
		Image img = new ImgRaw(width, height, components, bpc, data);
		img.setDeflated((chunkFlag & ZIP_CHUNK) != 0);
		return img;
	}
	
	private static byte[] readBytes(DataInput di, int len) throws IOException {
		// The buffer is capped at 8192 bytes so a large declared size costs memory only as bytes
		// actually arrive; a short stream fails in readFully, and zero length yields an empty
		// array.
		byte[] buf = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, buf.length);
			di.readFully(buf, 0, n);
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	public static Image getImage(byte[] data) throws IOException, BadElementException {
		InputStream is = new ByteArrayInputStream(data);
		return getImage(is);
	}
	
	public static Image getImage(URL url) throws IOException, BadElementException {
		InputStream is = url.openStream();
		return getImage(is);
	}

	private static Image getImage(InputStream is) throws IOException, BadElementException {
		try {
			DataInput di = new DataInputStream(is);
			di.skipBytes(3);
			
			int width = di.readInt();
			int height = di.readInt();
			int flag = di.readInt();
			
			boolean hasMask = (flag & HEAD_FLAG_MASK) != 0;
			
			Image img = readImageChunk(di, width, height);
			
			if (hasMask) {
				// The mask chunk must follow the image chunk and takes the same width and height.
				Image imgMask = readImageChunk(di, width, height);
				imgMask.makeMask();
				img.setImageMask(imgMask);
			}
			return img;
		} catch (DocumentException e) {
			throw new BadElementException(e);
		} finally {
			// Closes the stream on every path, including streams opened from a URL.
			if (is != null)
				is.close();
		}
	}

}
