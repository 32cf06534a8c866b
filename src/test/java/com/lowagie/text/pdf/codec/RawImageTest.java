/*
 * Tests RawImage on raw files built in memory: header writes the signature, a 3 by 2 size and a
 * flag, and chunk appends framed pixel data. Each test calls header first, since it replaces the
 * shared buffer that the decode calls read.
 */
package com.lowagie.text.pdf.codec;

import static org.junit.Assert.*;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;
import com.lowagie.text.ImgRaw;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class RawImageTest {
	/**
	 * Holds the encoded file, replaced on each header call so every case starts empty.
	 */
	private ByteArrayOutputStream bytes;

	/**
	 * Flag 1 makes the reader expect a second, mask chunk; 0 means none.
	 */
	private DataOutputStream header(int flag) throws IOException {
		bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RAW");
		out.writeInt(3);
		out.writeInt(2);
		out.writeInt(flag);
		return out;
	}

	/**
	 * Size counts the four descriptor bytes plus data, e.g. 4 + 18 = 22; bits per component are
	 * fixed at 8, and 0xFF is the valid end marker.
	 */
	private static void chunk(DataOutputStream out, int size, int type, int components, int zip, byte[] data, int eoc) throws IOException {
		out.writeInt(size);
		out.write(new byte[] {(byte) type, (byte) components, 8, (byte) zip});
		out.write(data);
		out.writeByte(eoc);
	}

	@Test
	public void readsImageFromBytes() throws Exception {
		// 18 bytes = 3 wide * 2 high * 3 components.
		byte[] data = new byte[18];
		data[5] = 7;
		chunk(header(0), 22, 1, 3, 0, data, 0xFF);
		Image img = RawImage.getImage(bytes.toByteArray());
		assertTrue(img instanceof ImgRaw);
		assertEquals(3, img.getWidth(), 0);
		assertEquals(2, img.getHeight(), 0);
		assertEquals(3, img.getColorspace());
		assertEquals(8, img.getBpc());
		assertArrayEquals(data, img.getRawData());
		assertFalse(img.isDeflated());
		assertNull(img.getImageMask());
	}

	@Test
	public void readsDeflatedImageWithMaskFromUrl() throws Exception {
		Deflater deflater = new Deflater();
		deflater.setInput(new byte[18]);
		deflater.finish();
		byte[] buf = new byte[64];
		// Keeps only the bytes deflate produced, so the chunk size is exact.
		byte[] zipped = Arrays.copyOf(buf, deflater.deflate(buf));
		DataOutputStream out = header(1);
		chunk(out, zipped.length + 4, 1, 3, 1, zipped, 0xFF);
		// One component over 3*2 pixels gives 6 mask bytes, size 10.
		chunk(out, 10, 1, 1, 0, new byte[6], 0xFF);
		File file = File.createTempFile("raw", ".raw");
		file.deleteOnExit();
		Files.write(file.toPath(), bytes.toByteArray());
		Image img = RawImage.getImage(file.toURI().toURL());
		assertTrue(img.isDeflated());
		assertTrue(img.getImageMask().isMask());
	}

	@Test
	public void rejectsMalformedChunks() throws Exception {
		// Each case breaks one rule: wrong end marker, unknown type, size below the descriptor
		// length, size past the data.
		int[][] cases = {{22, 1, 0x00}, {22, 2, 0xFF}, {3, 1, 0xFF}, {100, 1, 0xFF}}; // size, type, end
		for (int[] c : cases) {
			chunk(header(0), c[0], c[1], 3, 0, new byte[18], c[2]);
			assertThrows(IOException.class, () -> RawImage.getImage(bytes.toByteArray()));
		}
		// A three-component second chunk is rejected as a mask with BadElementException.
		DataOutputStream out = header(1);
		chunk(out, 22, 1, 3, 0, new byte[18], 0xFF);
		chunk(out, 22, 1, 3, 0, new byte[18], 0xFF);
		assertThrows(BadElementException.class, () -> RawImage.getImage(bytes.toByteArray()));
	}

	@Test
	public void closesUrlStreamOnError() throws Exception {
		chunk(header(0), 3, 1, 3, 0, new byte[0], 0xFF);
		boolean[] closed = {false};
		// The handler's stream records close, showing the URL path closes it when decoding fails.
		URL url = new URL(null, "raw:", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					public void connect() {}

					public InputStream getInputStream() {
						return new ByteArrayInputStream(bytes.toByteArray()) {
							public void close() {
								closed[0] = true;
							}
						};
					}
				};
			}
		});
		assertThrows(IOException.class, () -> RawImage.getImage(url));
		assertTrue(closed[0]);
	}
}
