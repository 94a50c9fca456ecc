package com.sydabex.gamersarmyknife;

import android.os.SystemClock;

/**
 * Countdown for the hourglass, on SystemClock.elapsedRealtime() in milliseconds.
 * status: 0 ready, 1 running, 2 paused, 3 finished.
 * Elapsed time is tbase plus the current run from tstart (to now while running, to tpause while
 * paused). For example, a 10 s timer started at 1000 and paused at 4000 has 7000 ms left.
 */
public class MyTimer {

	int status=0;
	long duration=10000; // ms, the renderer's default 10 s until the settings set it
	long tbase=0; // ms elapsed before tstart
	long tpause=0; // time of the last pause
	long tstart=0; // time the current run started

	public void reset(){
		long now=SystemClock.elapsedRealtime();
		status=0;
		tbase=0;
		tstart=now;
		tpause=now;
	}

	/**
	 * Ready or finished starts from full, paused resumes, running is left as it is.
	 */
	public void start(){
		long now=SystemClock.elapsedRealtime();
		switch (status){
		case 0:
		case 3:
			tbase=0;
			break;
		case 1:
			return;
		case 2:
			tbase+=tpause-tstart;
			break;
		}
		tstart=now;
		status=1;
	}

	/**
	 * Only a running timer pauses.
	 */
	public void pause(){
		if (status==1){
			tpause=SystemClock.elapsedRealtime();
			status=2;
		}
	}

	/**
	 * Turns the glass: the time left becomes the time elapsed. A ready or finished glass starts
	 * from full.
	 */
	public void invert(){
		long now=SystemClock.elapsedRealtime();
		long remaining=getRemaining_msec(now); // a running glass may finish here
		switch (status){
		case 1:
			tbase=remaining;
			tstart=now;
			break;
		case 2:
			tbase=remaining;
			tstart=tpause;
			break;
		default:
			start();
			break;
		}
	}

	public long getRemaining_msec(){
		return getRemaining_msec(SystemClock.elapsedRealtime());
	}

	/**
	 * Reaching 0 finishes the timer.
	 */
	public long getRemaining_msec(long now){
		long elapsed;
		switch (status){
		case 1:
			elapsed=tbase+now-tstart;
			break;
		case 2:
			elapsed=tbase+tpause-tstart;
			break;
		case 3:
			return 0;
		default:
			return duration;
		}
		long remaining=duration-elapsed;
		if (remaining<=0){
			remaining=0;
			status=3;
		}
		return remaining;
	}
}
