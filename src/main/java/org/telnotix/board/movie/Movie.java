/*
 * Records edits to the board as a time-stamped log and replays them as a movie. One shared
 * instance holds a copy of the board at the start of recording (the init lists), copies of the
 * items added while recording (the playing lists) and the ordered log. rec() takes the copy and
 * starts a one-second clock, and the addLog overloads append entries timed from recStartTime.
 * play() writes the starting copy to the database, reloads the overlays and then replays the log
 * in 100 ms windows on the Handler's thread. stop() saves the board or exports the recording, and
 * setBoardActivity must be called before any method that touches the activity.
 */
package org.telnotix.board.movie;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.telnotix.board.BoardActivity;
import org.telnotix.board.Constants;
import org.telnotix.board.R;
import org.telnotix.board.dao.DatabaseOpenHelper;
import org.telnotix.board.dao.LineDao;
import org.telnotix.board.dao.MovablePointDao;
import org.telnotix.board.entity.Line;
import org.telnotix.board.entity.LinePoint;
import org.telnotix.board.entity.MovablePoint;
import org.telnotix.board.io.DbExportTask;
import org.telnotix.board.io.IOConstants;
import org.telnotix.board.view.LineOverlay;
import org.telnotix.board.view.MovablePointOverlay;

/**
 * The constant interfaces supply STORE_TYPE_MOVIE, which stop() uses unqualified.
 */
public class Movie implements Constants, IOConstants {

    public static final String MOVIE_REC = "REC";
    public static final String MOVIE_PLAY = "PLAY";
    public static final String MOVIE_PAUSE = "PAUSE";
    /**
     * Created on the first getInstance call, so all callers share one recording and one playback
     * state.
     */
    private static Movie instance = null;

    private BoardActivity activity;
    private Map<String, String> initSettings;
    /**
     * Copies of the board taken by rec(); later edits to the overlays do not change them, and
     * play() writes them back to the database as the starting frame.
     */
    private List<MovablePoint> initMovablePoint;
    private List<Line> initLine;
    private List<LinePoint> initLinePoint;
    /**
     * Copies of the items added during recording, looked up by id when an ADD log is replayed.
     */
    private List<MovablePoint> playingMovablePoint;
    private List<Line> playingLine;
    private List<LinePoint> playingLinePoint;
    /**
     * Appended in recording order, so play times ascend; restore() and updateMaxTime() both depend
     * on that order.
     */
    private List<MovieLog> movieLogs;

    /**
     * Null means idle; otherwise it holds one of MOVIE_REC, MOVIE_PLAY or MOVIE_PAUSE.
     */
    private String status = null;
    /**
     * Wall-clock milliseconds set by rec(); while it is still null, the subtraction in addLog
     * unboxes it and throws NullPointerException.
     */
    private Long recStartTime;
    private Long playTime = 0L;
    /**
     * Length of one playback tick and also the width of the log window replayed per tick.
     */
    private static final Long PLAY_PERIOD = 100L;

    /**
     * Daemon timer used by both recording and playback; only one runs at a time.
     */
    private Timer movieTimer = null;
    /**
     * Bound to the looper of the thread that first calls getInstance; timer threads post here so
     * that view updates run on that thread.
     */
    private Handler mHandler = new Handler();

    private Movie() {
        movieLogs = new ArrayList<MovieLog>();
    }

    public static Movie getInstance() {
        if (instance == null) {
            instance = new Movie();
        }
        return instance;
    }

    public void setBoardActivity(BoardActivity activity) {
        this.activity = activity;
    }

