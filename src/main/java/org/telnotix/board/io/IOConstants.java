/*
 * String constants that the import task compares exactly with file lines: store types against the
 * storeType header entry, and tags against the first line of each data block.
 */
package org.telnotix.board.io;

public interface IOConstants {

  String STORE_TYPE_STATE = "state";
  String STORE_TYPE_MOVIE = "movie";

  /**
   * Section tags
   */
  String TAG_SETTING = "#SETTING";
  String TAG_MOVABLEPOINT = "#MOVABLE POINT";
  String TAG_LINE = "#LINE";
  String TAG_LINEPOINT = "#LINE POINT";
  String TAG_MOVABLEPOINT_PLAYING = "#MOVABLE POINT PLAYING";
  String TAG_LINE_PLAYING = "#LINE PLAYING";
  String TAG_LINEPOINT_PLAYING = "#LINE POINT PLAYING";
  String TAG_MOVIE_LOG = "#MOVIE LOG";
  /**
   * An import stops with an error unless the file's first line equals this tag exactly.
   */
  String TAG_SPORTSBOARD = "#SPORTS BOARD";

}
