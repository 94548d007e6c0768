package org.telnotix.board.menu;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.telnotix.board.BoardActivity;
import org.telnotix.board.Event;
import org.telnotix.board.EventType;

/**
 * メニューボタンの基底クラス。
 */
public abstract class MenuButton {

    /** コンテキスト。 */
    private Context context;

    /** 表示位置X。 */
    private int x;

    /** 表示位置Y。 */
    private int y;

    /**
     * コンストラクタ。
     *
     * @param context コンテキスト（BoardActivity）
     */
    public MenuButton(final Context context) {
        this.context = context;
    }

    /**
     * @return コンテキスト
     */
    public Context getContext() {
        return context;
    }

    /**
     * @return 表示位置X
     */
    public int getX() {
        return x;
    }

    /**
     * @return 表示位置Y
     */
    public int getY() {
        return y;
    }

    /**
     * 表示位置を設定する。
     *
     * @param x 表示位置X
     * @param y 表示位置Y
     */
    public void set(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * ボタンを描画する。
     *
     * @param canvas キャンバス
     */
    public abstract void draw(Canvas canvas);

    /**
     * ボタンがタッチされた時の処理。
     *
     * @param event イベント
     * @return 処理した場合true
     */
    public abstract boolean onClick(MotionEvent event);

    /**
     * @return 幅
     */
    public abstract int getWidth();

    /**
     * @return 高さ
     */
    public abstract int getHeight();

    /**
     * BoardActivityへイベントを伝搬させる。
     *
     * @param type イベント種別
     * @param data イベントデータ
     */
    protected void fireEvent(final EventType type, final Object data) {
        ((BoardActivity) context).fireEvent(new Event(type, data));
    }
}
