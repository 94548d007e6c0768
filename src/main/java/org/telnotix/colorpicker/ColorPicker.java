/*
 * Lets the user pick a color and hands it back to the calling activity as an int extra. The
 * incoming color is shown on the selected swatch and loaded into RGB and HSV pairs of text fields
 * and bars. Tapping a palette swatch, dragging a bar or leaving a field each writes a new color
 * into that swatch, which is the one piece of shared state. A ViewFlipper switches between the
 * palette, RGB and HSV pages, and entering the RGB or HSV page reloads its controls from the
 * swatch. OK returns the swatch color with RESULT_OK, and cancel finishes without setting a
 * result.
 */
package org.telnotix.colorpicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.telnotix.board.R;

public class ColorPicker extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnFocusChangeListener {
	/**
	 * Extra key used both for the color passed in and for the color returned by OK.
	 */
	public static final String SELECTED_COLOR = "SELECTED_COLOR";
	/**
	 * Swatch holding the working color; every control writes here and OK reads from here.
	 */
	ColorPoint selected = null;
 	/**
 	 * Id of the mode button whose page is showing; modeChange compares against it to skip a switch
 	 * to the page already shown.
 	 */
 	private int mode = 0;
 	
	private EditText redText = null;
	private EditText greenText = null;
	private EditText blueText = null;
	private SeekBar redBar = null;
	private SeekBar greenBar = null;
	private SeekBar blueBar = null;
	
