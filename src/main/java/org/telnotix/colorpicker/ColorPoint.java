/*
 * Shows a color as a tinted copy of the color_point drawable, placed at the left of a TextView.
 * The color comes either from a "color" attribute read with a null namespace in the layout
 * constructor or from setColor. Both paths go through setDrawable, which stores the color for
 * getColor and rebuilds the image.
 */
package org.telnotix.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import org.telnotix.board.R;

/** 색상 선택 도형 뷰 */
public class ColorPoint extends TextView {
	private int color;
    private Bitmap bitmap;
	
    public ColorPoint(Context context) {
		super(context);
		
		// This constructor stores 0 but builds no drawable, so no image shows until setColor is
		// called.
		this.color = 0;
	}
	
	public ColorPoint(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = attrs.getAttributeIntValue(null, "color", 0);
        
        setDrawable(color);
    }
	
	/** 색상 설정 */
	public void setColor(int color) {
		setDrawable(color);
	}
	
	/** 설정된 색상 리턴 */
	public int getColor() {
		return color;
	}
	
	/**
	 * 색상이 적용된 drawable 생성
	 */
	private void setDrawable(int color) {
		this.color = color;
		
		bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.color_point);
		// A mutable copy is needed because setPixels writes into the bitmap.
		bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		
        // 색상 설정
        for (int y = 0; y < height; y++) {
        	for (int x = 0; x < width; x++) {
        		int index = y * width + x;
        		int alpha = Color.alpha(pixels[index]);
        		
        		// Each pixel keeps its alpha and takes the chosen color scaled by that alpha. For
        		// example, alpha 128 with color (200, 100, 0) gives about 0.502, so (100, 50, 0).
        		// The color's own alpha is ignored.
        		double intensity = (double)alpha / 255d;
        		int r = (int)(intensity * Color.red(color));
        		int g = (int)(intensity * Color.green(color));
        		int b = (int)(intensity * Color.blue(color));
        		
        		pixels[index] = Color.argb(alpha, r, g, b);
        	}
        }
        
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	    setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(this.getResources(), bitmap), null, null, null);
	}
}
