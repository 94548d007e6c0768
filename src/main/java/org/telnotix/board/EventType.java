/*
 * Names the kinds of board events, from point selection to revert.
 */
package org.telnotix.board;

public enum EventType {

	SELECT_POINT, LINE_DELETE, CLEAR, REPAINT, ROTATE, REVERT

}
