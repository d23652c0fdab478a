/*
 * Decodes a whole GIF stream into a list of full-screen ARGB frames. read wraps the stream, runs
 * readContents and closes it; readContents walks the blocks in order, and a graphic control
 * extension sets dispose, delay and transparency for the next image only. Each image is
 * LZW-decoded into palette indices, drawn onto the shared canvas after the previous frame's
 * disposal is applied, and copied into a Bitmap. The object can be reused, because read clears
 * earlier frames and releases the canvas and stream when done.
 */
package com.solletia.kuaiwan.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * @Description: GIF(87a/89a)解码工具类, 把每一帧合成到逻辑屏幕上, 输出完整的 ARGB_8888 位图
 */
public class GifHelper {
	/** read 的返回值: 成功 / 数据格式错误 / 流为空 */
	private static final int STATUS_OK = 0, STATUS_FORMAT_ERROR = 1, STATUS_OPEN_ERROR = 2;

	/** 没有延时(或延时为 0)的帧按 100 毫秒播放, 避免播放线程空转 */
	private static final int DEFAULT_DELAY = 100;
	/** LZW 码表最大容量(12 位) */
	private static final int MAX_CODES = 4096;

	/** 一帧: 合成后的整幅画面及其显示时长 */
	public static class GifFrame {
		/** 整个逻辑屏幕大小的位图, 释放时由调用者置为 null */
		public Bitmap image;
		/** 显示时长, 单位毫秒 */
		public int delay;
	}

	private InputStream in;
	private final List<GifFrame> frames = new ArrayList<GifFrame>();
	/**
	 * Holds one data sub-block; a sub-block's length byte is at most 255, so 256 bytes always fit.
	 */
	private final byte[] block = new byte[256];

	private int width, height;
	private int[] globalTable;
	/**
	 * Composited pixels of the logical screen in row order at index y * width + x; kept only
	 * during one read.
	 */
	private int[] canvas;

	// 图形控制扩展, 只对紧随其后的一幅图像有效
	private int dispose, delay, transIndex;
	private boolean transparent;

	/**
	 * @param is GIF 数据流, 读完后会被关闭
	 * @return 0 表示解析成功, 其他值表示格式错误或流无法读取
	 */
	public int read(InputStream is) {
		frames.clear();
		if (is == null) {
			return STATUS_OPEN_ERROR;
		}
		in = (is instanceof BufferedInputStream) ? is : new BufferedInputStream(is);
		int status = STATUS_OK;
		try {
			readContents();
		} catch (EOFException e) {
			// 文件被截断: 已完整解出的帧仍然可用
			if (frames.isEmpty()) {
				status = STATUS_FORMAT_ERROR;
			}
		} catch (IOException e) {
			status = STATUS_FORMAT_ERROR;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			in = null;
			canvas = null;
		}
		// A well-formed file with no image blocks still counts as a format error.
		if (status == STATUS_OK && frames.isEmpty()) {
			status = STATUS_FORMAT_ERROR;
		}
		return status;
	}

	/** @return 解出的所有帧, 按播放顺序排列 */
	public GifFrame[] getFrames() {
		return frames.toArray(new GifFrame[frames.size()]);
	}

	/**
	 * @Description: 检查是否以 "GIF" 签名开头. 流不会被关闭; 支持 mark 的流会被重置到原位置,
	 *               否则签名的 3 个字节已被读走
	 */
	public boolean isGif(InputStream is) {
		if (is == null) {
			return false;
		}
		try {
			boolean mark = is.markSupported();
			if (mark) {
				is.mark(3);
			}
			boolean gif = is.read() == 'G' && is.read() == 'I' && is.read() == 'F';
			if (mark) {
				is.reset();
			}
			return gif;
		} catch (IOException e) {
			return false;
		}
	}

