/*
 * Static timer: check passes before any reset, then again 30 seconds after the last reset.
 */
package com.albetra.forum;

//间隔类
final class Interval {
	
	private static Long lastTime;
	
	static void reset(){
		lastTime = System.nanoTime();
	}
	
	static boolean check(){
		if (lastTime == null){
			return true;
		}
		return System.nanoTime()-lastTime >=30000000000l;
		
	}	
}
