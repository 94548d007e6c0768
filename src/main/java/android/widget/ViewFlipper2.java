package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ViewFlipper for layouts, used as EditTeamActivity's menu flipper.
 */
public class ViewFlipper2 extends ViewFlipper {

	public ViewFlipper2(Context context) {
		super(context);
	}

	public ViewFlipper2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
