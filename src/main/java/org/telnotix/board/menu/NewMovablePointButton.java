/*
 * Menu button that places a new marker on the board when tapped, then prepares the next one. Each
 * ACTION_DOWN tap outside Movie playback builds a MovablePoint at the touch position, converted to
 * bitmap coordinates by the BitmapOverlay. The point is labelled from the current team member
 * while memberCursor points into the member list, otherwise from the running number, and is sent
 * on as a SELECT_POINT event. up() then moves the cursor to the next member, leaving member mode
 * after the last one, or increments the number. Changes made through the setters, down and
 * finishSelectMemberMode are saved per type in SettingUtil, and the marker bitmap stays cached
 * until a color changes.
 */
package org.telnotix.board.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.Toast;

import java.util.List;

import org.telnotix.board.Constants;
import org.telnotix.board.EventType;
import org.telnotix.board.ImageManager;
import org.telnotix.board.R;
import org.telnotix.board.SettingUtil;
import org.telnotix.board.entity.Member;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.movie.Movie;
import org.telnotix.board.view.BitmapOverlay;

/**
 * 選手追加ボタン。
 */
public class NewMovablePointButton extends MenuButton implements Constants {

    /** 選手画像。 */
    private Bitmap bitmap;

    /** 新規ポイントの番号（1、2、3...）。 */
    private Integer number = 1;

    /** ディスプレイ濃度。 */
    private float density = 1;

    /** ビットマップオーバーレイ。 */
    private BitmapOverlay bitmapOverlay;

    /** 選手種類。 */
    private int type;

    /** 描画用ペイント。 */
    protected Paint paint = new Paint();

    /** 描画用ペイント（テキスト用）。 */
    protected Paint textPaint;

    /** 選手のマーク色。 */
    private int pointColor;

    /** 選手のテキスト色。 */
    private int textColor;

    /** チーム編成の選手の内の何番目のカーソルか。 */
    private int memberCursor;

    /** チームメンバー。 */
    private List<Member> members;

    /**
     * コンストラクタ。
     *
     * @param context
     *            コンテキスト
     * @param bitmapOverlay
     *            ビットマップオーバーレイ
     * @param type
     *            選手種類
     */
    public NewMovablePointButton(final Context context,
            final BitmapOverlay bitmapOverlay, final int type) {
        super(context);

        paint.setAntiAlias(true);
        // Shadow radius is 3·π/4, about 2.36, offset 2 px right and 2 px down, in the shadow color
        // resource.
        paint.setShadowLayer(3.0f * ((float) Math.PI / 4.0f), 2.0f, 2.0f, context.getResources().getColor(R.color.shadow));

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        // Both colors start transparent and member mode starts off (-1) with no members; the owner
        // sets them later, and this initial cursor is not written to SettingUtil.
        pointColor = android.graphics.Color.TRANSPARENT;
        textColor = android.graphics.Color.TRANSPARENT;
        memberCursor = -1;
        members = null;

        this.type = type;
        this.bitmapOverlay = bitmapOverlay;

        // 密度
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
    }

    /**
     * @param color セットする pointColor
     */
    public void setPointColor(final int color) {
        // Only a real change drops the cached bitmap, so repeated calls with the same color keep
        // reusing the cached image.
        if (pointColor != color) {
            // 色が違う場合、設定し直す必要あり
            bitmap = null;
        }
        pointColor = color;
    }

    /**
     * @return pointColor
     */
    public int getPointColor() {
        return pointColor;
    }

    /**
     * @param textColor セットする textColor
     */
    public void setTextColor(final int textColor) {
        // A changed text color also clears the cached mark image, so it is fetched again on the
        // next draw.
        if (this.textColor != textColor) {
            // 色が違う場合、設定し直す必要あり
            bitmap = null;
        }
        this.textColor = textColor;
    }

    /**
     * @return textColor
     */
    public int getTextColor() {
        return textColor;
    }

