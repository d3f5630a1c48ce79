/*
 * Turns accelerometer and gyroscope readings into app actions. A shared instance holds one
 * accelerometer listener for each of five motion events (shake, shock, silent, slightly moved,
 * moved) plus a gyroscope listener, and init builds all of them. registerAction picks one event
 * name from an action dictionary and registers the matching listener. Each listener forwards
 * samples to an inner detector only when setAction has loaded an action for that event. The
 * detector throttles samples, estimates a speed from the change in the summed axes, and sends the
 * event's action array through ActionMgr when the speed passes that event's threshold; stopSensors
 * and stopGyro undo the registrations.
 */
package com.beldevio.android.appexe.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.beldevio.android.appexe.utils.Logger;

public class MotionSensors{
	/**
	 * Eagerly created shared instance. The sensor, listener and flag fields below are static, so
	 * they are shared by every MotionSensors object, while detector and context belong to this
	 * one.
	 */
	private static final MotionSensors instance = new MotionSensors();
	private ShakeDetector detector;
	private String currentEvent;
	Context context;
	private static Sensor shakeSensor;
	private static SensorEventListener shakeListener;
	private static SensorManager shakeManager;
	/**
	 * Each *Registered flag holds the boolean returned by registerListener for its event, and
	 * stopSensors reads these flags to decide which listener to unregister.
	 */
	private static boolean shakeRegistered ;
	private static Sensor shockSensor;
	private static SensorEventListener shockListener;
	private static SensorManager shockManager;
	private static boolean shockRegistered;
	
	private static Sensor silentSensor; private static SensorEventListener silentListener ;
	private static SensorManager silentManager ;private static boolean silentRegistered ;
	private static Sensor slightlyMovedSensor; private static SensorEventListener slightlyMovedListener ;
	private static SensorManager slightlyMovedManager ;private static boolean slightlyMovedRegistered ;
	private static Sensor movedSensor; private static SensorEventListener movedListener ;
	private static SensorManager movedManager ;private static boolean movedRegistered ;
	/**
	 * True while the gyroscope listener is registered; startGyro and stopGyro check it so they
	 * neither register twice nor unregister when nothing was registered.
	 */
	private static boolean listening;
	private static Sensor gyroSensor;
	private static SensorEventListener gyroListener;
	private double normThreshold;
	private int pendingState = 0;
	/**
	 * Latest delta rotation from the gyroscope, stored as x, y, z (each scaled by the sine of half
	 * the angle) and then w (the cosine of half the angle); it is overwritten on every sample
	 * after the first.
	 */
	private final double[] rotationQuaternion  = new double[4];

	public static MotionSensors getInstance() {
		return instance;
	}

