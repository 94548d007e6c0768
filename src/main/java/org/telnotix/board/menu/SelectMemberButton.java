/*
 * Person-icon menu button that opens a QuickAction for one side of the board. The first entry asks
 * BoardActivity to edit that side's team, followed by one entry per member of the team held by
 * that side's NewMovablePointButton. Choosing a member sets the add button's member cursor to that
 * member's list position, switching it into member mode, and asks the activity to redraw. The
 * member list is read again on every tap, so the popup always shows the current team.
 */
package org.telnotix.board.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.telnotix.board.BoardActivity;
import org.telnotix.board.Constants;
import org.telnotix.board.ImageManager;
import org.telnotix.board.R;
import org.telnotix.board.entity.Member;
import org.telnotix.board.view.MenuView;
import org.telnotix.widget.action.ActionItem;
import org.telnotix.widget.action.QuickAction;

/**
 * 選手選択ボタン。
 */
public class SelectMemberButton extends MenuButton implements Constants {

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
    public SelectMemberButton(final Context context, final MenuView menuView, final int type) {
        super(context);
        this.menuView = menuView;
        this.type = type;

        // 密度
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Density converts the SIZE in density-independent pixels into screen pixels.
        density = metrics.density;
    }

    /**
     * @param boardActivity セットする boardActivity
     */
    public void setBoardActivity(final BoardActivity boardActivity) {
        // Needed before any popup entry is chosen, since every entry calls into boardActivity.
        this.boardActivity = boardActivity;
    }

    @Override
    public boolean onClick(final MotionEvent event) {

        // A new popup is built on each tap, anchored to the menu view; the final local lets the
        // entry listeners dismiss it.
        final QuickAction qa = new QuickAction(menuView);

        ActionItem editTeamItem = new ActionItem();
        editTeamItem.setTitle(getContext().getString(R.string.edit_team));
        editTeamItem.setIcon(
                getContext().getResources().getDrawable(R.drawable.ic_add_person));
        editTeamItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                boardActivity.editTeam(type);
                qa.dismiss();
            }
        });
        qa.addActionItem(editTeamItem);

        // The members are taken from the add button of the same type, the same list its placement
        // code labels points from.
        final NewMovablePointButton addButton = menuView.getAddButton(type);
        List<Member> members = addButton.getMembers();
        // With no list or an empty one, the popup holds only the edit-team entry.
        if (members != null && !members.isEmpty()) {
            int cnt = 0;
            for (Member member : members) {
                ActionItem item = new ActionItem();
                item.setIcon(getContext().getResources().getDrawable(R.drawable.alpha));

                // Missing parts are dropped: number 10 with no name gives "10 : ", and a name with
                // no number gives just the name.
                String title = member.getNumber() != null ? member.getNumber() + " : " : "";
                title += member.getName() != null ? member.getName() : "";
                item.setTitle(title);

                // cnt is copied into a final local so each listener captures its own index, which
                // matches the list position setMemberCursor expects.
                final int cursor = cnt;
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        addButton.setMemberCursor(cursor);
                        qa.dismiss();
                        // The whole activity is redrawn because the add button's number and label
                        // change with the new cursor.
                        boardActivity.invalidate();
                    }
                });
                qa.addActionItem(item);

                cnt++;
            }
        }

        // Type 1 opens the popup at the right edge and any other type at the left edge, as the
        // settings popup does.
        qa.show(type == PLAYER2 ? menuView.getWidth() : 0);
        return true;
    }

    @Override
    public void draw(final Canvas canvas) {

        canvas.drawBitmap(ImageManager.getInstance().getImage(getContext(),
                R.drawable.ic_action_user),
                getX(), getY(),
                paint);
    }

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