    @Override
    public void draw(final Canvas canvas) {

        // 選手画像を描画
        canvas.drawBitmap(getBitmap(pointColor), getX(), getY(), paint);

        // テキストを描画
        textPaint.setColor(textColor);
        // With no number set, only the mark image and the plus icon are drawn.
        if (number != null) {
            String numberStr = String.valueOf(number);
            textPaint.setTextSize(NUMBER_FONT * density);
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            float measureTextWidth = textPaint.measureText(numberStr);

            // x centres the text by subtracting half its measured width; y moves the baseline by
            // half of ascent plus descent, e.g. ascent -20 and descent 5 put the baseline 7.5 px
            // below the centre.
            float x = getX() + getWidth() / 2 - measureTextWidth / 2;
            float y = getY() + getHeight() / 2 - (fontMetrics.ascent + fontMetrics.descent) / 2;

            canvas.drawText(numberStr, x, y, textPaint);
        }

        // プラスアイコンを描画
        Bitmap addBitmap = ImageManager.getInstance().getImage(getContext(), R.drawable.ic_add_s);
        // The plus icon is aligned to the bottom-right corner of the button's square.
        canvas.drawBitmap(addBitmap, getX() + getWidth() - addBitmap.getWidth(),
                getY() + getHeight() - addBitmap.getHeight(), textPaint);
    }

