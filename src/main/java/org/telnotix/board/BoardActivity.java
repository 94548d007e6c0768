/*
 * Runs the main board screen. It builds a court bitmap overlay, a layer of movable points and a
 * layer of lines, stacks them on a touch view, and wires the menu buttons to them. Field angle,
 * scale and centre are kept in SettingUtil so they survive restarts and rotations. onCreate
 * restores settings and any saved instance state, and the first onWindowFocusChanged finishes the
 * size-dependent setup. Clicks route through onClick and fireEvent. Colour, team, image, file,
 * capture and share actions start other activities and complete in onActivityResult, using the
 * request codes and the selectedCode and storeType fields. Storage actions first pass a runtime
 * permission check, and onRequestPermissionsResult replays them once permission is granted.
 */
package org.telnotix.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.telnotix.board.capture.Capture;
import org.telnotix.board.dao.BitmapDataDao;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.io.DbImportTask;
import org.telnotix.board.io.FileUtil;
import org.telnotix.board.io.IOConstants;
import org.telnotix.board.menu.NewMovablePointButton;
import org.telnotix.board.movie.Movie;
import org.telnotix.board.team.EditTeamActivity;
import org.telnotix.board.view.BitmapOverlay;
import org.telnotix.board.view.LineOverlay;
import org.telnotix.board.view.MenuView;
import org.telnotix.board.view.MovablePointOverlay;
import org.telnotix.board.view.TouchEventView;
import org.telnotix.colorpicker.ColorPicker;
import org.telnotix.filechooser.FileChooser;
import org.telnotix.util.PermissionUtil;
import org.telnotix.widget.action.ActionItem;
import org.telnotix.widget.action.QuickAction;

/**
 * アプリのメインアクティビティクラス
 */
public class BoardActivity extends Activity implements Constants, IOConstants, View.OnClickListener {
	/**
	 * ボードの向き。
	 */
	private int orientation;

	/**
	 * タッチイベント処理クラス。
	 */
	protected TouchEventView touchEventView;
	/**
	 * メニュー処理クラス。
	 */
	protected MenuView menuView;

	/**
	 * ライン管理クラス。
	 */
	protected LineOverlay lineOverlay;
	/**
	 * ボール管理クラス。
	 */
	protected MovablePointOverlay movablePointOverlay;
	/**
	 * コート管理クラス。
	 */
	protected BitmapOverlay bitmapOverlay;

	/**
	 * Buttons of the movie bar. actionMovieMenu is a field because the anonymous listener built in
	 * onCreate uses it as the anchor of its popup.
	 */
	private TextView actionPlay;
	private TextView actionStop;
	private TextView actionRec;
	private TextView actionMovieMenu;
	/**
	 * Setting key that the pending colour picker result is written to. startColorPicker sets it
	 * and onActivityResult reads it, so it is also kept in the saved instance state.
	 */
	private String selectedCode;
	/**
	 * View id of the open sub menu (line, ball or tools), or null while the top-level menu shows.
	 * onKeyDown, onClick and onSaveInstanceState all branch on it.
	 */
	private Integer showSubMenu = null;
	/**
	 * True while the normal menus are on screen. changeShowMenu flips it together with both
	 * flippers, so the flag and the visible children stay in step.
	 */
	private boolean showMenu = true;
	/**
	 * Shared Movie singleton; onCreate registers this activity on it before the overlays are
	 * built.
	 */
	private Movie movie;
	/**
	 * Capture用定数。
	 */
	public static final int REQ_CAPTURE = 7;
	/**
	 * Share用定数。
	 */
	public static final int REQ_SHARE = 8;
	/**
	 * EditTeam用定数。
	 */
	public static final int REQ_EDIT_TEAM1 = 3;
	/**
	 * EditTeam用定数。
	 */
	public static final int REQ_EDIT_TEAM2 = 9;
	/**
	 * ColorPicker用定数。
	 */
	public static final int REQ_COLOR_PICKER = 1;
	/**
	 * ファイル選択用定数。
	 */
	public static final int REQ_SELECT_IMAGE = 4;
	/**
	 * インポート用定数。
	 */
	public static final int REQ_IMPORT = 5;
	/**
	 * エクスポート用定数。
	 */
	public static final int REQ_EXPORT = 6;
	/**
	 * Bitmap保存時のパラメータキー。
	 */
	public static final String SELECT_IMAGE = "select_image";
	/**
	 * MovieKeyパッケージ用キー。
	 */
	public static final String MOVIE_KEY = "org.telnotix.board.moviekey";
	/**
	 * Row chosen in the court dialog. It is a field because both the dialog's item listener and
	 * its OK listener use it.
	 */
	private int courtIndex = 0;
	/**
	 * Set at the end of onCreate and cleared by the first onWindowFocusChanged, so the
	 * size-dependent setup there runs once per creation.
	 */
	private boolean afterCreate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, because the platform only
		// accepts window features before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// SettingUtil is initialised before any of the getters below read from it.
		SettingUtil.getInstance().init(this);
		movie = Movie.getInstance();
		movie.setBoardActivity(this);
		touchEventView = (TouchEventView) findViewById(R.id.main);
		touchEventView.setDrawingCacheEnabled(true);

		// A court value equal to SELECT_IMAGE means a user image was stored. If the DAO returns no
		// bitmap, the setting is reset to the soccer court so that later starts do not look for
		// the image again.
		String court = SettingUtil.getInstance().getCourt(this);
		if (court != null && court.equals(BoardActivity.SELECT_IMAGE)) {
			BitmapDataDao dao = new BitmapDataDao(this);
			Bitmap bitmap = dao.getBitmap();
			if (bitmap != null) {
				bitmapOverlay = new BitmapOverlay(this, touchEventView, getCourtResId(court));
				bitmapOverlay.setBitmap(bitmap);
			} else {
				SettingUtil.getInstance().setCourt(this, COURT_SOCCER);
				bitmapOverlay = new BitmapOverlay(this, touchEventView, getCourtResId(COURT_SOCCER));
			}
		} else {
			bitmapOverlay = new BitmapOverlay(this, touchEventView, getCourtResId(court));
		}
		boolean pinchZoom = SettingUtil.getInstance().getPinchZoom(this);
		bitmapOverlay.setPinchZoom(pinchZoom);

