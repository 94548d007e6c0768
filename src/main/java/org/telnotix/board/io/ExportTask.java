/*
 * Writes the board's state or movie as a line-based text document, leaving where the lines go to
 * subclasses through println. doInBackground calls isValid, then init, then println for a header,
 * a settings section and one section per entity list, and finally endProcess; finallyProcess runs
 * in every case, including the early false returns before init. Each entity section is a tag, the
 * class's canonical name, a Serializer header row and one encoded row per object, followed by a
 * blank line. Failures become an error message that onPostExecute shows.
 */
package org.telnotix.board.io;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.BoardActivity;
import org.telnotix.board.Constants;
import org.telnotix.board.R;
import org.telnotix.board.SettingUtil;
import org.telnotix.board.dao.DatabaseOpenHelper;
import org.telnotix.board.entity.Line;
import org.telnotix.board.entity.LinePoint;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.movie.Movie;
import org.telnotix.board.movie.MovieLog;
import org.telnotix.util.Serializer;
import org.telnotix.util.task.ProgressDialogTask;

public abstract class ExportTask extends ProgressDialogTask<String, Boolean> implements Constants, IOConstants{

	protected final String EMPTY = "";
	
	protected Context context = null;
	/**
	 * Selects the source: the running BoardActivity for the state type, or the Movie singleton for
	 * the movie type; any other value writes the section headings with no rows.
	 */
	protected String storeType = null;
	/**
	 * Set only when an exception ends doInBackground.
	 */
	protected String errorMessage = null;
	
	public ExportTask(Context context, String message, boolean cancelable) {
		super(context, message, cancelable);
		this.context = context;
	}