    @Override
    public boolean onClick(final MotionEvent event) {

        // 動画再生中はマークを追加できないようにする。
        if (Movie.getInstance().isPlay()) {
            // A short toast explains why nothing is added, and false reports the event as
            // unhandled.
            Toast toast = Toast.makeText(getContext(), R.string.cant_add_mark, Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }

        // Only the press creates a point; move and release events return false and add nothing.
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        // The point is built before up() runs, so it carries the current number or member, and
        // only the next tap sees the advanced value.
        MovablePoint point = createMovablePoint(event, number);

        up();

        fireEvent(EventType.SELECT_POINT, point);
        return true;
    }

    /**
     * 選手を作成する。
     *
     * @param event
     *            イベント
     * @param number
     *            番号
     * @return 選手
     */
    protected MovablePoint createMovablePoint(final MotionEvent event, final Integer number) {
        // BMP上の座標を求める
        int bmpX = getBmpX((int) event.getX(), (int) event.getY());
        int bmpY = getBmpY((int) event.getX(), (int) event.getY());

        // 選手を作成して更新
        MovablePoint point = new MovablePoint(bmpX, bmpY);

        // Member mode applies only while the cursor indexes an existing member; a member without a
        // number gives a point that is named but unnumbered.
        if (members != null && memberCursor != -1 && memberCursor < members.size()) {
            // 編成モード
            Member member = members.get(memberCursor);
            if (member.getNumber() != null) {
                point.setNumber(member.getNumber());
            }
            point.setText(member.getName());
        } else if (number != null) {
            point.setNumber(number);
            Member member = getMember(number);
            if (member != null) {
                point.setText(member.getName());
            }
        }

        // Both colors are copied into the point, so later color changes on the button do not alter
        // points already placed.
        point.setColor(pointColor);
        point.setTextColor(textColor);
        return point;
    }

    /**
     * ビットマップオーバーレイのBMP上のX座標を求める。
     *
     * @param touchX
     *            タッチX座標
     * @param touchY
     *            タッチY座標
     * @return BMP上のX座標
     */
    private int getBmpX(final int touchX, final int touchY) {
        return bitmapOverlay.getBmpX(touchX, touchY);
    }

    /**
     * ビットマップオーバーレイのBMP上のY座標を求める。
     *
     * @param touchX
     *            タッチX座標
     * @param touchY
     *            タッチY座標
     * @return BMP上のY座標
     */
    private int getBmpY(final int touchX, final int touchY) {
        return bitmapOverlay.getBmpY(touchX, touchY);
    }

    /**
     * 次のメンバ、または次の番号へ進める。
     */
    private void up() {
        // With 3 members the cursor runs 0, 1, 2 and then member mode ends (-1) instead of
        // stepping past the list.
        if (members != null && memberCursor != -1) {
            if (memberCursor < members.size() - 1) {
                // 次のメンバへ
                setMemberCursor(memberCursor + 1);
            } else {
                // 編成モード終了
                finishSelectMemberMode();
            }
        }

        // Checked after the member block, so the tap that ends member mode also advances the
        // number: if the last member had number 7, the next number is 8; if that member had none,
        // the number is null and stays so.
        if (memberCursor == -1 && number != null) {
            // 数字を加算
            setNumber(number + 1);
        }
    }

    /**
     * 番号を減らす。<br>
     * 0になると未設定になる。
     */
    private void down() {
        // Zero becomes null (unset) rather than -1: 1 → 0 → null, and null stays null.
        if (number != null && number == 0) {
            number = null;
        } else if (number != null) {
            number--;
        }
        // The result is saved even when the number was already null and nothing changed.
        SettingUtil.getInstance().setMovablePointNumber(getContext(), type, number);
    }

    /* (非 Javadoc)
     * @see org.telnotix.board.menu.MenuButton#getWidth()
     */
    @Override
    public int getWidth() {
        // Both sides are the density-scaled MOVABLE_POINT_SIZE constant, truncated to whole
        // pixels.
        return (int) (MOVABLE_POINT_SIZE * density);
    }

    @Override
    public int getHeight() {
        return (int) (MOVABLE_POINT_SIZE * density);
    }

    /**
     * @return number
     */
    public Integer getNumber() {
        return number;
    }

    /**
     * @param number セットする number
     */
    public void setNumber(final Integer number) {
        this.number = number;
        // Every assignment, null included, is saved for this type in SettingUtil.
        SettingUtil.getInstance().setMovablePointNumber(getContext(), type, number);
    }

    /**
     * ビットマップを取得する。
     *
     * @param color
     *            色
     * @return ビットマップ
     */
    public Bitmap getBitmap(final int color) {
        // The image is loaded once and reused; the color argument only matters when the cache is
        // empty, which the color setters ensure after a change.
        if (bitmap == null) {
            bitmap = ImageManager.getInstance().getMarkImage(getContext(), color);
        }
        return bitmap;
    }

    /**
     * @param members セットする members
     */
    public void setMembers(final List<Member> members) {
        this.members = members;
    }

    /**
     * @return チームメンバ
     */
    public List<Member> getMembers() {
        return members;
    }

    /**
     * 指定の番号に該当するメンバを取得する。
     *
     * @param number 番号
     * @return メンバ
     */
    private Member getMember(final int number) {
        // Linear search; members with no number are skipped, and when numbers repeat the first
        // match in list order wins.
        if (members != null) {
            for (Member member : members) {
                if (member.getNumber() != null && number == member.getNumber()) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * 編成の選手内のカーソルを設定する。
     *
     * @param memberCursor 選手カーソル
     */
    public void setMemberCursor(final int memberCursor) {
        // A cursor of -1, a cursor past the end, or a missing member list ends member mode instead
        // of being stored.
        if (members == null || memberCursor == -1 || memberCursor >= members.size()) {
            finishSelectMemberMode();
        } else {
            this.memberCursor = memberCursor;
            SettingUtil.getInstance().setMemberCursor(getContext(), type, memberCursor);
            // Selecting a member also makes that member's number the current one, which may be
            // null.
            setNumber(members.get(memberCursor).getNumber());
        }
    }

    /**
     * メンバ選択モードを解除する
     */
    public void finishSelectMemberMode() {
        // Only the cursor is reset and saved; the member list and the current number are kept.
        memberCursor = -1;
        SettingUtil.getInstance().setMemberCursor(getContext(), type, memberCursor);
    }
}