		movablePointOverlay = new MovablePointOverlay(this, touchEventView, bitmapOverlay);
		lineOverlay = new LineOverlay(this, touchEventView, bitmapOverlay);

		menuView = (MenuView) findViewById(R.id.newbutton_menu);
		menuView.setBitmapOverlay(bitmapOverlay);
		menuView.setBoardActivity(this);

		SettingUtil settingUtil = SettingUtil.getInstance();
		// A cursor of -1 means none is stored. Otherwise the stored member cursor is restored on
		// the team button: index 0 for PLAYER1 and index 1 for PLAYER2.
		int menu1Cursor = settingUtil.getMemberCursor(this, PLAYER1);
		if (menu1Cursor != -1) {
			NewMovablePointButton newMovablePointButton1 = menuView.getAddButton(0);
			newMovablePointButton1.setMemberCursor(menu1Cursor);
		}
		int menu2Cursor = SettingUtil.getInstance().getMemberCursor(this, PLAYER2);
		if (menu2Cursor != -1) {
			NewMovablePointButton newMovablePointButton2 = menuView.getAddButton(1);
			newMovablePointButton2.setMemberCursor(menu2Cursor);
		}

		Configuration config = getResources().getConfiguration();
		orientation = config.orientation;

		// Example: a board saved in portrait with angle a and reopened in landscape is rotated by
		// a + ROTATE_270. Landscape to portrait uses a + ROTATE_90, and an unchanged orientation
		// reapplies a. If either stored value is missing, no rotation is done.
		Integer preOrientation = SettingUtil.getInstance().getOrientation(this);
		Integer angle = SettingUtil.getInstance().getAngle(this);
		Float scale = SettingUtil.getInstance().getScale(this);
		if (preOrientation != null && angle != null) {
			if (preOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == Configuration.ORIENTATION_LANDSCAPE) {
				bitmapOverlay.rotate(angle + ROTATE_270);
			} else if (preOrientation == Configuration.ORIENTATION_LANDSCAPE && orientation == Configuration.ORIENTATION_PORTRAIT) {
				bitmapOverlay.rotate(angle + ROTATE_90);
			} else {
				bitmapOverlay.rotate(angle);
			}
		}
		// The orientation and angle are written at once, so the next creation compares against the
		// orientation just used and the angle just applied.
		SettingUtil.getInstance().setOrientation(this, orientation);
		SettingUtil.getInstance().setAngle(this, bitmapOverlay.getAngle());

		// A stored scale is applied here. onWindowFocusChanged computes a new scale only while it
		// is still 0.
		if (scale != null) {
			bitmapOverlay.setScale(scale);
		}

		// The stored flag is false when the menus were hidden. A single changeShowMenu call then
		// flips both flippers and showMenu back to that state.
		if (savedInstanceState != null) {
			boolean show = savedInstanceState.getBoolean(STATE_SHOW_MENU);
			if (!show) {
				changeShowMenu();
			}

			@SuppressWarnings({"unchecked", "rawtypes"})
			List savedLine = (List) savedInstanceState.getSerializable(STATE_LINE);
			lineOverlay.setList(savedLine);

			@SuppressWarnings("unchecked")
			List<MovablePoint> savedPoint = (List<MovablePoint>) savedInstanceState.getSerializable(STATE_MOVABLE_POINT);
			movablePointOverlay.setList(savedPoint);

			boolean isLock = savedInstanceState.getBoolean(STATE_LOCK);
			bitmapOverlay.setLock(isLock);
			// A colour picker or file chooser still open returns to these.
			selectedCode = savedInstanceState.getString("selected_code");
			storeType = savedInstanceState.getString("store_type", storeType);

			// Replaying the click reopens the sub menu. Because showSubMenu is still null at this
			// point, the main flipper also advances, and the title and the visible panel are set.
			int savedId = savedInstanceState.getInt(STATE_SUBMENU, -1);
			if (savedId != -1) {
				onClick(findViewById(savedId));
			}
		}
		// Only a fresh start loads points and lines from persistent storage; a recreation keeps
		// the lists restored from the bundle.
		if (savedInstanceState == null) {
			movablePointOverlay.load();
			lineOverlay.load();
			touchEventView.invalidate();
		}
		movie.updateInfoView();
		movie.updateMaxTime();

		final ViewFlipper menuFlipper = (ViewFlipper) findViewById(R.id.menu_flipper);
		menuFlipper.setInAnimation(BoardActivity.this, R.anim.vertical_open_up);
		menuFlipper.setOutAnimation(BoardActivity.this, R.anim.vertical_close_down);

		final ViewFlipper newButtonFlipper = (ViewFlipper) findViewById(R.id.newbutton_flipper);
		newButtonFlipper.setInAnimation(BoardActivity.this, R.anim.vertical_open_down);
		newButtonFlipper.setOutAnimation(BoardActivity.this, R.anim.vertical_close_up);

		final ViewFlipper mainFlipper = (ViewFlipper) findViewById(R.id.main_menu);

		touchEventView.addOverlay(bitmapOverlay);
		touchEventView.addOverlay(movablePointOverlay);
		touchEventView.addOverlay(lineOverlay);

		TextView lineView = (TextView) findViewById(R.id.line);
		TextView ballView = (TextView) findViewById(R.id.ball);
		TextView toolsView = (TextView) findViewById(R.id.tools);
		lineView.setOnClickListener(this);
		ballView.setOnClickListener(this);
		toolsView.setOnClickListener(this);

