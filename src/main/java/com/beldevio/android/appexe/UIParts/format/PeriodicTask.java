/*
 * Sends an action message with code 2 for the target array on a background Timer thread, first
 * after period milliseconds and then every period, cancelling the timer after the first run when
 * repeat is false.
 */
package com.beldevio.android.appexe.UIParts.format;

import com.dd.plist.NSArray;

import com.beldevio.android.appexe.core.ActionMgr;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTask {

	
	 Timer timer;
	 TimerTask timerTask;
	 long period;
	 boolean repeat;
	 NSArray target ;
	 
	 public PeriodicTask()  {
		 	 
	    }
	 public PeriodicTask(long period,boolean repeat,NSArray target)  {
		 this.period = period;
		 this.repeat = repeat;
		 this.target = target ;
	    }
	 public void start(){
		 timer = new Timer();
			timerTask = new TimerTask() {
				@Override
				public void run() {
					ActionMgr.getInstance().sendActionMessage(target, 2);
					if(!repeat)
						timer.cancel();
				}
			};
			// Each call to start makes a new Timer, so stop cancels only the most recent one.
			timer.schedule(timerTask, period, period);
	 }
	 public void stop(){
		 timer.cancel();
		 timer.purge();
	 }

}