    /**
     * Works as a toggle: from idle it starts at time zero, from pause it resumes at the current
     * playTime, and from play it pauses. While recording it does nothing.
     */
    public void play() {
        if (status == null) {
            if (!canMoviePlay()) return;

            status = MOVIE_PLAY;
            updateInfoView();
            playTime = 0L;
            updateTime(playTime);
            // The reset happens before the timer starts, so the first replayed log applies to the
            // starting board and not to whatever was on screen.
            initStateRestore();
            activity.invalidate();
            startPlayTimer();
        } else if (status.equals(MOVIE_PAUSE)) {
            status = MOVIE_PLAY;
            updateInfoView();
            startPlayTimer();
        } else if (status.equals(MOVIE_PLAY)) {
            status = MOVIE_PAUSE;
            updateInfoView();
            // Pausing writes the board as it stands mid-replay to the database.
            stopStateStore();
            stopTimer();
        }
    }

    /**
     * The overlays' load() runs only after storeState has committed and closed the database.
     */
    private void initStateRestore() {
        MovablePointOverlay mpOverlay = activity.getMovablePointOverlay();
        LineOverlay lineOverlay = activity.getLineOverlay();
        storeState(initMovablePoint, initLine, initLinePoint);

        mpOverlay.load();
        lineOverlay.load();
    }

    /**
     * Builds new lists that hold the same overlay objects; line points are gathered from every
     * line because storeState writes them in a separate insert.
     */
    private void stopStateStore() {
        MovablePointOverlay mpOverlay = activity.getMovablePointOverlay();
        LineOverlay lineOverlay = activity.getLineOverlay();
        List<MovablePoint> list = new ArrayList<MovablePoint>();
        List<Line> lList = new ArrayList<Line>();
        List<LinePoint> lpList = new ArrayList<LinePoint>();
        for (MovablePoint point : mpOverlay.getList()) {
            list.add(point);
        }
        for (Line line : lineOverlay.getList()) {
            lList.add(line);
            for (LinePoint lp : line.getPoints()) {
                lpList.add(lp);
            }
        }

        storeState(list, lList, lpList);
    }