	private void readContents() throws IOException {
		// 文件头: "GIF87a" 或 "GIF89a"
		byte[] header = new byte[6];
		readFully(header, 6);
		String sig = new String(header, "US-ASCII");
		if (!sig.equals("GIF87a") && !sig.equals("GIF89a")) {
			throw new IOException("not a gif");
		}
		// 逻辑屏幕描述符
		width = readShort();
		height = readShort();
		int packed = readByte();
		readByte(); // 背景色索引: 与浏览器一致, "恢复背景"时恢复为透明, 不用背景色
		readByte(); // 像素宽高比, 忽略
		// The long product rejects screens whose pixel count would overflow the int-sized canvas.
		if (width <= 0 || height <= 0 || (long) width * height > Integer.MAX_VALUE) {
			throw new IOException("bad screen size");
		}
		// The low three bits give the table size: 2 << 0 is 2 entries, 2 << 7 is 256.
		globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
		canvas = new int[width * height];
		resetControl();

		// The previous image's disposal method and rectangle, applied just before the next image
		// is drawn.
		int lastDispose = 0, lx = 0, ly = 0, lw = 0, lh = 0;
		int[] previous = null;
		while (true) {
			int code = readByte();
			if (code == 0x3B) { // 结束符
				return;
			} else if (code == 0x21) { // 扩展块
				if (readByte() == 0xF9) {
					readGraphicControl();
				} else {
					skipBlocks();
				}
			} else if (code == 0x2C) { // 图像描述符
				int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
				packed = readByte();
				int[] table = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : globalTable;
				if (table == null) {
					throw new IOException("no color table");
				}
				if ((long) iw * ih > Integer.MAX_VALUE) {
					throw new IOException("bad image size");
				}
				byte[] pixels = new byte[iw * ih];
				int count = decodeLzw(pixels);

				// 按上一帧的处置方式处理画布
				if (lastDispose == 2) {
					// Disposal 2 clears the previous image's rectangle to transparent (0).
					fillRect(lx, ly, lw, lh, 0);
				} else if (lastDispose == 3 && previous != null) {
					System.arraycopy(previous, 0, canvas, 0, canvas.length);
				}
				// Snapshot taken before drawing, so disposal 3 on this frame later restores the
				// canvas as it was before this image.
				previous = dispose == 3 ? canvas.clone() : null;
				drawImage(pixels, count, table, ix, iy, iw, ih, (packed & 0x40) != 0);

				GifFrame frame = new GifFrame();
				// Each frame gets its own copy of the canvas, so later drawing does not change
				// earlier frames.
				frame.image = Bitmap.createBitmap(canvas, width, height, Config.ARGB_8888);
				// Example: a delay field of 5 hundredths becomes 50 ms; a field of 0 plays for 100
				// ms.
				frame.delay = delay > 0 ? delay : DEFAULT_DELAY;
				frames.add(frame);
				lastDispose = dispose;
				lx = ix;
				ly = iy;
				lw = iw;
				lh = ih;
				resetControl();
			} else {
				throw new IOException("unknown block 0x" + Integer.toHexString(code));
			}
		}
	}

	private void resetControl() {
		dispose = 0;
		delay = 0;
		transIndex = 0;
		transparent = false;
	}

	private void readGraphicControl() throws IOException {
		int size = readByte();
		int packed = readByte();
		dispose = (packed >> 2) & 7;
		transparent = (packed & 1) != 0;
		delay = readShort() * 10; // 1/100 秒 -> 毫秒
		transIndex = readByte();
		// The block size is normally 4; any extra bytes are read and discarded before the
		// terminator.
		for (int i = 4; i < size; i++) {
			readByte();
		}
		skipBlocks();
	}

	/** @Description: 把解出的色彩索引画到画布上(裁剪到逻辑屏幕范围, 跳过透明色) */
	private void drawImage(byte[] pixels, int count, int[] table, int ix, int iy, int iw, int ih,
			boolean interlaced) {
		int pass = 0, inc = interlaced ? 8 : 1, line = 0;
		for (int row = 0; row < ih; row++) {
			int y = row;
			if (interlaced) {
				// 隔行扫描的 4 遍: 0,8,16.. / 4,12.. / 2,6.. / 1,3..
				while (line >= ih && pass < 3) {
					pass++;
					line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
					inc = pass == 1 ? 8 : pass == 2 ? 4 : 2;
				}
				y = line;
				line += inc;
			}
			y += iy;
			if (y >= height) {
				continue;
			}
			int src = row * iw;
			// src + x < count stops at pixels the LZW data never produced, leaving the canvas
			// unchanged there.
			for (int x = 0; x < iw && src + x < count && ix + x < width; x++) {
				int index = pixels[src + x] & 0xFF;
				if (!transparent || index != transIndex) {
					canvas[y * width + ix + x] = table[index];
				}
			}
		}
	}

	private void fillRect(int x, int y, int w, int h, int color) {
		for (int j = y; j < y + h && j < height; j++) {
			for (int i = x; i < x + w && i < width; i++) {
				canvas[j * width + i] = color;
			}
		}
	}