		TextView lineColorView = (TextView) findViewById(R.id.line_color);
		TextView lineUndoView = (TextView) findViewById(R.id.line_undo);
		TextView lineDeleteView = (TextView) findViewById(R.id.line_delete);
		lineColorView.setOnClickListener(this);
		lineUndoView.setOnClickListener(this);
		lineDeleteView.setOnClickListener(this);

		TextView ballAddView = (TextView) findViewById(R.id.ball_add);
		TextView ballColorView = (TextView) findViewById(R.id.ball_color);
		ballAddView.setOnClickListener(this);
		ballColorView.setOnClickListener(this);

		TextView fieldRotateView = (TextView) findViewById(R.id.field_rotate);
		fieldRotateView.setOnClickListener(this);

		TextView captureView = (TextView) findViewById(R.id.capture);
		TextView shareView = (TextView) findViewById(R.id.share);
		captureView.setOnClickListener(this);
		shareView.setOnClickListener(this);

		TextView movieView = (TextView) findViewById(R.id.movie);
		movieView.setOnClickListener(this);

		actionPlay = (TextView) findViewById(R.id.action_play);
		actionStop = (TextView) findViewById(R.id.action_stop);
		actionPlay.setOnClickListener(this);
		actionStop.setOnClickListener(this);
		actionRec = (TextView) findViewById(R.id.action_rec);
		actionRec.setOnClickListener(this);
		actionMovieMenu = (TextView) findViewById(R.id.action_movie_menu);
		// A new QuickAction is built on every tap, anchored at the movie menu button and sized to
		// the menu flipper's width.
		actionMovieMenu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final QuickAction qa = new QuickAction(actionMovieMenu);

