// Stand-in for zbar's Java API (ImageScanner) over its native library: the decoding is handed on to ZXing.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ImageScanner {
	private SymbolSet results = new SymbolSet();

	public void setConfig(int symbology, int config, int value) {
	}

	/** The number of codes found in the frame. */
	public int scanImage(Image image) {
		results = new SymbolSet();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		try {
			String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			results.add(new Symbol(text));
		} catch (NotFoundException e) {
			// no code in this frame
		} catch (ReaderException e) {
			// a code that could not be read
		}
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}

	public void destroy() {
	}
}
