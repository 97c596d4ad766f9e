/*
 * Shows a compass-direction image on a home screen widget that is switched on and off by tapping
 * it. A tap broadcasts the click action back to this receiver. The receiver uses the existence of
 * a "temp" file in the app's files directory as the on/off flag: creating the file registers a
 * magnetic-field listener. The listener checks the flag on every reading, so any path that deletes
 * the file (an update, disabling, or a second tap) stops it at its next event. Every 26th reading
 * is turned into one of eight direction images and applied to the widget.
 */
package com.evmevex.compasswidgetfree;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;

public class CompassWidget extends AppWidgetProvider {
    
	
	/**
	 * Static so the anonymous listener, which outlives the broadcast that registered it, still has
	 * a context for building file paths and widget updates; it stays null until onUpdate or a tap
	 * sets it.
	 */
	static Context context = null;
	
	/* Intent sent when clicking on the widget */
	public final  String click_intent = "com.evmevex.compasswidget.CLICK";
	
	volatile boolean stop = false;
	
	private SensorManager mSensorManager;
	
	String filename = "";
	
    @Override
    public void onUpdate(Context context, AppWidgetManager amanager, int[] appWidgetIds) {
    	
    	/* Set up the click intent and its pending intent */ 
        RemoteViews remoteViews;
        ComponentName thisWidget;
        // The custom action string makes the tap's broadcast come back to onReceive below.
        Intent clickintent = new Intent(click_intent);
        
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.main);
        thisWidget = new ComponentName(context, CompassWidget.class);
        PendingIntent pendingIntentClick = PendingIntent.getBroadcast(context, 0, clickintent, 0);
        
        remoteViews.setOnClickPendingIntent(R.id.widget_button, pendingIntentClick);

        
        remoteViews.setImageViewResource(R.id.widget_button, R.drawable.north);
        // Updating by component name applies the same views to every placed instance, so the
        // appWidgetIds array is not consulted.
        amanager.updateAppWidget(thisWidget, remoteViews);
        
        filename = context.getFilesDir().getAbsolutePath() + "/temp";
        File f = new File(filename);
        // Removing the flag resets the widget to off on every update, matching the north image
        // just set.
        if(f.exists())
        	f.delete();
        
        // The listener reads this static context; the tap that registers it sets it too.
        CompassWidget.context = context;
    }
    
    public void onReceive(Context context, Intent intent) {
		
	    final String action = intent.getAction();

	    if (action.equals(click_intent)) {
	    	String filename = context.getFilesDir().getAbsolutePath() + "/temp";
	    	File f = new File(filename);
	    	// The flag file, not any field, records whether the compass is running, because that
	    	// state has to persist from one broadcast to the next.
	    	boolean switched_on = f.exists();
	    	
	    	mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	        Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	        if(!switched_on) {
	        	try { f.createNewFile();
	        	CompassWidget.context = context;
	        	// The fastest delivery rate is thinned by the listener's own skip counter.
	        	mSensorManager.registerListener(mListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	        	Toast.makeText(context, "Switched ON", Toast.LENGTH_SHORT).show();
	        	} catch(Exception e) {
	        		Log.e("Compass Widget", "ERR :: "+e.getLocalizedMessage());
	        	} 
	        }
	        else { 
	        	f.delete();
	        	mSensorManager.unregisterListener(mListener);
	        	Toast.makeText(context, "Switched OFF", Toast.LENGTH_SHORT).show();
	        }
	    }
		
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	        // The id comes from the extras; when it is absent the deletion is ignored.
	        final int appWidgetId = intent.getExtras().getInt(
	                AppWidgetManager.EXTRA_APPWIDGET_ID,
	                AppWidgetManager.INVALID_APPWIDGET_ID);
	        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	            this.onDeleted(context, new int[] { appWidgetId });
	        }
	    } else {
	        super.onReceive(context, intent);
	    }
	}

    @Override
    public void onDisabled(Context context) {
    	// The last widget is gone: clearing the flag makes a running listener unregister itself.
    	new File(context.getFilesDir().getAbsolutePath() + "/temp").delete();
    }
    
    private SensorEventListener mListener = new SensorEventListener() {
        // Counts down the readings to skip: starting at 25, the first 25 events only decrement it
        // and the 26th redraws and resets it, so one in every 26 readings reaches the widget.
        int count = 25;

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		public void onSensorChanged(SensorEvent event) {
			String filename = context.getFilesDir().getAbsolutePath() + "/temp";
		    File f = new File(filename);
		    // A missing flag means the compass was switched off or the widget was disabled, so the
		    // listener unregisters itself using a freshly looked-up SensorManager.
		    if(!f.exists()) { 
		    	mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    			mSensorManager.unregisterListener(this);
		    	return;
		    }
	    	   
		    if(count != 0) {
    			count--;
    			return;
    		}
	    	count = 25;
			// Magnetic field values are in microtesla; indexes 0 and 1 are the device's x and y
			// axes, truncated toward zero here.
			int x = (int) event.values[0];
			int y = (int) event.values[1];
			
			displayCompassValue(context, x, y);
		}
		
		
	};
	
	public void displayCompassValue(Context context, int x,int y) {
		
		RemoteViews remoteViews;
        ComponentName thisWidget;
        
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.main);
        thisWidget = new ComponentName(context, CompassWidget.class);
        
        // A y at or below zero selects the south half. Within a half, x strictly between -10 and
        // 10 is straight, an absolute x from 10 to 29 is diagonal, and 30 or more is east or west.
        // For example, x=15, y=20 gives northeast, and x=-40, y=5 gives west.
        if(y > 0) {
        	if(x < 10 && x > -10) {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.north);
        	} else if(x >= 10 && x < 30) {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.northeast);
        	} else if(x <= -10 && x > -30) {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.northwest);
        	} else if(x > 0) {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.east);
        	} else {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.west);
        	}
        } else {
        	if(x < 10 && x > -10) {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.south);
        	} else if(x >= 10 && x < 30) {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.southeast);
        	} else if(x <= -10 && x > -30) {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.southwest);
        	} else if(x > 0) {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.east);
        	} else {
        		remoteViews.setImageViewResource(R.id.widget_button, R.drawable.west);
        	}   
        }
        // The manager is fetched here because the listener path has none to pass in.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
}