	private EditText hText = null;
	private EditText sText = null;
	private EditText vText = null;
	private SeekBar hBar = null;
	private SeekBar sBar = null;
	private SeekBar vBar = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.color_picker);
        
        selected = (ColorPoint)findViewById(R.id.selected);
        // A missing extra yields 0, which the swatch tints as black because it uses only the red,
        // green and blue parts.
        int color = getIntent().getIntExtra(SELECTED_COLOR, 0);
        selected.setColor(color);
        
        findViewById(R.id.mode_select).setOnClickListener(this);
        findViewById(R.id.mode_rgb).setOnClickListener(this);
        findViewById(R.id.mode_hsv).setOnClickListener(this);
        // Starting mode is the palette, so the first tap on the palette button does nothing.
        mode = R.id.mode_select;
        
        // 색상 선택 관련
        ColorPoint color1 = (ColorPoint)findViewById(R.id.color1);
        ColorPoint color2 = (ColorPoint)findViewById(R.id.color2);
        ColorPoint color3 = (ColorPoint)findViewById(R.id.color3);
        ColorPoint color4 = (ColorPoint)findViewById(R.id.color4);
        ColorPoint color5 = (ColorPoint)findViewById(R.id.color5);
        ColorPoint color6 = (ColorPoint)findViewById(R.id.color6);
        ColorPoint color7 = (ColorPoint)findViewById(R.id.color7);
        ColorPoint color8 = (ColorPoint)findViewById(R.id.color8);
        ColorPoint color9 = (ColorPoint)findViewById(R.id.color9);
        ColorPoint color10 = (ColorPoint)findViewById(R.id.color10);
        ColorPoint color11 = (ColorPoint)findViewById(R.id.color11);
        ColorPoint color12 = (ColorPoint)findViewById(R.id.color12);
        ColorPoint color13 = (ColorPoint)findViewById(R.id.color13);
        ColorPoint color14 = (ColorPoint)findViewById(R.id.color14);
        ColorPoint color15 = (ColorPoint)findViewById(R.id.color15);
        ColorPoint color16 = (ColorPoint)findViewById(R.id.color16);
        
        // Every palette swatch routes to onClick, which copies its color into the selected swatch.
        color1.setOnClickListener(this);
        color2.setOnClickListener(this);
        color3.setOnClickListener(this);
        color4.setOnClickListener(this);
        color5.setOnClickListener(this);
        color6.setOnClickListener(this);
        color7.setOnClickListener(this);
        color8.setOnClickListener(this);
        color9.setOnClickListener(this);
        color10.setOnClickListener(this);
        color11.setOnClickListener(this);
        color12.setOnClickListener(this);
        color13.setOnClickListener(this);
        color14.setOnClickListener(this);
        color15.setOnClickListener(this);
        color16.setOnClickListener(this);
        
        
        // RGB
        redText = (EditText)findViewById(R.id.r_text);
        greenText = (EditText)findViewById(R.id.g_text);
        blueText = (EditText)findViewById(R.id.b_text);
        
        // Typed values are applied only when a field loses focus, through onFocusChange.
        redText.setOnFocusChangeListener(this);
        greenText.setOnFocusChangeListener(this);
        blueText.setOnFocusChangeListener(this);
        
        redBar = (SeekBar)findViewById(R.id.r_value);
        greenBar = (SeekBar)findViewById(R.id.g_value);
        blueBar = (SeekBar)findViewById(R.id.b_value);
        // The bars are filled before their change listener is attached, so this first load does
        // not call onProgressChanged and rewrite the swatch; the HSV bars below follow the same
        // order.
        initColorRgb(color);
        
        redBar.setOnSeekBarChangeListener(this);
        greenBar.setOnSeekBarChangeListener(this);
        blueBar.setOnSeekBarChangeListener(this);
        
        // HSV
        hText = (EditText)findViewById(R.id.h_text);
        sText = (EditText)findViewById(R.id.s_text);
        vText = (EditText)findViewById(R.id.v_text);
        
        hText.setOnFocusChangeListener(this);
        sText.setOnFocusChangeListener(this);
        vText.setOnFocusChangeListener(this);
        
        hBar = (SeekBar)findViewById(R.id.h_value);
        sBar = (SeekBar)findViewById(R.id.s_value);
        vBar = (SeekBar)findViewById(R.id.v_value);
        
        initColorHsv(color);
        
        hBar.setOnSeekBarChangeListener(this);
        sBar.setOnSeekBarChangeListener(this);
        vBar.setOnSeekBarChangeListener(this);
        
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }
	
	/**
	 * Writes the color's 0–255 channels into both the fields and the bars. Once bar listeners are
	 * attached, each setProgress can fire onProgressChanged, which rebuilds the color from all
	 * three bars, so the swatch passes through mixed colors until the last bar is set.
	 */
	public void initColorRgb(int color) {
		redText.setText(String.valueOf(Color.red(color)));
		greenText.setText(String.valueOf(Color.green(color)));
		blueText.setText(String.valueOf(Color.blue(color)));
		
		redBar.setProgress(Color.red(color));
		greenBar.setProgress(Color.green(color));
		blueBar.setProgress(Color.blue(color));
	}
	
	public void initColorHsv(int color) {
		float[] hsvFloat = new float[3];
		
		Color.colorToHSV(color, hsvFloat);
		// Hue is cut to whole degrees, and saturation and value to whole percents; for example
		// Color.rgb(128, 64, 0) gives H 30, S 1.0 and V about 0.502, which load as 30, 100 and 50.
		int hsv[] = { (int)hsvFloat[0], (int)(hsvFloat[1] * 100), (int)(hsvFloat[2] * 100) };
		
		hText.setText(String.valueOf(hsv[0]));
		sText.setText(String.valueOf(hsv[1]));
		vText.setText(String.valueOf(hsv[2]));
		
		hBar.setProgress(hsv[0]);
		sBar.setProgress(hsv[1]);
		vBar.setProgress(hsv[2]);
	}
	
	/**
	 * Palette swatches are matched by type rather than by id; any other view is matched by id
	 * against the OK, cancel and mode buttons, and other ids are ignored.
	 */
	public void onClick(View v) {
		if (v instanceof ColorPoint) {
			int color = ((ColorPoint)v).getColor();
			selected.setColor(color);
		} else {
			if (v.getId() == R.id.ok) {
				// A field still being typed in applies its value first, as losing focus would.
				View focus = getWindow().getDecorView().findFocus();
				if (focus instanceof EditText) onFocusChange(focus, false);
				Intent intent = new Intent();
				intent.putExtra(SELECTED_COLOR, selected.getColor());
				setResult(RESULT_OK, intent);
				finish();
			} else if (v.getId() == R.id.cancel) {
				// No result is set, so the caller gets the activity default of RESULT_CANCELED.
				finish();
			} else if (v.getId() == R.id.mode_select || v.getId() == R.id.mode_rgb || v.getId() == R.id.mode_hsv) {
				modeChange(v.getId());
			}
		}
	}
	
	/**
	 * Shows the page for the given mode button and highlights its label. For RGB or HSV it also
	 * reloads that page's controls from the selected swatch, so they match a color chosen
	 * elsewhere.
	 */
	public void modeChange(int id) {
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.mode_flipper);
 		if (mode == id)
 			return;
 		
 		int findId = 0;
 		if (id == R.id.mode_select) {
 			findId = R.id.select_view;
 		} else if (id == R.id.mode_rgb) {
 			findId = R.id.rgb_view;
 		} else if (id == R.id.mode_hsv) {
 			findId = R.id.hsv_view;
 		}
 		
 		// Steps forward through the flipper's children until the wanted page is current; the cap
 		// of three steps bounds the loop when no child has the wanted id.
 		for (int i = 0; i < 3; i++) {
 			vf.showNext();
 			if (findId == vf.getCurrentView().getId()) {
 				break;
 			}
 		}
 		
 		TextView modeSelect = (TextView)findViewById(R.id.mode_select_value);
 		TextView modeRgb = (TextView)findViewById(R.id.mode_rgb_value);
 		TextView modeHsv = (TextView)findViewById(R.id.mode_hsv_value);
 		int transparent = getResources().getColor(R.color.transparent);
 		int blueLine = getResources().getColor(R.color.blue_line);
 		
 		// All three labels are cleared first so only the new mode's label keeps the highlight.
 		modeSelect.setBackgroundColor(transparent);
 		modeRgb.setBackgroundColor(transparent);
 		modeHsv.setBackgroundColor(transparent);
 		
 		if (id == R.id.mode_select) {
 			modeSelect.setBackgroundColor(blueLine);
 		} else if (id == R.id.mode_rgb) {
 			modeRgb.setBackgroundColor(blueLine);
 			// The reload fires onProgressChanged for each bar, so the swatch is rebuilt from the
 			// RGB bars with Color.rgb, which sets alpha to 255.
 			initColorRgb(selected.getColor());
 		} else if (id == R.id.mode_hsv) {
 			modeHsv.setBackgroundColor(blueLine);
 			// The HSV reload truncates to whole degrees and percents, and its bars fire, so the
 			// selected color is put back afterwards.
 			int color = selected.getColor();
 			initColorHsv(color);
 			selected.setColor(color);
 		}
 		
 		mode = id;
	}

	/**
	 * Runs for drags and for programmatic setProgress alike, since fromTouch is not checked. The
	 * moved bar's value is copied into its field, then the color is rebuilt from all three bars of
	 * that model. The other model's controls keep their old values until its page is entered
	 * again.
	 */
	public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
		int color = 0;
		
		int id = seekBar.getId();
		if (id == R.id.r_value) {
			redText.setText(String.valueOf(value));
			color = getRgbColor();
		} else if (id == R.id.g_value) {
			greenText.setText(String.valueOf(value));
			color = getRgbColor();
		} else if (id == R.id.b_value) {
			blueText.setText(String.valueOf(value));
			color = getRgbColor();
		} else if (id == R.id.h_value) {
			hText.setText(String.valueOf(value));
			color = getHsvColor();
		} else if (id == R.id.s_value) {
			sText.setText(String.valueOf(value));
			color = getHsvColor();
		} else if (id == R.id.v_value) {
			vText.setText(String.valueOf(value));
			color = getHsvColor();
		}
		
		selected.setColor(color);
	}
	
	/**
	 * Reads bar positions, not the text fields, so a typed value counts only after onFocusChange
	 * has pushed it into its bar.
	 */
	public int getRgbColor() {
		int r = redBar.getProgress();
		int g = greenBar.getProgress();
		int b = blueBar.getProgress();
		
		return Color.rgb(r, g, b);
	}
	
	public int getHsvColor() {
		// The hue bar is read as degrees, and the saturation and value bars as percents, matching
		// initColorHsv; for example bars at 30, 100 and 50 become {30, 1.0, 0.5}.
		float[] hsv = { hBar.getProgress(), sBar.getProgress() / 100f, vBar.getProgress() / 100f };
		return Color.HSVToColor(hsv);
	}

	/**
	 * Tracking start and stop need no work because every change is handled in onProgressChanged.
	 */
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	
	/**
	 * Applies a typed value when its field loses focus, and also when OK is pressed while a field
	 * still has focus.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			int id = v.getId();
			Editable ed = ((EditText)v).getText();
			int value = 0;
			// An empty field counts as 0.
			if (ed != null && ed.length() > 0) {
				value = Integer.parseInt(ed.toString());
			}
			SeekBar sb = null;
			
			if (id == R.id.r_text) {
				sb = redBar;
			} else if (id == R.id.g_text) {
				sb = greenBar;
			} else if (id == R.id.b_text) {
				sb = blueBar;
			} else if (id == R.id.h_text) {
				sb = hBar;
			} else if (id == R.id.s_text) {
				sb = sBar;
			} else if (id == R.id.v_text) {
				sb = vBar;
			}
			
			if (sb != null) {
				// setProgress leads to onProgressChanged, which writes the bar's value back into
				// the field and recomputes the swatch color.
				sb.setProgress(value);
			}
		}
	}
}