	public void setStoreType(String storeType){
		this.storeType = storeType;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected Boolean doInBackground(String... params) {
		BoardActivity activity = null;
		Movie movie = Movie.getInstance();
		try {
			// These early returns leave errorMessage null, so no error dialog follows.
			if(storeType == null) return false;
			if(!isValid()) return false;
			init();
			//write header
			println(TAG_SPORTSBOARD);
			// A missing package raises an exception, which the catch below turns into a failed
			// export.
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			println("package="+context.getPackageName());
			println("versionCode="+info.versionCode);
			println("versionName="+info.versionName);
			println("dbVersion="+DatabaseOpenHelper.DB_VERSION);
			println("storeType="+storeType);
			println(EMPTY);
			// A state export casts the context, so it must be the BoardActivity that owns the
			// overlays.
			if(storeType.equals(STORE_TYPE_STATE)) {
				//store sports board running state
				activity = (BoardActivity)context;
			}
			println(TAG_SETTING);
			println(SETTING_COURT+"="+SettingUtil.getInstance().getCourt(context));
			println(SETTING_ORIENTATION+"="+SettingUtil.getInstance().getOrientation(context));
			println(SETTING_BITMAP_ANGLE+"="+SettingUtil.getInstance().getAngle(context));
			println(SETTING_SCALE+"="+SettingUtil.getInstance().getScale(context));
			println(SETTING_BMPCENTER_X+"="+SettingUtil.getInstance().getBmpCenterX(context));
			println(SETTING_BMPCENTER_Y+"="+SettingUtil.getInstance().getBmpCenterY(context));
			println(SETTING_PLAYER1_COLOR+"="+SettingUtil.getInstance().getMovablePointColor(context, PLAYER1));
			println(SETTING_PLAYER2_COLOR+"="+SettingUtil.getInstance().getMovablePointColor(context, PLAYER2));
			println(SETTING_PLAYER1_TEXT_COLOR+"="+SettingUtil.getInstance().getMovablePointTextColor(context, PLAYER1));
			println(SETTING_PLAYER2_TEXT_COLOR+"="+SettingUtil.getInstance().getMovablePointTextColor(context, PLAYER2));
			println(SETTING_BALL_COLOR+"="+SettingUtil.getInstance().getMovablePointColor(context, BALL));
			println(SETTING_LINE_COLOR+"="+SettingUtil.getInstance().getLineColor(context));
			println(SETTING_BACKGROUND_COLOR+"="+SettingUtil.getInstance().getBackgroundColor(context));
			println(SETTING_PLAYER1_NUMBER+"="+SettingUtil.getInstance().getMovablePointNumber(context, PLAYER1));
			println(SETTING_PLAYER2_NUMBER+"="+SettingUtil.getInstance().getMovablePointNumber(context, PLAYER2));
			println(EMPTY);
			println(TAG_MOVABLEPOINT);
			// The same field list drives both the header row and each encode call, keeping the
			// columns aligned with the row values.
			List<String> mpHeader = Serializer.header(MovablePoint.class);
			println(MovablePoint.class.getCanonicalName());
			println(Serializer.header(mpHeader));
			List<MovablePoint> mpList = null;
			if(storeType.equals(STORE_TYPE_STATE)) {
				mpList = activity.getMovablePointOverlay().getList();
			}else if(storeType.equals(STORE_TYPE_MOVIE)){
				mpList = movie.getInitMovablePoint();
			}
			// A null list, as with an unknown store type, still leaves the tag, class name and
			// header lines in the output.
			if(mpList != null){
				for(MovablePoint mp : mpList){
					String str = Serializer.encode(mp, mpHeader);
					println(str);
				}
			}
			println(EMPTY);
			println(TAG_LINE);
			List<String> lineHeader = Serializer.header(Line.class);
			println(Line.class.getCanonicalName());
			println(Serializer.header(lineHeader));
			List<Line> lineList = null ;
			if(storeType.equals(STORE_TYPE_STATE)) {
				lineList = activity.getLineOverlay().getList();
			}else if(storeType.equals(STORE_TYPE_MOVIE)){
				lineList = movie.getInitLine();
			}
			if(lineList != null){
				for(Line ls : lineList){
					String str = Serializer.encode(ls, lineHeader);
					println(str);
				}
			}
			println(EMPTY);
			println(TAG_LINEPOINT);
			List<String> lineptHeader = Serializer.header(LinePoint.class);
			println(LinePoint.class.getCanonicalName());
			println(Serializer.header(lineptHeader));
			List<LinePoint> lineptList = null;
			if(storeType.equals(STORE_TYPE_STATE)) {
				// Line points are flattened in overlay order: line A with 2 points and line B with
				// 3 give 5 rows, A's first.
				lineptList = new ArrayList<LinePoint>();
				for(Line line : activity.getLineOverlay().getList()){
					lineptList.addAll(line.getPoints());
				}
			}else if(storeType.equals(STORE_TYPE_MOVIE)){
				lineptList = movie.getInitLinePoint();
			}
			if(lineptList != null){
				for(LinePoint point : lineptList){
					String str = Serializer.encode(point, lineptHeader);
					println(str);
				}
			}
			println(EMPTY);
			
			// Only movie exports add the playing sections and the movie log.
			if(storeType.equals(STORE_TYPE_MOVIE)){
				println(TAG_MOVABLEPOINT_PLAYING);
				List<String> movableHeader = Serializer.header(MovablePoint.class);
				println(MovablePoint.class.getCanonicalName());
				println(Serializer.header(movableHeader));
				List<MovablePoint> list = movie.getPlayingMovablePoint();
				if(list != null){
					for (MovablePoint item : list) {
						String str = Serializer.encode(item, movableHeader);
						println(str);
					}
				}
				println(EMPTY);
				println(TAG_LINE_PLAYING);
				lineHeader = Serializer.header(Line.class);
				println(Line.class.getCanonicalName());
				println(Serializer.header(lineHeader));
				List<Line> lines = movie.getPlayingLine();
				if(lines != null){
					for (Line item : lines) {
						String str = Serializer.encode(item, lineHeader);
						println(str);
					}
				}
				println(EMPTY);
				println(TAG_LINEPOINT_PLAYING);
				lineptHeader = Serializer.header(LinePoint.class);
				println(LinePoint.class.getCanonicalName());
				println(Serializer.header(lineptHeader));
				List<LinePoint> pointList = movie.getPlayingLinePoint();
				if(pointList != null){
					for (LinePoint item : pointList) {
						String str = Serializer.encode(item, lineptHeader);
						println(str);
					}
				}
				println(EMPTY);
				println(TAG_MOVIE_LOG);
				List<String> logHeader = Serializer.header(MovieLog.class);
				println(MovieLog.class.getCanonicalName());
				println(Serializer.header(logHeader));
				if(movie.getMovieLogs() != null){
					for (MovieLog item : movie.getMovieLogs()) {
						String str = Serializer.encode(item, logHeader);
						println(str);
					}
				}
				println(EMPTY);
			}
			endProcess();
		} catch (Exception e) {
			// The localized error text is followed on a new line by the exception's class and
			// message.
			errorMessage = context.getString(R.string.error_occured) +"\n"+ e.toString();
			return false;
		} finally {
			finallyProcess();
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// The warning toast appears whenever the court setting is the selected-image value,
		// whether or not the export succeeded.
		if(SettingUtil.getInstance().getCourt(context).equals(BoardActivity.SELECT_IMAGE)){
			Toast.makeText(context, R.string.not_export_background_image, Toast.LENGTH_LONG).show();
		}
		if(!result && errorMessage != null){
			FileUtil.showErrorDialog(context, errorMessage);
		}
	}

	/**
	 * Returning false stops the export before init.
	 */
	protected abstract boolean isValid() throws Exception;

	protected abstract void init() throws Exception;

	/**
	 * Receives each output line in order; an empty string marks a section break.
	 */
	protected abstract void println(String str);

	/**
	 * Called only when every line was written without an exception.
	 */
	protected abstract void endProcess() throws Exception;
	
	/**
	 * Runs after every attempt, so it must cope with init never having run.
	 */
	protected abstract void finallyProcess();
	
	}
