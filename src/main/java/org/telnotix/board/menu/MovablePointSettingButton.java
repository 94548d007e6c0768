/*
 * Gear-icon menu button that, when tapped, opens a QuickAction for one side of the board, chosen
 * by type, with three entries: enter the next marker number, pick the marker color, and pick the
 * marker's text color. The number entry builds an AlertDialog whose plus and minus buttons edit a
 * text field. Its OK handler writes the parsed value into the NewMovablePointButton that the
 * MenuView returns for the same type. The two color entries read the current color from
 * SettingUtil and pass it, with a PLAYER1 or PLAYER2 setting key, to
 * BoardActivity.startColorPicker, so setBoardActivity must be called before any entry is chosen.
 */
package org.telnotix.board.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.telnotix.board.BoardActivity;
import org.telnotix.board.Constants;
import org.telnotix.board.ImageManager;
import org.telnotix.board.R;
import org.telnotix.board.SettingUtil;
import org.telnotix.board.view.MenuView;
import org.telnotix.widget.action.ActionItem;
import org.telnotix.widget.action.QuickAction;

/**
 * プレイヤーの番号・色設定ボタン。
 */
public class MovablePointSettingButton extends MenuButton implements Constants {

    /** 大きさ。 */
    public static final int SIZE = 32;

    /** ボードアクティビティ。 */
    private BoardActivity boardActivity;

    /** 描画用ペイント。 */
    protected Paint paint = new Paint();

    /** ディスプレイ濃度。 */
    private float density = 1;

    /** MenuView。 */
    private MenuView menuView;

    /** メンバーの種別。 */
    private int type;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト
     * @param menuView メニュービュー
     * @param type 選手の種類（自分、相手）
     */
    public MovablePointSettingButton(final Context context,
            final MenuView menuView, final int type) {

        super(context);
        this.menuView = menuView;
        this.type = type;

        // 密度
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The button is SIZE density-independent pixels; density turns that into screen pixels,
        // e.g. 32 × 2.0 = 64 px on a screen with density 2.0.
        density = metrics.density;
    }

    /**
     * @param boardActivity セットする boardActivity
     */
    public void setBoardActivity(final BoardActivity boardActivity) {
        // Needed before any popup entry is used: the number dialog takes its LayoutInflater from
        // boardActivity, and both color entries call startColorPicker on it.
        this.boardActivity = boardActivity;
    }

    @Override
    public boolean onClick(final MotionEvent event) {

        // A new popup is built on every tap and anchored to the menu view; the final local lets
        // each entry's listener dismiss this same popup.
        final QuickAction qa = new QuickAction(menuView);

        ActionItem setNumberItem = new ActionItem();
        setNumberItem.setTitle(getContext().getString(R.string.set_number));
        setNumberItem.setIcon(getContext().getResources().getDrawable(R.drawable.alpha));
        setNumberItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showInputNumberDialog();
                qa.dismiss();
            }
        });
        qa.addActionItem(setNumberItem);

        ActionItem selectColorItem = new ActionItem();
        selectColorItem.setTitle(getContext().getString(R.string.select_color));
        selectColorItem.setIcon(getContext().getResources().getDrawable(R.drawable.alpha));
        selectColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The picker is started from the color currently stored for this side, read fresh
                // each time rather than cached in the button.
                int playerColor = SettingUtil.getInstance().getMovablePointColor(getContext(), type);
                // Any type other than PLAYER1 uses the PLAYER2 key.
                String stateName = type == PLAYER1 ? SETTING_PLAYER1_COLOR : SETTING_PLAYER2_COLOR;
                boardActivity.startColorPicker(stateName, playerColor);
                qa.dismiss();
            }
        });
        qa.addActionItem(selectColorItem);

        ActionItem selectTextColorItem = new ActionItem();
        selectTextColorItem.setTitle(getContext().getString(R.string.select_text_color));
        selectTextColorItem.setIcon(getContext().getResources().getDrawable(R.drawable.alpha));
        selectTextColorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Same pattern as the color entry, but reads and targets the text color setting of
                // this side.
                int playerColor =
                    SettingUtil.getInstance().getMovablePointTextColor(getContext(), type);
                String stateName =
                    type == PLAYER1 ? SETTING_PLAYER1_TEXT_COLOR : SETTING_PLAYER2_TEXT_COLOR;
                boardActivity.startColorPicker(stateName, playerColor);
                qa.dismiss();
            }
        });
        qa.addActionItem(selectTextColorItem);

        // Only PLAYER2 passes the menu view's width as the popup position; every other type passes
        // 0.
        qa.show(type == PLAYER2 ? menuView.getWidth() : 0);
        return true;
    }

    /**
     * 番号入力ダイアログを表示する。
     */
    private void showInputNumberDialog() {
        LayoutInflater inflater = boardActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.input_number, null);

        final EditText numberText = (EditText) view.findViewById(R.id.input_number);
        Button numberPlusButton = (Button) view.findViewById(R.id.number_plus);
        Button numberMinusButton = (Button) view.findViewById(R.id.number_minus);

        NewMovablePointButton addButton = menuView.getAddButton(type);
        // The field is prefilled with the add button's current number; when that number is null
        // (unset) the field starts empty.
        Integer number = addButton.getNumber();
        if (number != null) {
                numberText.setText(number.toString());
        }

        numberPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Editable editable = numberText.getText();
                // An empty field counts as 0, so pressing plus on an empty field shows 1.
                Integer num = editable != null && editable.length() > 0 ? Integer
                        .parseInt(editable.toString()) : 0;
                Integer newNumber = num + 1;
                numberText.setText(newNumber.toString());
            }
        });
        numberMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Editable editable = numberText.getText();
                Integer num = editable != null && editable.length() > 0 ? Integer
                        .parseInt(editable.toString()) : 0;
                // Minus stops at 0: 3 becomes 2, but 0 stays 0, so the buttons never produce a
                // negative number.
                Integer newNumber = num > 0 ? num - 1 : num;
                numberText.setText(newNumber.toString());
            }
        });

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                Editable editable = numberText.getText();
                // Unlike the plus and minus handlers, an empty field here yields null, which
                // clears the number so that new markers are placed without one.
                Integer number = editable != null && editable.length() > 0 ? Integer
                        .parseInt(editable.toString()) : null;

                // The add button is looked up again when OK is pressed rather than reusing the one
                // read when the dialog opened.
                NewMovablePointButton addButton = menuView.getAddButton(type);
                addButton.setNumber(number);
                // Setting a number by hand also leaves member selection mode, so later taps on the
                // add button count upward from this number instead of walking the team list.
                addButton.finishSelectMemberMode();

                // Redraws the menu so the add button shows the new number at once.
                menuView.invalidate();
            }
        };

        // Cancel has no listener, so it only closes the dialog and the add button keeps its
        // number.
        new AlertDialog.Builder(getContext())
            .setView(view)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /* (非 Javadoc)
     * @see org.telnotix.board.menu.MenuButton#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(final Canvas canvas) {

        // The gear image comes from ImageManager and is drawn with its top-left corner at the
        // button's position.
        canvas.drawBitmap(ImageManager.getInstance().getImage(getContext(), R.drawable.gear),
                getX(), getY(),
                paint);
    }

    /* (非 Javadoc)
     * @see org.telnotix.board.menu.MenuButton#getWidth()
     */
    @Override
    public int getWidth() {
        // Width and height are the same density-scaled SIZE, truncated to whole pixels.
        return (int) (SIZE * density);
    }

    @Override
    public int getHeight() {
        return (int) (SIZE * density);
    }
}
