/*
 * Shows six menu buttons drawn on this view, three per team: new-point, setting and member
 * selection, with PLAYER1 on the left and PLAYER2 on the right. setBitmapOverlay creates the
 * buttons and loads each team's members from TeamDao, so it must run before setBoardActivity,
 * layout, getNumber, clear or getAddButton, whose button fields are null until then. layout places
 * the buttons against a given view's width, onDraw paints them in list order, and onTouchEvent
 * passes a touch to the buttons whose padded bounds contain it.
 */
package org.telnotix.board.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.BoardActivity;
import org.telnotix.board.Constants;
import org.telnotix.board.dao.TeamDao;
import org.telnotix.board.entity.Team;
import org.telnotix.board.menu.MenuButton;
import org.telnotix.board.menu.MovablePointSettingButton;
import org.telnotix.board.menu.NewMovablePointButton;
import org.telnotix.board.menu.SelectMemberButton;

public class MenuView extends ImageView implements Constants {
	private List<MenuButton> buttons = new ArrayList<MenuButton>();

	private NewMovablePointButton addButton1;
	private NewMovablePointButton addButton2;
	private MovablePointSettingButton settingButton1;
	private MovablePointSettingButton settingButton2;
	private SelectMemberButton selectMemberButton1;
	private SelectMemberButton selectMemberButton2;

	/**
	 * padding and isOnBuf start as dp values and become pixels in the constructor: 16 at density
	 * 2, 12 at density 1.5.
	 */
	private int padding = 8;
	private int isOnBuf = 8;
	private Paint paint = new Paint();

	public MenuView(Context context) {
		this(context, null);
	}

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		float density = context.getResources().getDisplayMetrics().density;
		padding = (int)(padding * density);
		isOnBuf = (int)(isOnBuf * density);
	}

	public void setBitmapOverlay(BitmapOverlay bitmapOverlay) {

		addButton1 = new NewMovablePointButton(getContext(), bitmapOverlay, PLAYER1);
		buttons.add(addButton1);

		addButton2 = new NewMovablePointButton(getContext(), bitmapOverlay, PLAYER2);
		buttons.add(addButton2);

		settingButton1 = new MovablePointSettingButton(getContext(), this, PLAYER1);
		buttons.add(settingButton1);

		settingButton2 = new MovablePointSettingButton(getContext(), this, PLAYER2);
		buttons.add(settingButton2);

		selectMemberButton1 = new SelectMemberButton(getContext(), this, PLAYER1);
		buttons.add(selectMemberButton1);

		selectMemberButton2 = new SelectMemberButton(getContext(), this, PLAYER2);
		buttons.add(selectMemberButton2);

		// Team 0 feeds addButton1 and team 1 feeds addButton2.
		setMembers(0);
		setMembers(1);
	}

	/**
	 * Other team numbers are ignored, and a team the DAO returns as null leaves the button's
	 * members unchanged.
	 */
	public void setMembers(int teamNumber) {
		TeamDao dao = new TeamDao(getContext());

		if (teamNumber == 0) {
			Team team = dao.getTeam(0);
			if (team != null) {
				addButton1.setMembers(team.getMembers());
			}
		} else if (teamNumber == 1){
			Team team = dao.getTeam(1);
			if(team != null) {
				addButton2.setMembers(team.getMembers());
			}
		}
	}

	public void setBoardActivity(BoardActivity context) {
		settingButton1.setBoardActivity(context);
		settingButton2.setBoardActivity(context);
		selectMemberButton1.setBoardActivity(context);
		selectMemberButton2.setBoardActivity(context);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for( MenuButton button : buttons ){
			button.draw(canvas);
		}
	}

	/**
	 * Example with padding 16 and widths 40 and 50: team 0 buttons sit at x 16, 72 and 138; on an
	 * 800-wide view addButton2 sits at 744 and settingButton2 at 678, each left of the previous by
	 * its own width plus padding. All share y = padding.
	 */
	public void layout(View view) {
		addButton1.set(padding, padding);
		settingButton1.set(padding * 2 + addButton1.getWidth(), padding);
		selectMemberButton1.set(
				padding * 3 + addButton1.getWidth() + settingButton1.getWidth(),
				padding);

		addButton2.set(view.getWidth() - addButton2.getWidth() - padding, padding);
		settingButton2.set(view.getWidth() - addButton2.getWidth() - settingButton2.getWidth() - padding * 2, padding);
		selectMemberButton2.set(
				view.getWidth() - addButton2.getWidth() - settingButton2.getWidth() - selectMemberButton2.getWidth() - padding * 3,
				padding);

		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Each hit button's onClick is tried in list order until one returns true; false is
		// returned on every path, so the view never reports the touch as consumed.
		for( MenuButton button : buttons ){
			if( isOnMenuButton(button, event) ) {
				if( button.onClick(event) ) {
					invalidate();
					return false;
				}
			}
		}
		return false;
	}

	// 指定したボタンの幅にブッファを加えたエリアをタッチしたか判断
	private boolean isOnMenuButton(MenuButton button, MotionEvent event){
		float x = event.getX();
		float y = event.getY();
		int bx = button.getX();
		int by = button.getY();
		boolean result = true;
		// Bounds are inclusive: a 40-px-wide button at x 16 with isOnBuf 16 accepts x from 0 to
		// 72.
		result = result && bx - isOnBuf <= x && x <= bx + button.getWidth() + isOnBuf;
		result = result && by - isOnBuf <= y && y <= by + button.getHeight() + isOnBuf;
		return result;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<MenuButton> getButtons() {
		return buttons;
	}

    /**
     * Returns null for any team other than 0 or 1.
     */
    public Integer getNumber(int teamNumber) {
        switch(teamNumber) {
            case 0:
                return this.addButton1.getNumber();
            case 1:
                return this.addButton2.getNumber();
        }
        return null;
    }

    /**
     * Resets only the two new-point buttons, to number 1 with member selection ended; the setting
     * and select buttons are left as they are.
     */
    public void clear() {
        addButton1.setNumber(1);
        addButton1.finishSelectMemberMode();
        addButton2.setNumber(1);
        addButton2.finishSelectMemberMode();
    }

	public NewMovablePointButton getAddButton(int team) {
		switch (team) {
			case 0 :
				return this.addButton1;
			case 1 :
				return this.addButton2;
			default :
				return null;
		}
	}
}
