/*
 * A lazily created singleton that decodes drawable resources into bitmaps and produces tinted
 * copies of them. Tinting keeps each pixel's alpha and brightness but takes hue and saturation
 * from the tint colour, and it also scales brightness by the tint's brightness. getMarkImage tints
 * the shadow drawable and caches one result per tint colour, so repeated calls return the same
 * Bitmap object. getColorImage applies the same tint to any resource and caches nothing.
 */
package org.telnotix.board;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImageManager {

	/**
	 * Set on the first getInstance call; every later call returns this same object.
	 */
	private static ImageManager instance;

	/**
	 * Tinted shadow bitmaps keyed by tint colour. The map is created on the first getMarkImage
	 * call, and nothing here removes entries, so each distinct colour keeps its bitmap in memory.
	 */
	private Map<ImageKey, Bitmap> markCache;

	private ImageManager() {
	}

	public static ImageManager getInstance() {
		if (instance == null) {
			instance = new ImageManager();
		}
		return instance;
	}

	/**
	 * Decodes a new Bitmap on every call; nothing is cached.
	 */
	public Bitmap getImage(Context context, int resourceId) {
		return BitmapFactory.decodeResource(context.getResources(), resourceId);
	}

	public Bitmap getMarkImage(Context context, int tintColor) {
		// The key compares the full ARGB int. Two tints that differ only in alpha give identical
		// pixels, because only hue, saturation and value are used, yet they get separate cache
		// entries.
		ImageKey key = new ImageKey(tintColor);
		if (markCache == null) {
			markCache = new LinkedHashMap<ImageKey, Bitmap>();
		}
		Bitmap image = markCache.get(key);
		if (image != null) {
			return image;
		}
		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, R.drawable.shadow);
		// Copying into a mutable ARGB_8888 bitmap allows setPixels to write back, and it gives a
		// fixed 32-bit pixel format to work on.
		image = bmp.copy(Bitmap.Config.ARGB_8888, true);
		int width = image.getWidth();
		int height = image.getHeight();
		// All pixels are read into one row-major array with stride width, so pixel (x, y) sits at
		// y * width + x.
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				int pixel = pixels[index];
				// 赤、緑、青の色成分を取り出す
				int r = Color.red(pixel);
				int g = Color.green(pixel);
				int b = Color.blue(pixel);

				// RGB から HSV に変換
				float[] hsv = new float[3];
				Color.RGBToHSV(r, g, b, hsv);

				// 色相と彩度は指定色のものにし、明度は指定色の明度を掛け合わせる
				// V は 0..1 で表される
				int cr = Color.red(tintColor);
				int cg = Color.green(tintColor);
				int cb = Color.blue(tintColor);
				float[] chsv = new float[3];
				Color.RGBToHSV(cr, cg, cb, chsv);

				hsv[0] = chsv[0];
				hsv[1] = chsv[1];
				// Brightness is multiplied, not replaced. For example, a pixel with V 0.8 under a
				// tint with V 0.5 ends with V 0.4. A white tint (V 1) keeps the shading, and a
				// black tint (V 0) turns every pixel black.
				hsv[2] = hsv[2] * chsv[2];

				// HSV から RGB に戻す
				int color = Color.HSVToColor(Color.alpha(pixel), hsv);
				pixels[index] = color;
			}
		}
		image.setPixels(pixels, 0, width, 0, 0, width, height);
		// The cached bitmap is the same mutable object returned to every caller, so drawing onto
		// it would change later results for that colour.
		markCache.put(key, image);
		return image;
	}

	/**
	 * Same per-pixel tint as getMarkImage, but it works on any resource, and each call decodes and
	 * allocates a fresh bitmap.
	 */
	public Bitmap getColorImage(Context context, int resourceId, int tintColor) {
		Resources res = context.getResources();
		Bitmap bmp = BitmapFactory.decodeResource(res, resourceId);
		Bitmap image = bmp.copy(Bitmap.Config.ARGB_8888, true);
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];
		image.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				int pixel = pixels[index];
				// 赤、緑、青の色成分を取り出す
				int r = Color.red(pixel);
				int g = Color.green(pixel);
				int b = Color.blue(pixel);

				// RGB から HSV に変換
				float[] hsv = new float[3];
				Color.RGBToHSV(r, g, b, hsv);

				// 色相と彩度は指定色のものにし、明度は指定色の明度を掛け合わせる
				// V は 0..1 で表される
				int cr = Color.red(tintColor);
				int cg = Color.green(tintColor);
				int cb = Color.blue(tintColor);
				float[] chsv = new float[3];
				Color.RGBToHSV(cr, cg, cb, chsv);

				hsv[0] = chsv[0];
				hsv[1] = chsv[1];
				hsv[2] = hsv[2] * chsv[2];

				// HSV から RGB に戻す
				int color = Color.HSVToColor(Color.alpha(pixel), hsv);
				pixels[index] = color;
			}
		}
		image.setPixels(pixels, 0, width, 0, 0, width, height);
		return image;
	}

	/**
	 * Equality and hash depend only on the colour int, so keys made separately for the same colour
	 * find the same cache entry.
	 */
	private class ImageKey {
		
		private int color = 0;
		
		public ImageKey(int color) {
			this.color = color;
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof ImageKey) {
				ImageKey key = (ImageKey)obj;
				return this.color == key.getColor();
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			return this.color;
		}

		public int getColor() {
			return color;
		}
		
	}
}