    /**
     * Replaces the stored board in one transaction, deleting and then inserting. A null list
     * becomes empty, so that table is just cleared. If any step throws, setTransactionSuccessful
     * is skipped, endTransaction rolls back, and the exception propagates after the database is
     * closed.
     */
    private void storeState(List<MovablePoint> list, List<Line> lList, List<LinePoint> lpList) {
        DatabaseOpenHelper helper = new DatabaseOpenHelper(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();

        try {
            MovablePointDao mpDao = new MovablePointDao(activity);
            mpDao.delete(db);
            if (list == null) {
                list = new ArrayList<MovablePoint>();
            }
            mpDao.insertMovablePoints(list, db);

            LineDao lineDao = new LineDao(activity);
            lineDao.delete(db);
            if (lList == null) {
                lList = new ArrayList<Line>();
            }
            lineDao.insertLines(lList, db);
            if (lpList == null) {
                lpList = new ArrayList<LinePoint>();
            }
            lineDao.insertLinePoints(lpList, db);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * First fires after 100 ms and then every 100 ms. Each tick replays the window [playTime,
     * playTime + 100), so the third tick, at playTime 200, replays logs timed 200 to 299.
     */
    private void startPlayTimer() {
        movieTimer = new Timer(true);
        movieTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!restore(playTime, playTime + PLAY_PERIOD)) {
                            // Once restore reports no later log, playback ends in the same tick
                            // that replayed the last entries.
                            stop();
                        }
                        playTime += PLAY_PERIOD;
                        // The label changes only on whole seconds, that is, every tenth tick when
                        // playTime reaches 1000, 2000 and so on.
                        if (playTime % 1000 == 0) {
                            updateTime(playTime);
                        }
                        activity.invalidate();
                    }
                });
            }
        }, PLAY_PERIOD, PLAY_PERIOD);
    }

    /**
     * Elapsed time comes from the wall clock and not from a tick count, so a late tick shows the
     * true time instead of adding up error.
     */
    public void startRecTimer() {
        movieTimer = new Timer(true);
        movieTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Long now = new Date().getTime();
                        Long elapsed = now - recStartTime;
                        updateTime(elapsed);
                    }
                });
            }
        }, 1000L, 1000L);
    }

    /**
     * Converts milliseconds to m:ss; 75300 becomes 75 seconds, shown as "1:15", and 65000 becomes
     * "1:05". Minutes are not wrapped, so an hour shows as "60:00".
     */
    public void updateTime(long time) {
        TextView tview = (TextView) activity.findViewById(R.id.play_time);
        time = time / 1000;
        long sec = time % 60;
        long min = time / 60;
        StringBuilder sb = new StringBuilder();
        sb.append(min);
        sb.append(":");
        if (sec < 10) {
            sb.append("0");
        }
        sb.append(sec);
        tview.setText(sb.toString());

        SeekBar seek = (SeekBar) activity.findViewById(R.id.play_seek);
        int maxSec = seek.getMax();
        // Progress is in seconds and is left unchanged past the maximum; while recording, the
        // maximum is 0, so only time 0 moves the bar.
        if (maxSec >= time) {
            seek.setProgress((int) time);
        }
    }

    // Replays the logs in [from, to); returns false once no later log remains.
    private boolean restore(long from, long to) {
        // The scan restarts at the first log every tick and skips earlier ones. With logs at 50
        // and 230, tick [0,100) replays 50 and returns true at 230, and tick [200,300) replays
        // 230, reaches the end and returns false. An empty log returns false on the first tick.
        for (MovieLog log : movieLogs) {
            if (log.getPlayTime() < from) {
                continue;
            } else if (log.getPlayTime() >= to) {
                return true;
            }
            restoreLog(log);
        }
        return false;
    }

    /**
     * Dispatches on type ("MP", "LINE", "LP") and operation. ADD inserts a copy from the matching
     * playing list, MOVE and SET overwrite x and y, and DEL removes the item. An id that is not
     * found is ignored, and LINE logs handle only ADD and DEL.
     */
    private void restoreLog(MovieLog log) {
        if (log.getType().equals("MP")) {
            List<MovablePoint> list = activity.getMovablePointOverlay().getList();
            Long lId = log.getId();
            if (log.getOperation().equals("ADD")) {
                for (MovablePoint point : playingMovablePoint) {
                    if (lId.equals(point.getId())) {
                        // A copy is inserted so that edits during playback leave the playing list
                        // intact for the next replay.
                        list.add(point.getCopy());
                        break;
                    }
                }
            } else if (log.getOperation().equals("MOVE") || log.getOperation().equals("SET")) {
                MovablePoint p = null;
                for (MovablePoint point : list) {
                    if (lId.equals(point.getId())) {
                        p = point;
                        break;
                    }
                }
                if (p != null) {
                    // value1 and value2 hold the x and y that addLog wrote with toString(), so
                    // parseInt reads them back as integers.
                    p.setX(Integer.parseInt(log.getValue1()));
                    p.setY(Integer.parseInt(log.getValue2()));
                }
            } else if (log.getOperation().equals("DEL")) {
                MovablePoint p = null;
                for (MovablePoint point : list) {
                    if (lId.equals(point.getId())) {
                        p = point;
                        break;
                    }
                }
                if (p != null) {
                    list.remove(p);
                }
            }
        } else if (log.getType().equals("LINE")) {
            List<Line> list = activity.getLineOverlay().getList();
            Long lId = log.getId();
            if (log.getOperation().equals("ADD")) {
                for (Line l : playingLine) {
                    if (lId.equals(l.getId())) {
                        list.add(l.getCopy());
                        break;
                    }
                }
            } else if (log.getOperation().equals("DEL")) {
                Line p = null;
                for (Line line : list) {
                    if (lId.equals(line.getId())) {
                        p = line;
                        break;
                    }
                }
                if (p != null) {
                    list.remove(p);
                }
            }
        } else if (log.getType().equals("LP")) {
            List<Line> list = activity.getLineOverlay().getList();
            Long lId = log.getId();
            if (log.getOperation().equals("ADD")) {
                for (LinePoint point : playingLinePoint) {
                    if (lId.equals(point.getId())) {
                        for (Line l : list) {
                            // The point is attached to the first overlay line with the same line
                            // id; if no line matches, the point is dropped.
                            if (l.getLineId() == point.getLineId().intValue()) {
                                l.getPoints().add(point.getCopy());
                                break;
                            }
                        }
                        // Only the first playing point with this id is used.
                        break;
                    }
                }
            } else if (log.getOperation().equals("MOVE") || log.getOperation().equals("SET")) {
                LinePoint p = null;
                for (Line l : list) {
                    for (LinePoint point : l.getPoints()) {
                        if (lId.equals(point.getId())) {
                            p = point;
                            break;
                        }
                    }
                    // The search stops at the first line that contains the point.
                    if (p != null) {
                        p.setX(Integer.parseInt(log.getValue1()));
                        p.setY(Integer.parseInt(log.getValue2()));
                        break;
                    }
                }
            } else if (log.getOperation().equals("DEL")) {
                LinePoint p = null;
                for (Line l : list) {
                    for (LinePoint point : l.getPoints()) {
                        if (lId.equals(point.getId())) {
                            p = point;
                            break;
                        }
                    }
                    if (p != null) {
                        l.getPoints().remove(p);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Cancels the running timer, if there is one, and always clears the field so the next start
     * creates a fresh timer.
     */
    private void stopTimer() {
        if (movieTimer != null) {
            movieTimer.cancel();
        }
        movieTimer = null;
    }

    /**
     * Works only from idle. It copies each overlay item into the init lists, clears the playing
     * lists and the log, sets the seek maximum to 0, shows "0:00" and starts the one-second clock.
     */
    public void rec() {
        if (status == null) {
            status = MOVIE_REC;
            Date now = new Date();
            recStartTime = now.getTime();
            updateInfoView();
            MovablePointOverlay mpOverlay = activity.getMovablePointOverlay();
            if (initMovablePoint == null) {
                initMovablePoint = new ArrayList<MovablePoint>();
            }
            initMovablePoint.clear();
            if (playingMovablePoint == null) {
                playingMovablePoint = new ArrayList<MovablePoint>();
            }
            playingMovablePoint.clear();
            for (MovablePoint point : mpOverlay.getList()) {
                MovablePoint cp = point.getCopy();
                initMovablePoint.add(cp);
            }

            LineOverlay lineOverlay = activity.getLineOverlay();
            if (initLine == null) {
                initLine = new ArrayList<Line>();
            }
            initLine.clear();
            if (initLinePoint == null) {
                initLinePoint = new ArrayList<LinePoint>();
            }
            initLinePoint.clear();
            if (playingLine == null) {
                playingLine = new ArrayList<Line>();
            }
            playingLine.clear();
            if (playingLinePoint == null) {
                playingLinePoint = new ArrayList<LinePoint>();
            }
            playingLinePoint.clear();
            for (Line line : lineOverlay.getList()) {
                Line nLine = line.getCopy();
                initLine.add(nLine);
                for (LinePoint point : line.getPoints()) {
                    LinePoint newPoint = point.getCopy();
                    initLinePoint.add(newPoint);
                }
            }
            // The log is cleared before updateMaxTime, so that method sees an empty log and sets
            // the maximum to 0.
            movieLogs.clear();
            updateMaxTime();
            updateTime(0L);
            startRecTimer();
        }
    }

    /**
     * Stopping a replay saves the resulting board; stopping a recording exports it with the movie
     * store type. From pause, neither happens and only the timer and views are reset. Finally the
     * seek maximum is recomputed from the last log.
     */
    public void stop() {
        if (status != null && status.equals(MOVIE_PLAY)) {
            stopStateStore();
        } else if (status != null && status.equals(MOVIE_REC)) {
            DbExportTask task = new DbExportTask(activity, activity.getString(R.string.processing), false);
            task.setStoreType(STORE_TYPE_MOVIE);
            task.execute();
        }
        stopTimer();
        clearInfoView();
        updateMaxTime();
        status = null;
    }

    /**
     * Counts a paused movie as playing.
     */
    public boolean isPlay() {
        return status != null && (status.equals(MOVIE_PLAY) || status.equals(MOVIE_PAUSE));
    }

    public boolean isRec() {
        return status != null && status.equals(MOVIE_REC);
    }

    /**
     * Appends whatever the status; the caller decides when recording is active. Points without an
     * id are not logged, and elapsed is milliseconds since rec().
     */
    public void addLog(MovablePoint point, String operation) {
        if (point.getId() == null) return;
        Date now = new Date();
        Long elapsed = now.getTime() - recStartTime;
        MovieLog log = new MovieLog("MP", point.getId(), elapsed, operation);
        boolean skipProcess = false;
        if (log.getOperation().equals("ADD")) {
            log.setValue1(point.getX().toString());
            log.setValue2(point.getY().toString());
            if (playingMovablePoint == null) {
                playingMovablePoint = new ArrayList<MovablePoint>();
            }
            // Keeps its own copy so that later edits to the live point do not change what ADD
            // replays.
            playingMovablePoint.add(point.getCopy());
        }
        if (log.getOperation().equals("MOVE") || log.getOperation().equals("SET")) {
            log.setValue1(point.getX().toString());
            log.setValue2(point.getY().toString());
            // A repeated MOVE for the same target less than 100 ms after the previous log only
            // brings that log to the newest position, which thins drag events to at most one per
            // playback tick. SET is never thinned.
            if (!movieLogs.isEmpty() ) {
                MovieLog last = movieLogs.get(movieLogs.size() - 1);
                if (log.getOperation().equals("MOVE")
                        && last.isSameOperation(log)
                        && (elapsed - last.getPlayTime()) < 100) {
                    // The merged log keeps its original time, so the 100 ms limit is measured from
                    // the first move of a run. Moves at 1000, 1040 and 1090 collapse into the log
                    // at 1000, while one at 1120 starts a new log.
                    last.setValue1(log.getValue1());
                    last.setValue2(log.getValue2());
                    skipProcess = true;
                }
            }
        }
        if (! skipProcess) movieLogs.add(log);
    }

    /**
     * Line logs carry no coordinates; only an ADD stores a copy of the line for replay.
     */
    public void addLog(Line line, String operation) {
        if (line.getId() == null) return;
        Date now = new Date();
        Long elapsed = now.getTime() - recStartTime;
        MovieLog log = new MovieLog("LINE", line.getId(), elapsed, operation);
        if (log.getOperation().equals("ADD")) {
            if (playingLine == null) {
                playingLine = new ArrayList<Line>();
            }
            playingLine.add(line.getCopy());
        }
        movieLogs.add(log);
    }

    /**
     * Unlike movable points, every line-point MOVE is appended with no thinning.
     */
    public void addLog(LinePoint point, String operation) {
        if (point.getId() == null) return;
        Date now = new Date();
        Long elapsed = now.getTime() - recStartTime;
        MovieLog log = new MovieLog("LP", point.getId(), elapsed, operation);
        if (log.getOperation().equals("ADD")) {
            log.setValue1(point.getX().toString());
            log.setValue2(point.getY().toString());
            if (playingLinePoint == null) {
                playingLinePoint = new ArrayList<LinePoint>();
            }
            playingLinePoint.add(point.getCopy());
        }
        if (log.getOperation().equals("MOVE") || log.getOperation().equals("SET")) {
            log.setValue1(point.getX().toString());
            log.setValue2(point.getY().toString());
        }
        movieLogs.add(log);
    }

    public void setInitSetting(Map<String, String> initSettings) {
        this.initSettings = initSettings;
    }

    /**
     * Getters return the live lists and not copies, so a caller's changes affect later playback.
     */
    public List<MovablePoint> getInitMovablePoint() {
        return initMovablePoint;
    }

    public void setInitMovablePoint(List<MovablePoint> initMovablePoint) {
        this.initMovablePoint = initMovablePoint;
    }

    public List<Line> getInitLine() {
        return initLine;
    }

    public void setInitLine(List<Line> initLine) {
        this.initLine = initLine;
    }

    public List<LinePoint> getInitLinePoint() {
        return initLinePoint;
    }

    public void setInitLinePoint(List<LinePoint> initLinePoint) {
        this.initLinePoint = initLinePoint;
    }

    public List<MovablePoint> getPlayingMovablePoint() {
        return playingMovablePoint;
    }

    public void setPlayingMovablePoint(List<MovablePoint> playingMovablePoint) {
        this.playingMovablePoint = playingMovablePoint;
    }

    public List<Line> getPlayingLine() {
        return playingLine;
    }

    public void setPlayingLine(List<Line> playingLine) {
        this.playingLine = playingLine;
    }

    public List<LinePoint> getPlayingLinePoint() {
        return playingLinePoint;
    }

    public void setPlayingLinePoint(List<LinePoint> playingLinePoint) {
        this.playingLinePoint = playingLinePoint;
    }

    public List<MovieLog> getMovieLogs() {
        return movieLogs;
    }

    public void setMovieLogs(List<MovieLog> movieLogs) {
        this.movieLogs = movieLogs;
    }

    /**
     * Sets the status text and the play or pause icon; while recording the icon shows play. When
     * idle, it leaves both views unchanged.
     */
    public void updateInfoView() {
        TextView tview = (TextView) activity.findViewById(R.id.sub_text2);
        TextView actionView = (TextView) activity.findViewById(R.id.action_play);
        if (status == null) {
            return;
        }
        if (status.equals(MOVIE_PLAY)) {
            tview.setText(activity.getString(R.string.playing));
            tview.setTextColor(activity.getResources().getColor(R.color.white));
            actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_pause, 0, 0, 0);
        } else if (status.equals(MOVIE_PAUSE)) {
            tview.setText(activity.getString(R.string.pause));
            tview.setTextColor(activity.getResources().getColor(R.color.white));
            actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
        } else if (status.equals(MOVIE_REC)) {
            tview.setText(activity.getString(R.string.rec));
            tview.setTextColor(activity.getResources().getColor(R.color.red));
            actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
        }
    }

    private void clearInfoView() {
        TextView tview = (TextView) activity.findViewById(R.id.sub_text2);
        TextView actionView = (TextView) activity.findViewById(R.id.action_play);
        tview.setText(null);
        actionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_play, 0, 0, 0);
    }

    /**
     * Uses the last log's time, truncated to whole seconds, so 4999 ms gives a maximum of 4. With
     * no logs the maximum is 0.
     */
    public void updateMaxTime() {
        Long maxMsec = 0L;
        if (movieLogs != null && !movieLogs.isEmpty()) {
            MovieLog ml = movieLogs.get(movieLogs.size() - 1);
            maxMsec = ml.getPlayTime();
        }
        SeekBar seek = (SeekBar) activity.findViewById(R.id.play_seek);
        seek.setMax((int) (maxMsec / 1000));
    }

    /**
     * Playback is allowed if any snapshot, playing list or the log has content.
     */
    private boolean canMoviePlay() {
        if (initMovablePoint != null && !initMovablePoint.isEmpty()) return true;
        if (initLine != null && !initLine.isEmpty()) return true;
        if (initLinePoint != null && !initLinePoint.isEmpty()) return true;
        if (playingMovablePoint != null && !playingMovablePoint.isEmpty()) return true;
        if (playingLine != null && !playingLine.isEmpty()) return true;
        if (playingLinePoint != null && !playingLinePoint.isEmpty()) return true;
        if (movieLogs != null && !movieLogs.isEmpty()) return true;
        return false;
    }
}