				ActionItem openAction = new ActionItem();
				openAction.setTitle(getString(R.string.open_movie));
				openAction.setIcon(getResources().getDrawable(R.drawable.qa_file));
				openAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When permission is missing, a request is sent and qa is dismissed;
						// onRequestPermissionsResult repeats the load under
						// REQ_PERMISSION_LOAD_MOVIE. storeType is set before importFile because
						// importFile picks the file extension from it.
						if (PermissionUtil.hasPermissionOrRequestPermission(BoardActivity.this, REQ_PERMISSION_LOAD_MOVIE)) {
							storeType = STORE_TYPE_MOVIE;
							importFile();
						}
						qa.dismiss();
					}
				});
				qa.addActionItem(openAction);

				ActionItem saveAction = new ActionItem();
				saveAction.setTitle(getString(R.string.save_movie));
				saveAction.setIcon(getResources().getDrawable(R.drawable.qa_save));
				saveAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (PermissionUtil.hasPermissionOrRequestPermission(BoardActivity.this, REQ_PERMISSION_SAVE_MOVIE)) {
							storeType = STORE_TYPE_MOVIE;
							exportFile();
						}
						qa.dismiss();
					}
				});
				qa.addActionItem(saveAction);

				qa.show(menuFlipper.getWidth());
			}
		});

		TextView extraView = (TextView) findViewById(R.id.save);
		extraView.setOnClickListener(this);

		TextView textView = (TextView) findViewById(R.id.file);
		textView.setOnClickListener(this);

		textView = (TextView) findViewById(R.id.settings);
		// The settings popup is rebuilt on every tap, so the pinch-zoom tick always shows the
		// current setting.
		textView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final QuickAction qa = new QuickAction(mainFlipper);
				ActionItem clearAction = new ActionItem();
				clearAction.setTitle(getString(R.string.field_delete));
				clearAction.setIcon(getResources().getDrawable(R.drawable.alpha));
				clearAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clearing the field is refused while a movie plays; a toast explains this
						// instead.
						if (!Movie.getInstance().isPlay()) {
							fieldClear();
						} else {
							Toast.makeText(BoardActivity.this, R.string.cant_clear, Toast.LENGTH_SHORT).show();
						}
						qa.dismiss();
					}
				});
				qa.addActionItem(clearAction);
				ActionItem courtAction = new ActionItem();
				courtAction.setTitle(getString(R.string.field_change));
				courtAction.setIcon(getResources().getDrawable(R.drawable.alpha));
				courtAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openCourtChangeDialog();
						qa.dismiss();
					}
				});
				qa.addActionItem(courtAction);
				ActionItem bgAction = new ActionItem();
				bgAction.setTitle(getString(R.string.field_color));
				bgAction.setIcon(getResources().getDrawable(R.drawable.alpha));
				bgAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int color = SettingUtil.getInstance().getBackgroundColor(BoardActivity.this);
						startColorPicker(SETTING_BACKGROUND_COLOR, color);
						qa.dismiss();
					}
				});
				qa.addActionItem(bgAction);
				ActionItem pinchZoomAction = new ActionItem();
				pinchZoomAction.setTitle(getString(R.string.pinch_zoom));
				// pinchZoom is captured when the popup is built. A tap stores its negation and
				// then re-reads the setting to apply it to the overlay.
				final boolean pinchZoom = SettingUtil.getInstance().getPinchZoom(BoardActivity.this);
				if (pinchZoom) {
					pinchZoomAction.setIcon(getResources().getDrawable(R.drawable.ic_action_accept));
				} else {
					pinchZoomAction.setIcon(getResources().getDrawable(R.drawable.alpha));
				}
				pinchZoomAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SettingUtil.getInstance().setPinchZoom(BoardActivity.this, !pinchZoom);
						bitmapOverlay.setPinchZoom(SettingUtil.getInstance().getPinchZoom(BoardActivity.this));
						qa.dismiss();
					}
				});
				qa.addActionItem(pinchZoomAction);
				ActionItem helpAction = new ActionItem();
				helpAction.setTitle(getString(R.string.help));
				helpAction.setIcon(getResources().getDrawable(R.drawable.alpha));
				helpAction.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showHelpMessage();
						qa.dismiss();
					}
				});
				qa.addActionItem(helpAction);
				qa.show(mainFlipper.getWidth());
			}
		});

		// The movie bar shows only when the key package check passes and the feature is enabled.
		// setMovieFeature also stores the value, so a failed key check writes false to the
		// setting.
		boolean movieFeature = checkMovieKey() && SettingUtil.getInstance().getMovieFeature(this);
		setMovieFeature(movieFeature);

		// Set last, so the setup in onWindowFocusChanged runs only after creation has fully
		// completed.
		afterCreate = true;

		refreshMenu();
	}

	private void refreshMenu() {
		// Reads colours and team numbers from SettingUtil and pushes them to both team buttons,
		// the line overlay and the field background. onCreate calls it, and so does every
		// colour-picker result, so a new colour setting only shows once it is applied here.
		int color1 = SettingUtil.getInstance().getMovablePointColor(this, PLAYER1);
		int textColor1 = SettingUtil.getInstance().getMovablePointTextColor(this, PLAYER1);
		int color2 = SettingUtil.getInstance().getMovablePointColor(this, PLAYER2);
		int textColor2 = SettingUtil.getInstance().getMovablePointTextColor(this, PLAYER2);
		int colorBall = SettingUtil.getInstance().getMovablePointColor(this, BALL);
		int lineColor = SettingUtil.getInstance().getLineColor(this);
		int bgColor = SettingUtil.getInstance().getBackgroundColor(this);
		Integer number1 = SettingUtil.getInstance().getMovablePointNumber(this, PLAYER1);
		Integer number2 = SettingUtil.getInstance().getMovablePointNumber(this, PLAYER2);

		NewMovablePointButton newMovablePointButton1 = menuView.getAddButton(0);
		newMovablePointButton1.setPointColor(color1);
		newMovablePointButton1.setTextColor(textColor1);
		newMovablePointButton1.setNumber(number1);

		NewMovablePointButton newMovablePointButton2 = menuView.getAddButton(1);
		newMovablePointButton2.setPointColor(color2);
		newMovablePointButton2.setTextColor(textColor2);
		newMovablePointButton2.setNumber(number2);

		lineOverlay.setDrawColor(lineColor);
		bitmapOverlay.setFieldColor(bgColor);

		TextView lineView = (TextView) findViewById(R.id.line);
		TextView ballView = (TextView) findViewById(R.id.ball);
		// Each icon is a copy of its drawable tinted with the chosen colour by ImageManager, then
		// set as the top compound drawable of its text view.
		Bitmap lineBitmap = ImageManager.getInstance().getColorImage(BoardActivity.this, R.drawable.ic_action_line, lineColor);
		lineView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), lineBitmap), null, null);
		Bitmap ballBitmap = ImageManager.getInstance().getColorImage(BoardActivity.this, R.drawable.ic_action_ball, colorBall);
		ballView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), ballBitmap), null, null);

		TextView lineColorView = (TextView) findViewById(R.id.line_color);
		Bitmap lineColorBitmap = ImageManager.getInstance().getColorImage(BoardActivity.this, R.drawable.select_color, lineColor);
		lineColorView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), lineColorBitmap), null, null);

		TextView ballColorView = (TextView) findViewById(R.id.ball_color);
		Bitmap ballColorBitmap = ImageManager.getInstance().getColorImage(BoardActivity.this, R.drawable.select_color, colorBall);
		ballColorView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(getResources(), ballColorBitmap), null, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The point and line lists are cast to Serializable, so their runtime list type must be
		// serializable. The sub menu id is written only when a sub menu is open, which lets
		// onCreate read the -1 default as "none".
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_SHOW_MENU, showMenu);
		outState.putSerializable(STATE_LINE, (Serializable) lineOverlay.getList());
		outState.putSerializable(STATE_MOVABLE_POINT, (Serializable) movablePointOverlay.getList());
		outState.putBoolean(STATE_LOCK, bitmapOverlay.isLock());
		outState.putString("selected_code", selectedCode);
		outState.putString("store_type", storeType);
		if (showSubMenu != null) {
			outState.putInt(STATE_SUBMENU, showSubMenu);
		}
	}

	/**
	 * 画面をクリアします。
	 */
	public void clear() {
		// Empties points, lines and the menu, then rotates by the difference from the current
		// angle. In portrait at angle a it passes -a; in landscape it passes -a + ROTATE_270.
		movablePointOverlay.clear();
		lineOverlay.clear();
		menuView.clear();
		touchEventView.invalidate();
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			bitmapOverlay.rotate(-bitmapOverlay.getAngle() + ROTATE_270);
		} else {
			bitmapOverlay.rotate(-bitmapOverlay.getAngle());
		}
		// The scale is recomputed before adjustZoom, which can only raise it to the minimum.
		bitmapOverlay.changeScale(true);
		adjustZoom();
		// adjustCenter reads the centre stored earlier in SettingUtil. saveFieldState runs after
		// it, so the new centre is stored only once the view has been placed.
		adjustCenter();
		bitmapOverlay.adjustLeftTop();
		saveFieldState();
	}

	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// The first window focus arrives after layout, so touchEventView already has its real
		// width and height. adjustCenter and menuView.layout both depend on those sizes.
		super.onWindowFocusChanged(hasFocus);

		// 画面構成が全て完了してから、向きやスケールを設定します。
		// 一度だけ実行するため、フラグをfalseにします。
		if(!afterCreate){
			return;
		}
		afterCreate = false;

		// このメソッドはスケール変更するため、１度しか実行しないこと。
		if (bitmapOverlay.getScale() == 0) {
			bitmapOverlay.changeScale(true);
		}
		adjustZoom();
		adjustCenter();
		bitmapOverlay.adjustLeftTop();
		saveFieldState();
		menuView.layout(touchEventView);

		// The view is marked initialised only after scale, centre and menu layout are set, and
		// then it is repainted.
		touchEventView.setInit(true);
		touchEventView.invalidate();

		// The movie import task is started only while no playback or recording is running.
		if (!movie.isPlay() && !movie.isRec()) {
			DbImportTask task = new DbImportTask(BoardActivity.this, getString(R.string.processing), false);
			task.setStoreType(STORE_TYPE_MOVIE);
			task.execute();
		}
	}

	/**
	 * ズームを調整します。
	 */
	public void adjustZoom() {
		// Only raises the scale. Example: with a minimum of 0.5, a scale of 0.3 becomes 0.5, while
		// 0.8 is left as it is.
		if (bitmapOverlay.getScale() < bitmapOverlay.getMinScale()) {
			bitmapOverlay.setScale(bitmapOverlay.getMinScale());
		}
	}

	/**
	 * 画面中心を調整します。
	 */
	public void adjustCenter() {
		// Both stored coordinates must exist. The stored court point is converted to display
		// coordinates with the left-top at zero, and the left-top is then shifted so that point
		// sits at the view centre. Example: in a 1080×1920 view, a display point of (600, 1000)
		// gives a left-top of (-60, -40).
		Integer centerX = SettingUtil.getInstance().getBmpCenterX(this);
		Integer centerY = SettingUtil.getInstance().getBmpCenterY(this);
		if (centerX != null && centerY != null) {
			bitmapOverlay.setLeftTopX(0);
			bitmapOverlay.setLeftTopY(0);

			int dispCenterX = bitmapOverlay.getDispX(centerX, centerY);
			int dispCenterY = bitmapOverlay.getDispY(centerX, centerY);

			bitmapOverlay.setLeftTopX(touchEventView.getWidth() / 2);
			bitmapOverlay.setLeftTopY(touchEventView.getHeight() / 2);

			bitmapOverlay.setLeftTopX(-dispCenterX + (touchEventView.getWidth() / 2));
			bitmapOverlay.setLeftTopY(-dispCenterY + (touchEventView.getHeight() / 2));
		}
	}

	/**
	 * メニュー表示フラグを変更します。
	 */
	public void changeShowMenu() {
		// Advances both flippers together and inverts showMenu. onCreate, the menu key and the
		// back key all call it, so the flag and the flipper children stay matched.
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.newbutton_flipper);
		viewFlipper.showNext();

		ViewFlipper menuFlipper2 = (ViewFlipper) findViewById(R.id.menu_flipper);
		menuFlipper2.showNext();

		showMenu = !showMenu;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key only toggles the menus. Returning false means no options menu is shown.
		changeShowMenu();
		return false;
	}

	/**
	 * アプリ内でイベントを伝搬させる時に使用します。
	 * @param event イベント
	 */
	public void fireEvent(Event event) {
		// Central dispatch for events raised inside the app. ROTATE turns the field by ROTATE_90,
		// clamps the zoom, recentres on the stored centre, fixes the left-top, repaints and then
		// saves the new field state. Any event type without a case does nothing.
		switch (event.getEventType()) {
			case SELECT_POINT -> movablePointOverlay.selectMovablePoint((MovablePoint) event.getData());
			case LINE_DELETE -> {
				lineOverlay.clear();
				touchEventView.invalidate();
			}
			case CLEAR -> {
				clear();
				touchEventView.invalidate();
			}
			case REPAINT -> {
				touchEventView.invalidate();
			}
			case ROTATE -> {
				bitmapOverlay.rotate(ROTATE_90);
				adjustZoom();
				adjustCenter();
				bitmapOverlay.adjustLeftTop();
				touchEventView.invalidate();
				saveFieldState();
			}
			case REVERT -> {
				lineOverlay.undo();
				touchEventView.invalidate();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result is ignored. For the colour picker, selectedCode decides which setting
		// is written, and a missing colour extra defaults to 0.
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		if (requestCode == REQ_COLOR_PICKER) {
			int color = data.getIntExtra(ColorPicker.SELECTED_COLOR, 0);
			SettingUtil.getInstance().set(this, selectedCode, color);
			refreshMenu();
			touchEventView.invalidate();
		} else if (requestCode == REQ_EDIT_TEAM1) {
			// After editing a team, its member list is reloaded and that team's button cursor goes
			// back to the first member.
			menuView.setMembers(0);
			NewMovablePointButton button1 = menuView.getAddButton(0);
			button1.setMemberCursor(0);
			menuView.invalidate();
		} else if (requestCode == REQ_EDIT_TEAM2) {
			menuView.setMembers(1);
			NewMovablePointButton button2 = menuView.getAddButton(1);
			button2.setMemberCursor(0);
			menuView.invalidate();
		} else if (requestCode == REQ_SELECT_IMAGE) {
			try {
				// The picked image is decoded and stored through the DAO. The court setting
				// switches to SELECT_IMAGE only when the save succeeds. Any exception in this
				// block shows the cant_open_image toast.
				InputStream inputStream = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				BitmapDataDao dao = new BitmapDataDao(this);
				boolean isSave = dao.save(bitmap);
				if (isSave) {
					SettingUtil.getInstance().setCourt(this, BoardActivity.SELECT_IMAGE);
					bitmapOverlay.setBitmap(bitmap);
					touchEventView.invalidate();
				} else {
					Toast.makeText(this, getString(R.string.cant_compress_image), Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				Toast.makeText(this, getString(R.string.cant_open_image), Toast.LENGTH_LONG).show();
			}
		} else if (requestCode == REQ_IMPORT) {
			// storeType, set before the chooser was opened, tells FileUtil whether it is loading a
			// state file or a movie file.
			FileUtil.importFile(this, storeType, data.getData());
			touchEventView.invalidate();
		} else if (requestCode == REQ_EXPORT) {
			// Export, capture and share all use the file path of the URI returned by the chooser.
			String path = data.getData().getPath();
			FileUtil.exportFile(this, storeType, path);
		} else if (requestCode == REQ_CAPTURE) {
			String path = data.getData().getPath();
			Capture.capture(this, touchEventView, path);
		} else if (requestCode == REQ_SHARE) {
			String path = data.getData().getPath();
			Capture.share(this, path);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 下位メニュー表示中に戻るを押した場合は下位メニューを閉じます。
		if (keyCode == KeyEvent.KEYCODE_BACK && !showMenu) {
			changeShowMenu();
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && showSubMenu != null) {
			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_menu);
			viewFlipper.setInAnimation(BoardActivity.this, R.anim.horizontal_open_left);
			viewFlipper.setOutAnimation(BoardActivity.this, R.anim.horizontal_close_left);
			viewFlipper.showPrevious();
			showSubMenu = null;
			((TextView) findViewById(R.id.sub_text)).setText(R.string.menu);
			// Lineモードの解除
			lineOverlay.setDrawMode(false);
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && (movie.isPlay() || movie.isRec())) {
			// After stopping the movie there is no return, so the back key still goes on to the
			// default handling.
			movie.stop();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void fieldClear() {
		// Asks for confirmation first; only the OK button raises a CLEAR event.
		new AlertDialog.Builder(BoardActivity.this).setMessage(R.string.confirm_clear_field).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				fireEvent(new Event(EventType.CLEAR));
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	private void openCourtChangeDialog() {
		// The court_drawable and court arrays are read as parallel lists. The stored court's index
		// in court_drawable preselects the same row, and no match leaves row 0. Choosing
		// SELECT_IMAGE opens the image picker, and the setting changes only after onActivityResult
		// saves the image.
		String court = SettingUtil.getInstance().getCourt(BoardActivity.this);
		final String[] courtDrawable = getResources().getStringArray(R.array.court_drawable);

		courtIndex = 0;
		int i = 0;
		for (String drawable : courtDrawable) {
			if (court.equals(drawable)) {
				courtIndex = i;
				break;
			}
			i++;
		}

		new AlertDialog.Builder(BoardActivity.this).setSingleChoiceItems(R.array.court, courtIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				BoardActivity.this.courtIndex = which;
			}
		}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String drawable = courtDrawable[BoardActivity.this.courtIndex];
				if (drawable.equals(SELECT_IMAGE)) {
					Intent selectIntent = new Intent();
					selectIntent.setType("image/*");
					selectIntent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(selectIntent, REQ_SELECT_IMAGE);
				} else {
					int id = getCourtResId(drawable);
					SettingUtil.getInstance().setCourt(BoardActivity.this, drawable);
					bitmapOverlay.setBitmap(id);
					touchEventView.invalidate();
				}
			}
		}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * コート文字列に応じたBitmapのId（Int）を取得します。
	 * @param drawable コート文字列
	 * @return コートのBitmapのリソースId
	 */
	public int getCourtResId(String drawable) {
		// Reflection looks up a static field with this name in R.drawable. Any failure, such as a
		// name with no matching field, falls back to R.drawable.soccer.
		Integer id = null;
		try {
			id = (Integer) R.drawable.class.getField(drawable).get(null);
		} catch (Exception e) {
			// no process
		}
		return id != null ? id : R.drawable.soccer;
	}

	public void onClick(View v) {
		// Shared click handler. The line, ball and tools buttons flip to the sub menu only when
		// none is open; switching between them just swaps the visible panel and the title. Opening
		// the line menu turns draw mode on, and the back key turns it off.
		int viewId = v.getId();

		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.main_menu);
		View lineMenu = findViewById(R.id.line_sub_menu);
		View ballMenu = findViewById(R.id.ball_sub_menu);
		View toolMenu = findViewById(R.id.tools_sub_menu);
		TextView menuName = (TextView) findViewById(R.id.sub_text);

		if (viewId == R.id.line
				|| viewId == R.id.ball
				|| viewId == R.id.tools) {
			if (showSubMenu == null) {
				viewFlipper.setInAnimation(BoardActivity.this, R.anim.horizontal_open_right);
				viewFlipper.setOutAnimation(BoardActivity.this, R.anim.horizontal_close_right);
				viewFlipper.showNext();
			}
			showSubMenu = viewId;
		}

		switch (viewId) {
			case R.id.line -> {
				menuName.setText(R.string.line);
				setViewVisible(lineMenu, true);
				setViewVisible(ballMenu, false);
				setViewVisible(toolMenu, false);
				lineOverlay.setDrawMode(true);
			}
			case R.id.ball -> {
				menuName.setText(R.string.ball);
				setViewVisible(lineMenu, false);
				setViewVisible(ballMenu, true);
				setViewVisible(toolMenu, false);
			}
			case R.id.tools -> {
				menuName.setText(R.string.tools);
				setViewVisible(lineMenu, false);
				setViewVisible(ballMenu, false);
				setViewVisible(toolMenu, true);
			}
			case R.id.line_color -> {
				int color = SettingUtil.getInstance().getLineColor(this);
				startColorPicker(SETTING_LINE_COLOR, color);
			}
			case R.id.line_undo -> {
				if (!movie.isPlay()) {
					fireEvent(new Event(EventType.REVERT));
				} else {
					Toast.makeText(this, R.string.cant_delete_line, Toast.LENGTH_SHORT).show();
				}
			}
			case R.id.line_delete -> {
				if (!movie.isPlay()) {
					fireEvent(new Event(EventType.LINE_DELETE));
				} else {
					Toast.makeText(this, R.string.cant_delete_line, Toast.LENGTH_SHORT).show();
				}
			}
			case R.id.ball_add -> {
				if (!movie.isPlay()) {
					// The new ball is placed at the court coordinates under the centre of the view
					// and takes the stored BALL colour.
					int centerX = bitmapOverlay.getBmpX(touchEventView.getWidth() / 2, touchEventView.getHeight() / 2);
					int centerY = bitmapOverlay.getBmpY(touchEventView.getWidth() / 2, touchEventView.getHeight() / 2);
					MovablePoint moving = new MovablePoint(centerX, centerY);
					int color = SettingUtil.getInstance().getMovablePointColor(this, BALL);
					moving.setColor(color);
					movablePointOverlay.add(moving);
					fireEvent(new Event(EventType.REPAINT));
				} else {
					Toast.makeText(this, R.string.cant_add_ball, Toast.LENGTH_SHORT).show();
				}
			}
			case R.id.ball_color -> {
				int color = SettingUtil.getInstance().getMovablePointColor(this, BALL);
				startColorPicker(SETTING_BALL_COLOR, color);
			}
			case R.id.field_rotate -> {
				fireEvent(new Event(EventType.ROTATE));
			}
			case R.id.capture -> {
				if (PermissionUtil.hasPermissionOrRequestPermission(this, REQ_PERMISSION_CAPTURE)) {
					capture();
				}
			}
			case R.id.share -> {
				if (PermissionUtil.hasPermissionOrRequestPermission(this, REQ_PERMISSION_SHARE)) {
					share();
				}
			}
			case R.id.movie -> {
				// With a valid key the movie button toggles the feature; without one it asks the
				// user to install the key package.
				if (checkMovieKey()) {
					boolean isPresent = SettingUtil.getInstance().getMovieFeature(this);
					setMovieFeature(!isPresent);
				} else {
					openMovieKeyDialog();
				}
			}
			case R.id.action_play -> {
				movie.play();
			}
			case R.id.action_rec -> {
				movie.rec();
			}
			case R.id.action_stop -> {
				movie.stop();
			}
			case R.id.save -> {
				if (PermissionUtil.hasPermissionOrRequestPermission(this, REQ_PERMISSION_SAVE)) {
					storeType = STORE_TYPE_STATE;
					exportFile();
				}
			}
			case R.id.file -> {
				if (PermissionUtil.hasPermissionOrRequestPermission(this, REQ_PERMISSION_FILE)) {
					storeType = STORE_TYPE_STATE;
					importFile();
				}
			}
		}
	}

	/**
	 * Permission request codes. Each maps back to its action in onRequestPermissionsResult.
	 */
	private static final int REQ_PERMISSION_CAPTURE = 100;
	private static final int REQ_PERMISSION_SHARE = 101;
	private static final int REQ_PERMISSION_SAVE = 102;
	private static final int REQ_PERMISSION_FILE = 103;
	private static final int REQ_PERMISSION_SAVE_MOVIE = 104;
	private static final int REQ_PERMISSION_LOAD_MOVIE = 105;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first grant result is checked; an empty or denied result runs nothing.
		if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
			switch (requestCode) {
				case REQ_PERMISSION_CAPTURE:
					capture();
					break;
				case REQ_PERMISSION_SHARE:
					share();
					break;
				case REQ_PERMISSION_SAVE:
					storeType = STORE_TYPE_STATE;
					exportFile();
					break;
				case REQ_PERMISSION_FILE:
					storeType = STORE_TYPE_STATE;
					importFile();
					break;
				case REQ_PERMISSION_SAVE_MOVIE:
					storeType = STORE_TYPE_MOVIE;
					exportFile();
					break;
				case REQ_PERMISSION_LOAD_MOVIE:
					storeType = STORE_TYPE_MOVIE;
					importFile();
					break;
			}
		}
	}

	private void showHelpMessage() {
		new AlertDialog.Builder(BoardActivity.this).setMessage(R.string.help_message).setPositiveButton(R.string.ok, null).show();
	}

	private void setViewVisible(View view, boolean isPresent) {
		// Hidden views get 0×0 layout params and INVISIBLE, which hides them and also frees their
		// space. Shown views get full width and the given height.
		setViewVisible(view, isPresent, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void setViewVisible(View view, boolean isPresent, int height) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		params.width = 0;
		if (isPresent) {
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = height;
			view.setLayoutParams(params);
			view.setVisibility(View.VISIBLE);
		} else {
			params.width = 0;
			params.height = 0;
			view.setLayoutParams(params);
			view.setVisibility(View.INVISIBLE);
		}
	}

	private void setMovieFeature(boolean isPresent) {
		View movieMenu = findViewById(R.id.movie_menu);
		setViewVisible(movieMenu, isPresent);

		// Example: a density of 0.75 is raised to 1, so the separator is 1 px high; a density of 2
		// makes it 2 px high.
		float density = getResources().getDisplayMetrics().density;
		if (density < 1) {
			density = 1;
		}
		View movieMenuSeparator = findViewById(R.id.movie_menu_separator);
		setViewVisible(movieMenuSeparator, isPresent, (int) density);
		SettingUtil.getInstance().setMovieFeature(this, isPresent);
	}

	/**
	 * {@link org.telnotix.colorpicker.ColorPicker}を開きます。
	 * 各設定値のKeyと初期表示する色を指定します。
	 * @param selectedCode 各設定値のKey
	 * @param color        初期表示する色
	 */
	public void startColorPicker(String selectedCode, int color) {
		// selectedCode is stored before launching, so onActivityResult knows which setting the
		// chosen colour belongs to.
		this.selectedCode = selectedCode;
		Intent intent = new Intent(this, ColorPicker.class);
		intent.putExtra(ColorPicker.SELECTED_COLOR, color);
		startActivityForResult(intent, REQ_COLOR_PICKER);
	}

	/**
	 * 指定したチームのメンバー編集画面（{@link org.telnotix.board.team.EditTeamActivity}）を開きます。
	 * @param index チームのインデックス
	 */
	public void editTeam(int index) {
		// The team index is sent as a string. Only indexes 0 and 1 start the editor, each with its
		// own request code.
		Intent intent = new Intent(this, EditTeamActivity.class);
		intent.putExtra(EditTeamActivity.TEAM_ID, String.valueOf(index));
		switch (index) {
			case 0:
				startActivityForResult(intent, REQ_EDIT_TEAM1);
				break;
			case 1:
				startActivityForResult(intent, REQ_EDIT_TEAM2);
				break;
		}
	}

	/**
	 * 画面の設定値を{@link org.telnotix.board.SettingUtil}経由で永続化します。
	 */
	public void saveFieldState() {
		// Writes the angle, scale and bitmap centre, which onCreate and adjustCenter read back on
		// the next start.
		SettingUtil.getInstance().setAngle(this, bitmapOverlay.getAngle());
		SettingUtil.getInstance().setScale(this, bitmapOverlay.getScale());
		SettingUtil.getInstance().setBmpCenterX(this, bitmapOverlay.getCenterX());
		SettingUtil.getInstance().setBmpCenterY(this, bitmapOverlay.getCenterY());
	}

	/**
	 * Either STORE_TYPE_STATE or STORE_TYPE_MOVIE. It is set just before importFile or exportFile
	 * and kept in the saved state, because onActivityResult reads it when the chooser returns.
	 */
	private String storeType = STORE_TYPE_STATE;

	/**
	 * 状態ファイルのインポートを実行します。
	 */
	public void importFile() {
		Intent intent = new Intent(this, FileChooser.class);
		List<String> select = new ArrayList<String>();
		// The chooser gets a one-entry extension filter for the current store type; any other
		// store type leaves the list empty.
		if (storeType.equals(STORE_TYPE_STATE)) {
			select.add(STATUS_EXTENSION);
		} else if (storeType.equals(STORE_TYPE_MOVIE)) {
			select.add(MOVIE_EXTENSION);
		}
		intent.putExtra(FileChooser.EXTENSION, (Serializable) select);
		intent.putExtra(FileChooser.START_DIR, FileUtil.getSportsBoardPath());
		startActivityForResult(intent, REQ_IMPORT);
	}

	/**
	 * 状態ファイルのエクスポートを実行します。
	 */
	public void exportFile() {
		List<String> select = new ArrayList<String>();
		if (storeType.equals(STORE_TYPE_STATE)) {
			select.add(STATUS_EXTENSION);
		} else if (storeType.equals(STORE_TYPE_MOVIE)) {
			select.add(MOVIE_EXTENSION);
		}

		Date now = new Date();
		// The default file name is the current time formatted as 14 digits, from year down to
		// seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

		Intent intent = new Intent(this, FileChooser.class);
		intent.putExtra(FileChooser.FILE_SAVE, true);
		intent.putExtra(FileChooser.EXTENSION, (Serializable) select);
		intent.putExtra(FileChooser.START_DIR, FileUtil.getSportsBoardPath());
		intent.putExtra(FileChooser.START_FILE, sdf.format(now));
		startActivityForResult(intent, REQ_EXPORT);
	}

	/**
	 * 画面キャプチャ（PNG）ファイルを保存します。
	 */
	public void capture() {
		// Opens the chooser in save mode with the capture extension. The result path is handed to
		// Capture.capture together with the touch view.
		List<String> select = new ArrayList<String>();
		select.add(CAPTURE_EXTENSION);
		Date now = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		Intent intent = new Intent(this, FileChooser.class);
		intent.putExtra(FileChooser.FILE_SAVE, true);
		intent.putExtra(FileChooser.EXTENSION, (Serializable) select);
		intent.putExtra(FileChooser.START_DIR, FileUtil.getSportsBoardPath());
		intent.putExtra(FileChooser.START_FILE, sdf.format(now));
		startActivityForResult(intent, REQ_CAPTURE);
	}

	/**
	 * 画像・動画・状態・チームのファイルを共有します。
	 */
	public void share() {
		// Opens the chooser without FILE_SAVE, filtered to all four file kinds, so the user picks
		// an existing file to share.
		List<String> select = new ArrayList<String>();
		select.add(CAPTURE_EXTENSION);
		select.add(MOVIE_EXTENSION);
		select.add(STATUS_EXTENSION);
		select.add(TEAM_EXTENSION);
		Intent intent = new Intent(this, FileChooser.class);
		intent.putExtra(FileChooser.EXTENSION, (Serializable) select);
		intent.putExtra(FileChooser.START_DIR, FileUtil.getSportsBoardPath());
		startActivityForResult(intent, REQ_SHARE);
	}

	/**
	 * Keyパッケージがインストールされ、本体と署名が一致するかをチェックします。
	 * @return 検証結果
	 */
	public boolean checkMovieKey() {
		// Compares the first signature of this app's package with the first signature of
		// MOVIE_KEY. The result is true only when both exist and their char strings are equal. A
		// missing key package, or no signature on either side, gives false.
		boolean result = false;
		PackageManager manager = getPackageManager();
		String sig1 = null;
		String sig2 = null;

		try {
			String pack = BoardActivity.class.getPackage().getName();
			PackageInfo info = manager.getPackageInfo(pack, PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures != null && signatures.length > 0) {
				sig1 = signatures[0].toCharsString();
			}
		} catch (NameNotFoundException e) {
			sig1 = null;
		}
		try {
			PackageInfo info = manager.getPackageInfo(MOVIE_KEY, PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures != null && signatures.length > 0) {
				sig2 = signatures[0].toCharsString();
			}
			if (sig1 != null && sig1.equals(sig2)) {
				result = true;
			}
		} catch (NameNotFoundException e) {
			// Keyパッケージ未インストール
		}
		return result;
	}

	/**
	 * Keyパッケージのインストールをユーザーに促すメッセージを表示し、ユーザーの選択に応じてKeyパッケージのインストールを行います。
	 */
	public void openMovieKeyDialog() {
		// OK sends a view intent for the key package's market details URI; cancel just closes the
		// dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(BoardActivity.this);
		builder.setMessage(R.string.movie_install);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("market://details?id=" + MOVIE_KEY);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				BoardActivity.this.startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}

	/**
	 * 画面を再表示します。
	 */
	public void invalidate() {
		// Repaints every overlay by invalidating the touch view that draws them.
		touchEventView.invalidate();
	}

	public MovablePointOverlay getMovablePointOverlay() {
		return movablePointOverlay;
	}

	public LineOverlay getLineOverlay() {
		return lineOverlay;
	}

	public BitmapOverlay getBitmapOverlay() {
		return bitmapOverlay;
	}
}
