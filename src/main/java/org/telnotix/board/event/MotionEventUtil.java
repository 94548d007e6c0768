/*
 * Reads the pointer count and per-pointer coordinates of a MotionEvent, looking the MotionEvent
 * methods up by reflection on every call.
 */
package org.telnotix.board.event;

import android.view.MotionEvent;

import java.lang.reflect.Method;

/**
 * 
 * Multi-touch access through reflection, with single-pointer fallbacks.
 *
 */
public class MotionEventUtil {

	/**
	 * @param event
	 * @return pointer count, or 1 if it cannot be read
	 */
	public static int getPointerCount(MotionEvent event){
		try {
			Method method = MotionEvent.class.getMethod(
					"getPointerCount",new Class[]{});
			// invoke returns the int result boxed, and the cast unboxes it.
			return (Integer)method.invoke(event, new Object[] {});
		} catch (Exception e) {
			return 1;
		} 
	}
	
	public static float getX(MotionEvent event, int index){ 
		try {
			Method method = MotionEvent.class.getMethod(
					"getX",new Class[]{Integer.TYPE});
			return (Float)method.invoke(event, index);
		} catch (Exception e) {
			// The fallback ignores index and returns the first pointer's X; getY falls back the
			// same way.
			return event.getX();
		} 
	}

	public static float getY(MotionEvent event, int index){ 
		try {
			Method method = MotionEvent.class.getMethod(
					"getY",new Class[]{Integer.TYPE});
			return (Float)method.invoke(event, index);
		} catch (Exception e) {
			return event.getY();
		} 
	}
}
