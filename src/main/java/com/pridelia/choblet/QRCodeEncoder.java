package com.pridelia.choblet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Encodes text as a barcode bitmap, black on white, through ZXing. The type names the kind of
 * contents; text is encoded as it is.
 */
public class QRCodeEncoder {

	private final String m_contents;
	private final BarcodeFormat m_format;
	private final int m_dimension;

	public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
		m_contents = data;
		m_format = BarcodeFormat.valueOf(format);
		m_dimension = dimension;
	}

	public Bitmap encodeAsBitmap() throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(m_contents, m_format, m_dimension, m_dimension);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
