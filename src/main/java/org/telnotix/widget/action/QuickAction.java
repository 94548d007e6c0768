package org.telnotix.widget.action;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup menu dropped down from an anchor view: a scrollable column of items, each a TextView
 * with the item's icon on its left and its title. A tap outside closes it.
 */
public class QuickAction {

	private final View anchor;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	/**
	 * Shows the items below the anchor (above it when there is no room below), x pixels from the
	 * anchor's left edge, moved left as needed to stay on the screen.
	 */
	public void show(int x) {
		Context context = anchor.getContext();
		float density = context.getResources().getDisplayMetrics().density;
		int pad = (int) (8 * density);
		LinearLayout list = new LinearLayout(context);
		list.setOrientation(LinearLayout.VERTICAL);
		for (ActionItem item : items) {
			TextView view = new TextView(context);
			view.setText(item.getTitle());
			view.setTextColor(Color.WHITE);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
			view.setCompoundDrawablePadding(pad);
			view.setPadding(pad * 2, pad, pad * 2, pad);
			view.setOnClickListener(item.getOnClickListener());
			list.addView(view, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		ScrollView content = new ScrollView(context);
		content.addView(list);

		window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xEE303030));
		window.setOutsideTouchable(true);

		int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		content.measure(View.MeasureSpec.makeMeasureSpec(screenWidth, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.UNSPECIFIED);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		int left = Math.max(0, Math.min(location[0] + x, screenWidth - content.getMeasuredWidth()));
		window.showAsDropDown(anchor, left - location[0], 0);
	}

	/**
	 * Closes the popup, if shown.
	 */
	public void dismiss() {
		if (window != null) {
			window.dismiss();
		}
	}
}