	/**
	 * @Description: LZW 解压图像数据到 pixels
	 * @return 实际解出的像素个数(数据不足时小于 pixels.length)
	 */
	private int decodeLzw(byte[] pixels) throws IOException {
		int minSize = readByte();
		if (minSize < 1 || minSize > 11) {
			throw new IOException("bad lzw code size");
		}
		// Example: minSize 8 gives clear 256, end 257, first free code 258 and 9-bit codes.
		int clear = 1 << minSize, eoi = clear + 1;
		int codeSize = minSize + 1, codeMask = (1 << codeSize) - 1, avail = clear + 2;
		short[] prefix = new short[MAX_CODES];
		byte[] suffix = new byte[MAX_CODES];
		byte[] stack = new byte[MAX_CODES + 1];
		for (int c = 0; c < clear; c++) {
			suffix[c] = (byte) c;
		}
		// datum and bits hold unread bits least significant first; stack holds one code's pixels
		// in reverse and is emptied one pixel per loop pass.
		int old = -1, first = 0, top = 0, datum = 0, bits = 0, len = 0, pos = 0, n = 0;
		boolean ended = false; // 是否已读到数据子块的结束符
		outer:
		while (n < pixels.length) {
			if (top == 0) {
				while (bits < codeSize) {
					if (pos == len) {
						len = readBlock();
						pos = 0;
						if (len == 0) {
							ended = true;
							break outer;
						}
					}
					datum |= (block[pos++] & 0xFF) << bits;
					bits += 8;
				}
				int code = datum & codeMask;
				datum >>>= codeSize;
				bits -= codeSize;
				if (code == clear) {
					codeSize = minSize + 1;
					codeMask = (1 << codeSize) - 1;
					avail = clear + 2;
					old = -1;
					continue;
				}
				// A code can be at most avail, the next free slot, and right after a clear the
				// first code must be a literal index.
				if (code == eoi || code > avail || (old == -1 && code >= clear)) {
					break; // 结束码或非法码
				}
				if (old == -1) {
					stack[top++] = suffix[code];
					old = first = code;
					continue;
				}
				int inCode = code;
				// A code equal to avail stands for the previous string plus its own first pixel,
				// which is pushed here before the previous string is expanded.
				if (code == avail) { // KwKwK 情况: 码尚未进表
					stack[top++] = (byte) first;
					code = old;
				}
				while (code >= clear) {
					stack[top++] = suffix[code];
					code = prefix[code];
				}
				first = suffix[code] & 0xFF;
				stack[top++] = (byte) first;
				if (avail < MAX_CODES) {
					prefix[avail] = (short) old;
					suffix[avail] = (byte) first;
					avail++;
					// Example: when avail reaches 512 with the 9-bit mask 511, codes grow to 10
					// bits and the mask becomes 1023; at 4096 the width stays 12 bits.
					if ((avail & codeMask) == 0 && avail < MAX_CODES) {
						codeSize++;
						codeMask += avail;
					}
				}
				old = inCode;
			}
			pixels[n++] = stack[--top];
		}
		// Stopping early leaves the rest of the image's sub-blocks unread, so they are skipped to
		// start the next block at a boundary.
		if (!ended) {
			skipBlocks();
		}
		return n;
	}

	private int[] readColorTable(int size) throws IOException {
		byte[] rgb = new byte[size * 3];
		readFully(rgb, rgb.length);
		// Always 256 entries so any byte index is in range; entries past the declared size stay
		// opaque black.
		int[] table = new int[256];
		Arrays.fill(table, 0xFF000000);
		for (int i = 0; i < size; i++) {
			table[i] = 0xFF000000 | (rgb[i * 3] & 0xFF) << 16 | (rgb[i * 3 + 1] & 0xFF) << 8
					| (rgb[i * 3 + 2] & 0xFF);
		}
		return table;
	}

	/** 读一个数据子块到 block, 返回其长度(0 表示结束符) */
	private int readBlock() throws IOException {
		int len = readByte();
		readFully(block, len);
		return len;
	}

	private void skipBlocks() throws IOException {
		while (readBlock() > 0) {
		}
	}

	private void readFully(byte[] buf, int len) throws IOException {
		int off = 0;
		while (off < len) {
			int r = in.read(buf, off, len - off);
			if (r < 0) {
				throw new EOFException();
			}
			off += r;
		}
	}

	private int readByte() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	private int readShort() throws IOException {
		return readByte() | (readByte() << 8);
	}
}
