// Stand-in for zbar's Java API (Image): a grey (Y800) frame, as the camera preview gives it.
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
