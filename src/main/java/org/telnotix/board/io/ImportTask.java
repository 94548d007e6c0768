package org.telnotix.board.io;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.telnotix.board.BoardActivity;
import org.telnotix.board.Constants;
import org.telnotix.board.R;
import org.telnotix.board.SettingUtil;
import org.telnotix.board.dao.DatabaseOpenHelper;
import org.telnotix.board.dao.LineDao;
import org.telnotix.board.dao.MovablePointDao;
import org.telnotix.board.dao.MovieDataDao;
import org.telnotix.board.movie.Movie;
import org.telnotix.board.view.BitmapOverlay;
import org.telnotix.board.view.LineOverlay;
import org.telnotix.board.view.MovablePointOverlay;
import org.telnotix.util.CSVHandler;
import org.telnotix.util.Serializer;
import org.telnotix.util.task.ProgressDialogTask;

/**
 * Import Task executed in background
 */
public abstract class ImportTask extends ProgressDialogTask<String, Boolean>
    implements Constants, IOConstants {

  // Execution context
  protected Context context = null;

  // File type (state/movie)
  protected String storeType;

  // True if the current state is updated with the read data
  protected boolean updateCurrentState = false;

  // True if store the read data to MovieData
  protected boolean updateMovieData = false;

  // Error message
  protected String errorMessage = null;

  // SQLite database instance
  protected SQLiteDatabase db = null;
  // MovieData DAO
  protected MovieDataDao movieDao = new MovieDataDao();

  public ImportTask(Context context, String msg, boolean cancelable) {
    super(context, msg, cancelable);
    this.context = context;
  }

  /**
   * Set file type (state/movie)
   * @param storeType file type (state/movie)
   */
  public void setStoreType(String storeType) {
    this.storeType = storeType;
  }

  /**
   * @param updateCurrentState true if update current state
   */
  public void setUpdateCurrentState(boolean updateCurrentState) {
    this.updateCurrentState = updateCurrentState;
  }

  /**
   * @param updateMovieData true if update movieData table
   */
  public void setUpdateMovieData(boolean updateMovieData) {
    this.updateMovieData = updateMovieData;
  }

  /**
   * updateMovieData is ignored if file type is "state"
   *
   * @return true only if file type is movie & updateMovieData flag is true
   */
  protected boolean isUpdateMovieData() {
    return (storeType.equals(STORE_TYPE_MOVIE) && updateMovieData);
  }

  /**
   * Validation process executed in the beginning of the task
   * @return true if validation is success
   * @throws Exception
   */
  protected abstract boolean isValid() throws Exception;

  /**
   * Initialize process executed after validation
   * @throws Exception
   */
  protected abstract void init() throws Exception;

  /**
   * Read a line of the target IO data (file)
   * @return One line data (can be null if read to the end of the data)
   * @throws Exception
   */
  protected abstract String readLine() throws Exception;

  /**
   * Finalize process of the task
   * @throws Exception
   */
  protected abstract void endProcess() throws Exception;

  /**
   * Finalize process even if end with Exception
   */
  protected abstract void finallyProcess();

  /**
   * Read a line of the target IO data (file) and store it as movie data
   * if isUpdateMovieData() is true.
   * @return One line data (can be null if read to the end of the data)
   * @throws Exception
   */
  protected String readLineAndStore(SQLiteDatabase db) throws Exception {
    String line = readLine();
    if (isUpdateMovieData() && line != null) {
      movieDao.save(db, line);
    }
    return line;
  }

  @Override
  protected Boolean doInBackground(String... params) {

    DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
    db = helper.getWritableDatabase();
    db.beginTransaction();

    try {
      if (!isValid()) {
        // Invalid format of IO Data => break process
        return false;
      }
      init();

      if (isUpdateMovieData()) {
        // Clear stored movie data
        movieDao.delete(db);
      }

      boolean isFirst = true;
      String line = null;
      while ((line = readLineAndStore(db)) != null) {
        if (isFirst) {
          isFirst = false;
          if (!line.equals(TAG_SPORTSBOARD)) {

            // Not read data output by this app => break process
            errorMessage = context.getString(R.string.this_is_not_output_by);
            return false;
          }
        } else {
          if (line.length() == 0) {
            // Read the end of head line (storeType)
            break;
          } else if (line.contains("=")) {
            String[] tokens = line.split("=");
            if (tokens[0].equals("storeType")) {
              if (!tokens[1].equals(storeType)) {
                // Not found correct storeType => break process
                errorMessage = context.getString(R.string.invalid_file_format);
                return false;
              }
            }
          }
        }
      }
      Map<String,String> settingMap = null;
      List movablePointList = null;
      List lineList = null;
      List linePointList = null;
      List playingMovablePointList = null;
      List playingLineList = null;
      List playingLinePointList = null;
      List movieLogList = null;
      while ((line = readLineAndStore(db)) != null) {
        // Read a block of data
        if (line.length() == 0) {
          continue;
        }
        // Read a block of data until empty line
        List<String> dataList = new ArrayList<String>();
        while (true) {
          String data = readLineAndStore(db);

          if (data == null || data.length() == 0) {
            // No more data exists or End of a block of data
            break;
          } else {
            dataList.add(data);
          }
        }

        if (line.equals(TAG_SETTING)) {
          // Create settingMap
          settingMap = getSettingMap(dataList);
        } else if (line.equals(TAG_MOVABLEPOINT)) {
          // Create movablePointList
          movablePointList = createObjList(dataList);
        } else if (line.equals(TAG_LINE)) {
          // Create lineList
          lineList = createObjList(dataList);
        } else if (line.equals(TAG_LINEPOINT)) {
          // Create linePointList
          linePointList = createObjList(dataList);
        } else if (line.equals(TAG_MOVABLEPOINT_PLAYING)) {
          // Create playingMovablePointList
          playingMovablePointList = createObjList(dataList);
        } else if (line.equals(TAG_LINE_PLAYING)) {
          // Create playingLineList
          playingLineList = createObjList(dataList);
        } else if (line.equals(TAG_LINEPOINT_PLAYING)) {
          // Create playingLinePointList
          playingLinePointList = createObjList(dataList);
        } else if (line.equals(TAG_MOVIE_LOG)) {
          // Create movieLogList
          movieLogList = createObjList(dataList);
        }
      }

      BoardActivity ba = (BoardActivity)context;
      MovablePointOverlay pointOverlay = ba.getMovablePointOverlay();
      LineOverlay lineOverlay = ba.getLineOverlay();

      if (updateCurrentState) {
        // Update current state with the read data

        // Update settings (null means no element)
        if (settingMap == null) {
          settingMap = new LinkedHashMap<String,String>();
        }
        importSetting(context, db, settingMap);

        // Update movable points (null means no element)
        MovablePointDao movablePointDao = new MovablePointDao(context);
        movablePointDao.delete(db);
        if (movablePointList == null) {
          movablePointList = new ArrayList();
        }
        movablePointDao.insertMovablePoints(movablePointList, db);

        // Update lines (null means no element)
        LineDao lineDao = new LineDao(context);
        lineDao.delete(db);
        if (lineList == null) {
          lineList = new ArrayList();
        }
        lineDao.insertLines(lineList, db);

        // Update line points (null means no element)
        if (linePointList == null) {
          linePointList = new ArrayList();
        }
        lineDao.insertLinePoints(linePointList, db);

        // Refresh Overlays
        pointOverlay.load(db);
        lineOverlay.load(db);

      }

      if (storeType.equals(STORE_TYPE_MOVIE)) {
        Movie movie = Movie.getInstance();

        if (settingMap == null) {
          settingMap = new LinkedHashMap<String,String>();
        }
        movie.setInitSetting(settingMap);

        if (movablePointList == null) {
          movablePointList = new ArrayList();
        }
        movie.setInitMovablePoint(movablePointList);

        if (lineList == null) {
          lineList = new ArrayList();
        }
        movie.setInitLine(lineList);

        if (linePointList == null) {
          linePointList = new ArrayList();
        }
        movie.setInitLinePoint(linePointList);

        if (playingMovablePointList == null) {
          playingMovablePointList = new ArrayList();
        }
        movie.setPlayingMovablePoint(playingMovablePointList);

        if (playingLineList == null) {
          playingLineList = new ArrayList();
        }
        movie.setPlayingLine(playingLineList);

        if (playingLinePointList == null) {
          playingLinePointList = new ArrayList();
        }
        movie.setPlayingLinePoint(playingLinePointList);

        if (movieLogList == null) {
          movieLogList = new ArrayList();
        }
        movie.setMovieLogs(movieLogList);
      }

      endProcess();
      // End of transaction
      db.setTransactionSuccessful();

    } catch (Exception e) {
      e.printStackTrace();
      errorMessage = context.getString(R.string.error_occured)
          + "\n" + e.toString();
      // Rollback
      if (isUpdateMovieData()) {
        movieDao.delete(db);
      }
      return false;
    } finally {
      db.endTransaction();
      db.close();
      // Finalize process
      finallyProcess();
    }

    return true;
  }

  /**
   * Build setting map from List<String> setting
   * @param settingList setting list<String>
   * @return Setting map
   */
  private Map<String,String> getSettingMap(List<String> settingList) {
    Map<String,String> settingMap = new LinkedHashMap<String,String>();
    for (String columnData : settingList) {
      if (columnData.contains("=")) {
        String columnTokens[] = columnData.split("=");
        if (columnTokens != null)
          settingMap.put(columnTokens[0], columnTokens[1]);
      }
    }
    return settingMap;
  }

  /**
   * Set Setting values to each graphic object
   * @param context execution Context instance
   * @param db SQLiteDatabase instance
   * @param settingMap Setting parameters
   */
  private void importSetting(Context context, SQLiteDatabase db,
      Map<String,String> settingMap) {
    BoardActivity ba = (BoardActivity)context;
    for (String key : settingMap.keySet()) {
      String value = settingMap.get(key);
      if (key.equals(SETTING_BITMAP_ANGLE)) {
        Integer angle = Integer.parseInt(value);
        if (ba.getBitmapOverlay().getAngle() != angle) {
          // Rotate by the difference from the current angle
          SettingUtil.getInstance().set(ba, db, key, angle);
          int delta = angle - ba.getBitmapOverlay().getAngle();
          ba.getBitmapOverlay().rotate(delta);
        }
      } else if (key.equals(SETTING_SCALE)) {
        Float scale = Float.parseFloat(value);
        SettingUtil.getInstance().set(ba, db, key, scale);
        ba.getBitmapOverlay().setScale(scale);
      } else if (key.equals(SETTING_BMPCENTER_X)) {
        Integer x = Integer.parseInt(value);
        SettingUtil.getInstance().set(ba, db, key, x);
      } else if (key.equals(SETTING_BMPCENTER_Y)) {
        Integer y = Integer.parseInt(value);
        SettingUtil.getInstance().set(ba, db, key, y);
      } else if (key.equals(SETTING_BACKGROUND_COLOR)) {
        Integer color = Integer.parseInt(value);
        SettingUtil.getInstance().set(ba, db, key, color);
        ba.getBitmapOverlay().setFieldColor(color);
      } else if (key.equals(SETTING_COURT)) {
        if (value != null && !value.equals(BoardActivity.SELECT_IMAGE)) {
          // Set court bitmap
          int courtResId = ba.getCourtResId(value);
          SettingUtil.getInstance().set(ba, db, key, value);
          ba.getBitmapOverlay().setBitmap(courtResId);
        }
      }
    } // end for loop

    // Adjust zoom, center and position of the bitmap
    ba.adjustZoom();
    ba.adjustCenter();
    ba.getBitmapOverlay().adjustLeftTop();
    BitmapOverlay bmpOverlay = ba.getBitmapOverlay();

    // Reset Setting for Bitmap parameters after the adjustment
    SettingUtil.getInstance().set(ba, db,
        SETTING_BITMAP_ANGLE, bmpOverlay.getAngle());
    SettingUtil.getInstance().set(ba, db,
        SETTING_SCALE, bmpOverlay.getScale());
    // Reset center x & y in case of the bitmap is repositioned
    SettingUtil.getInstance().set(ba, db,
        SETTING_BMPCENTER_X, bmpOverlay.getCenterX());
    SettingUtil.getInstance().set(ba, db,
        SETTING_BMPCENTER_Y, bmpOverlay.getCenterY());

  }

  /**
   * Create an Object List from List<String> objList
   * @param objList List<String> object definition
   * @return Object List
   * @throws Exception
   */
  private List<?> createObjList(List<String> objList) throws Exception {
    if (objList.size() < 2) {
      return new ArrayList<Object>();
    }
    String className = objList.get(0);
    String header = objList.get(1);
    CSVHandler handler = new CSVHandler();
    List<Object> list = new ArrayList<Object>();
    List<String> defineList = handler.splitToTokens(header);
    for (int i = 2; i < objList.size(); i++) {
      String data = objList.get(i);
      Object obj = Serializer.decode(data, defineList,
          Class.forName(className));
      if (obj != null) {
        list.add(obj);
      }
    }
    return list;
  }

  @Override
  protected void onPostExecute(final Boolean success) {
    super.onPostExecute(success);
    if (storeType.equals(STORE_TYPE_MOVIE)) {
      Movie.getInstance().updateMaxTime();
    }
    if (!success && errorMessage != null) {
      FileUtil.showErrorDialog(context, errorMessage);
    }
    ((BoardActivity)context).invalidate();
  }

}