	/**
	 * Must run before setAction, registerAction or the start and stop methods, because it creates
	 * the detector, fetches the sensor service and sensors, and builds every listener. Calling it
	 * again replaces the detector, which drops earlier actions, and resets all flags to false
	 * without unregistering listeners already registered.
	 */
	public void init(Context theContext) {
		context = theContext;
		
		shakeRegistered	= false ;
		shockRegistered	= false ;
		silentRegistered = false ;
		slightlyMovedRegistered =false;
		movedRegistered = false; 	
		listening = false;
		
		detector = new ShakeDetector();
		// All five managers come from the same getSystemService call on one context, and all five
		// sensors are the default accelerometer, so the events differ only in their listener and
		// sampling rate.
		shakeManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shockManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		silentManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		slightlyMovedManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		movedManager  = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		
		shakeSensor = shakeManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shockSensor = shockManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		silentSensor = silentManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		slightlyMovedSensor = slightlyMovedManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		movedSensor = movedManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

		shockListener = new SensorEventListener() {
		

			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// Each accelerometer listener forwards a sample only when an action array is
				// loaded for its event name, so a registered listener with no action does nothing.
				if (detector.hasAction("Shock")) {
					detector.onShock(event);
				}

			}
		};

		
		silentListener = new SensorEventListener() {
			

			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (detector.hasAction("Silent")) {
					detector.onSilent(event);
				}

			}
		};
		

		slightlyMovedListener = new SensorEventListener() {
			

			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (detector.hasAction("slightlyMoved")) {
					detector.onSlightlyMoved(event);
				}

			}
		};
		
		movedListener = new SensorEventListener() {
			
			
			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				if (detector.hasAction("Moved")) {
					detector.onMoved(event);
				}

			}
		};
		
		shakeListener = new SensorEventListener() {
			
			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {
				
			}
			
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (detector.hasAction("Shake")) {
					detector.onShake(event);
				}
				
			} 
		};  
 
		// The gyroscope is looked up and later registered through shakeManager. When it is null,
		// startGyro and stopGyro both return 0.
		gyroSensor = shakeManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

		gyroListener = new SensorEventListener() { 
			private float rotX, rotY,rotZ;

			public float getRotX(){ return rotX;}
			public float getRotY(){ return rotY;}
			public float getRotZ(){ return rotZ;}

			public void setRotX(float val){}
			public void setRotY(float val){}
			public void setRotZ(float val){}  
			
			@Override
			public void onAccuracyChanged(Sensor arg0, int arg1) {

			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// The first sample only stores its timestamp, because the time step needs a
				// previous one. lastTimestamp is an outer field that neither init nor stopGyro
				// resets.
				if(lastTimestamp!=0){
					// Calculate the difference between last time stamp and current time stamp
					final float dT = (event.timestamp - lastTimestamp) * NS2S;
					setRotX(event.values[0]);
					setRotY(event.values[1]);
					setRotZ(event.values[2]);

					// Calculate the angular speed of the sample
					double omegaMagnitude = Math.sqrt(rotX*rotX+rotY*rotY+rotZ*rotZ);

					// Normalize the rotation vector if it's big enough to get the axis
					if(omegaMagnitude > normThreshold) {
						rotX /= omegaMagnitude;
						rotY /= omegaMagnitude;
						rotZ /= omegaMagnitude;
					}

					// Integrate around this axis with the angular speed by the timestep
					// in order to get a delta rotation from this
					// sample over the timestep, stored as a quaternion
					double thetaOverTwo = omegaMagnitude * dT / 2.0;
					// Worked example: timestamps 20,000,000 ns apart give dT = 0.02 s, and at an
					// angular speed of 1 rad/s thetaOverTwo is 0.01, so the quaternion is about
					// (0.01 times the axis, 0.99995).
					double sinThetaOverTwo = Math.sin(thetaOverTwo);
					double cosThetaOverTwo = Math.cos(thetaOverTwo);
					rotationQuaternion[0] = sinThetaOverTwo * getRotX();
					rotationQuaternion[1] = sinThetaOverTwo * getRotY();
					rotationQuaternion[2] = sinThetaOverTwo * getRotZ();
					rotationQuaternion[3] = cosThetaOverTwo;
				}
				lastTimestamp = event.timestamp;
				
			}
		}; 
		 
		shakeManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
	}
	private long lastTimestamp;
	/**
	 * Converts SensorEvent.timestamp nanoseconds to seconds; for example, a gap of 5,000,000 ns
	 * becomes 0.005 s.
	 */
	private static final float NS2S = 1.0f / 1000000000.0f;
	public com.dd.plist.NSDictionary action;
	/**
	 * Loads the per-event action arrays into the detector that init created, so init must have run
	 * first. The dictionary goes only to the detector; startGyro reads the separate public action
	 * field instead.
	 */
	public void setAction(com.dd.plist.NSDictionary _action) {
		detector.loadActions(_action);
	}

	/**
	 * When a gyroscope exists and nothing is listening yet, registers the accelerometer listener
	 * named by the action field, then the gyroscope listener at UI rate. It stores
	 * registerListener's result in listening and returns 1. Otherwise it registers nothing and
	 * returns 0.
	 */
	public int startGyro(){
		if(gyroSensor != null && !listening) {
			registerAction(action);
			listening = shakeManager.registerListener(gyroListener, gyroSensor,SensorManager.SENSOR_DELAY_UI);
			return 1;
		}
		return 0;
	}

	/**
	 * The event name is the last key returned by allKeys, so a dictionary with several keys
	 * registers only one listener, and an empty one reuses currentEvent from the previous call.
	 * Names match case-insensitively. A known name returns 1 even when registerListener fails, in
	 * which case its flag stays false; an unknown name returns 0.
	 */
	public int registerAction(com.dd.plist.NSDictionary _action){
		String[] keys = _action.allKeys();
		for(String key : keys) {
			currentEvent = key;
		}	
		
		if(currentEvent.equalsIgnoreCase("Shake")) {
			shakeRegistered = shakeManager.registerListener(shakeListener, shakeSensor,SensorManager.SENSOR_DELAY_NORMAL);
			return 1;
		} else if(currentEvent.equalsIgnoreCase("Shock")) {
				shockRegistered = shockManager.registerListener(shockListener, shockSensor,SensorManager.SENSOR_DELAY_NORMAL);
			return 1;
		} else if(currentEvent.equalsIgnoreCase("Silent")) {
				silentRegistered = silentManager.registerListener(silentListener, silentSensor,SensorManager.SENSOR_DELAY_NORMAL);
			return 1;
		} else if(currentEvent.equalsIgnoreCase("slightlyMoved")) {
				// slightlyMoved asks for the fastest rate while the other events use the normal
				// rate; the detector still drops samples closer than 100 ms apart.
				slightlyMovedRegistered = slightlyMovedManager.registerListener(slightlyMovedListener, slightlyMovedSensor,SensorManager.SENSOR_DELAY_FASTEST);
			return 1;
		} else if(currentEvent.equalsIgnoreCase("Moved")) {
				movedRegistered = movedManager.registerListener(movedListener, movedSensor,SensorManager.SENSOR_DELAY_NORMAL);
			return 1;
		}
		return 0;
	}
	/**
	 * Unregisters at most one listener per call. It checks the flags in the order shake, shock,
	 * silent, slightly moved, moved, clears the first one that is set, removes that listener and
	 * returns 1; with no flag set it returns 0.
	 */
	public int stopSensors(){
		SensorManager sensorManager;
		SensorEventListener sensorListener;

		if(shakeRegistered) {
			 shakeRegistered	= false ;
			 sensorManager = shakeManager;
			 sensorListener = shakeListener;
		} else if(shockRegistered) {
			 shockRegistered	= false ;
			 sensorManager = shockManager;
			 sensorListener = shockListener;
		} else if(silentRegistered) {
			 silentRegistered = false ;
			 sensorManager = silentManager;
			 sensorListener = silentListener;
		} else if(slightlyMovedRegistered) {
			 slightlyMovedRegistered = false ;
			 sensorManager = slightlyMovedManager;
			 sensorListener = slightlyMovedListener;
		} else if(movedRegistered) {
			 movedRegistered = false ;
			 sensorManager = movedManager;
			 sensorListener = movedListener;
		} else {
			return 0;
		}

		sensorManager.unregisterListener(sensorListener);

		return 1;
	}
	/**
	 * Acts only while the gyroscope listener is registered. It unregisters one accelerometer
	 * listener through stopSensors, then the gyroscope listener, clears listening and returns 1;
	 * otherwise it returns 0.
	 */
	public int stopGyro(){
		if(gyroSensor != null && listening) {
			stopSensors();
			shakeManager.unregisterListener(gyroListener);
			listening = false;
			return 1;
		}
		return 0;
	}
	
	/**
	 * Holds one action array per event and a single shared set of previous-sample values and time.
	 * All five handlers therefore throttle against, and compare with, whichever sample any of them
	 * processed last.
	 */
	private class ShakeDetector{
		private com.dd.plist.NSArray shakeAction;
		private com.dd.plist.NSArray slightlyMovedAction;
		private com.dd.plist.NSArray movedAction;
		private com.dd.plist.NSArray shockAction;
		private com.dd.plist.NSArray silentAction;

		private float axisX,prevX;
		private float axisY,prevY;
		private float axisZ,prevZ;	
		/**
		 * Starts at -1 so the first sample always passes the 100 ms gate. That sample's speed is
		 * then near zero, because the interval spans the whole clock value.
		 */
		private long lastEventTime =-1;

		public com.dd.plist.NSArray getAction(final String eventName) {
			if(eventName.equalsIgnoreCase("Shake")) {
				return shakeAction;
			} else if (eventName.equalsIgnoreCase("slightlyMoved")) {
				return slightlyMovedAction;
			} else if (eventName.equalsIgnoreCase("Moved")) {
				return movedAction;
			} else if (eventName.equalsIgnoreCase("Shock")) {
				return shockAction;
			} else if (eventName.equalsIgnoreCase("Silent")) {
				return silentAction;
			} 

			return null;
		}	
		/**
		 * True only when loadActions stored a non-null array under that name; unknown names give
		 * false.
		 */
		public boolean hasAction(final String eventName) {
			if(eventName.equalsIgnoreCase("Shake")) {
				return (shakeAction==null)?false:true;
			} else if (eventName.equalsIgnoreCase("slightlyMoved")) {
				return (slightlyMovedAction==null)?false:true;
			} else if (eventName.equalsIgnoreCase("Moved")) {
				return (movedAction==null)?false:true;
			} else if (eventName.equalsIgnoreCase("Shock")) {
				return (shockAction==null)?false:true;
			} else if (eventName.equalsIgnoreCase("Silent")) {
				return (silentAction==null)?false:true;
			}
			return false;
		}


		/**
		 * Samples within 100 ms of the last processed one are ignored. Speed is the absolute
		 * change in x+y+z since that sample, divided by the elapsed milliseconds and multiplied by
		 * 10000. For example, a change of 2.0 over 120 ms gives about 167, which passes the silent
		 * and slightly moved thresholds (15 and 50) but not this one (200).
		 */
		public void onMoved(SensorEvent event) {
			long curTime = System.currentTimeMillis();
			long lastTime = lastEventTime;
			if ((curTime - lastTime) > 100) {
				lastEventTime = curTime;
				axisX = event.values[0];
				axisY = event.values[1];
				axisZ = event.values[2];

				float sumX = Math.abs(axisX+axisY+axisZ-prevX-prevY-prevZ);
				float speed = sumX / (curTime - lastTime) * 10000;

				if (speed > 200) {
					// The second argument is 1 here and in every other handler except onShake,
					// which sends 0.
					ActionMgr.getInstance().sendActionMessage(detector.getAction("Moved"),1);
				}

				// The previous values update on every processed sample, whether or not the action
				// fired, so speed always compares consecutive processed samples.
				prevX = axisX;
				prevY = axisY;
				prevZ = axisZ;
			}
		}
		public void onShake(SensorEvent event) {
			long curTime = System.currentTimeMillis();
			long lastTime = lastEventTime;
			if ((curTime - lastTime) > 100) {
				lastEventTime = curTime;
				axisX = event.values[0];
				axisY = event.values[1];
				axisZ = event.values[2];

				float sumX = Math.abs(axisX+axisY+axisZ-prevX-prevY-prevZ);
				float speed = sumX / (curTime - lastTime) * 10000;

				Logger.log("DEVON","Speed is "+ speed);
				
				// Needs a speed above 800; for example, a change of 10.0 in the axis sum over 110
				// ms gives about 909.
				if (speed > 800) {
					ActionMgr.getInstance().sendActionMessage(detector.getAction("Shake"),0);
				}

				prevX = axisX;
				prevY = axisY;
				prevZ = axisZ;
			}
		}

		public void onShock(SensorEvent event) {
			long curTime = System.currentTimeMillis();
			long lastTime = lastEventTime;
			if ((curTime - lastTime) > 100) {
				lastEventTime = curTime;
				axisX = event.values[0];
				axisY = event.values[1];
				axisZ = event.values[2];

				float sumX = Math.abs(axisX+axisY+axisZ-prevX-prevY-prevZ);
				float speed = sumX / (curTime - lastTime) * 10000;

				Logger.log("DEVON2", "Speed is "+ speed);

				// Needs a speed above 1000; for example, a change of 12.0 over 110 ms gives about
				// 1091.
				if (speed > 1000) {
					ActionMgr.getInstance().sendActionMessage(detector.getAction("Shock"),1);
				}

				prevX = axisX;
				prevY = axisY;
				prevZ = axisZ;
			}
		}

		public void onSilent(SensorEvent event) {
			long curTime = System.currentTimeMillis();
			long lastTime = lastEventTime;
			if ((curTime - lastTime) > 100) {
				lastEventTime = curTime;
				axisX = event.values[0];
				axisY = event.values[1];
				axisZ = event.values[2];

				float sumX = Math.abs(axisX+axisY+axisZ-prevX-prevY-prevZ);
				float speed = sumX / (curTime - lastTime) * 10000;

				// Fires on any speed above 15, the lowest of the five thresholds; for example, a
				// change of 0.2 over 110 ms gives about 18.
				if (speed > 15) {
					ActionMgr.getInstance().sendActionMessage(detector.getAction("Silent"),1);
				}

				prevX = axisX;
				prevY = axisY;
				prevZ = axisZ;
			}
		}

		public void onSlightlyMoved(SensorEvent event) {
			long curTime = System.currentTimeMillis();
			long lastTime = lastEventTime;
			if ((curTime - lastTime) > 100) {
				lastEventTime = curTime;
				axisX = event.values[0];
				axisY = event.values[1];
				axisZ = event.values[2];

				float sumX = Math.abs(axisX+axisY+axisZ-prevX-prevY-prevZ);
				float speed = sumX / (curTime - lastTime) * 10000;

				// Needs a speed above 50; for example, a change of 0.6 over 110 ms gives about 55.
				if (speed > 50) {
					ActionMgr.getInstance().sendActionMessage(detector.getAction("slightlyMoved"),1);
				}

				prevX = axisX;
				prevY = axisY;
				prevZ = axisZ;
			} 
		}

		/**
		 * Keys match case-insensitively and unknown keys are ignored. Events missing from the
		 * dictionary keep the arrays stored by earlier calls, and a value that is not an NSArray
		 * throws ClassCastException.
		 */
		public void loadActions(final com.dd.plist.NSDictionary actions) {
			for (String action : actions.allKeys()) {
				if(action.equalsIgnoreCase("Shake")) {
					shakeAction = (com.dd.plist.NSArray) actions.objectForKey(action);
				} else if (action.equalsIgnoreCase("slightlyMoved")) {
					slightlyMovedAction = (com.dd.plist.NSArray) actions.objectForKey(action);
				} else if (action.equalsIgnoreCase("Moved")) {
					movedAction = (com.dd.plist.NSArray) actions.objectForKey(action);
				} else if (action.equalsIgnoreCase("Shock")) {
					shockAction = (com.dd.plist.NSArray) actions.objectForKey(action);
				} else if (action.equalsIgnoreCase("Silent")) {
					silentAction = (com.dd.plist.NSArray) actions.objectForKey(action);
				}
			}
		}
	}



}
