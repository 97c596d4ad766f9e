/*
 * Robolectric tests that drive CompassWidget as the home screen would. Each test starts with one
 * placed widget showing the compass image and the flag file present, and with an update broadcast
 * already delivered. Taps go through the button on the rendered view, and magnetometer readings
 * are pushed straight to the registered listeners. Assertions read three pieces of state together:
 * the image resource on the button, whether the flag file exists, and how many sensor listeners
 * are registered.
 */
package com.evmevex.compasswidgetfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CompassWidgetTest.ShadowWidgetService.class)
public class CompassWidgetTest {

    /** As a phone's widget service does, hands a provider's update to each of its placed widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetService extends ShadowAppWidgetManager {
        /**
         * Forwards an update addressed by provider name to every widget id of that provider, so
         * the per-id views read through getViewFor show it.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowSensorManager sensors =
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
    /**
     * The file's presence is the on/off state the tests observe: an update deletes it, and a tap
     * creates or deletes it.
     */
    private final File flag = new File(app.getFilesDir(), "temp");
    private int widgetId;

    @Before
    public void placeWidget() throws Exception {
        sensors.addSensor(magnetometer);
        widgetId = widgets.createWidget(CompassWidget.class, R.layout.main);
        // Seeding the compass image means the north image asserted later can only come from the
        // widget's own update.
        RemoteViews fresh = new RemoteViews(app.getPackageName(), R.layout.main);
        fresh.setImageViewResource(R.id.widget_button, R.drawable.compass);
        AppWidgetManager.getInstance(app).updateAppWidget(widgetId, fresh);
        // Created beforehand so that the update's deletion of it can be seen.
        flag.createNewFile();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
        // Runs the queued broadcast, so onReceive has finished before any test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looked up on each call from the view the shadow keeps for this widget id, so it reflects the
     * latest update applied.
     */
    private ImageView button() {
        return widgets.getViewFor(widgetId).findViewById(R.id.widget_button);
    }

    private int shownImage() {
        // Yields the drawable's resource id, which is the form the expected R.drawable values
        // take.
        return shadowOf(button().getDrawable()).getCreatedFromResId();
    }

    private void tap() {
        // The click fires whatever intent the widget attached to the button, and idling the main
        // looper delivers the resulting broadcast.
        button().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fieldEvents(int count, float x, float y) {
        for (int i = 0; i < count; i++) {
            // Each event carries x and y with z set to zero, and goes to every listener the sensor
            // manager holds.
            sensors.sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(magnetometer, new float[] {x, y, 0f}).build());
        }
    }

    @Test
    public void updateShowsNorthClearsFlagAndWiresTheTap() {
        assertEquals(R.drawable.north, shownImage());
        assertFalse(flag.exists());
        tap();
        assertTrue(flag.exists());
    }

    @Test
    public void tapsSwitchFlagAndListenerOnThenOff() {
        tap();
        assertTrue(flag.exists());
        assertEquals(1, sensors.getListeners().size());
        assertEquals("Switched ON", ShadowToast.getTextOfLatestToast());
        tap();
        assertFalse(flag.exists());
        assertEquals("Switched OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void every26thEventRedrawsFromTruncatedXAndY() {
        CompassWidget.context = null; // a restarted process whose first broadcast is the tap
        tap();
        // The values -9.9 and 0.9 truncate toward zero to -9 and 0. The expected south matches the
        // {0, 0} row below, because a y of zero picks the southern image.
        fieldEvents(25, -9.9f, 0.9f);
        assertEquals(R.drawable.north, shownImage());
        fieldEvents(1, -9.9f, 0.9f);
        assertEquals(R.drawable.south, shownImage());
    }

    @Test
    public void displayCompassValueEdges() {
        // Each row gives x, y and the expected image. An x of magnitude up to 9 gives north or
        // south, 10 to 29 gives a diagonal, and 30 gives east or west whatever y is. Only a
        // positive y picks the northern side, so zero counts as south.
        int[][] cases = {
            {9, 1, R.drawable.north}, {-9, 1, R.drawable.north}, {0, 0, R.drawable.south},
            {10, 1, R.drawable.northeast}, {29, 1, R.drawable.northeast}, {30, 1, R.drawable.east},
            {-10, 1, R.drawable.northwest}, {-29, 1, R.drawable.northwest}, {-30, 1, R.drawable.west},
            {9, -1, R.drawable.south}, {10, 0, R.drawable.southeast}, {-29, -1, R.drawable.southwest},
            {30, -1, R.drawable.east}, {-30, 0, R.drawable.west},
        };
        for (int[] c : cases) {
            new CompassWidget().displayCompassValue(app, c[0], c[1]);
            assertEquals("x=" + c[0] + " y=" + c[1], c[2], shownImage());
        }
    }

    @Test
    public void listenerUnregistersItselfOnceTheFlagIsGone() {
        tap();
        // After these 25 events, the next event is the 26th, the one that redraws.
        fieldEvents(25, 40f, -5f);
        // A phone hands the switching-off tap to a new receiver instance.
        new CompassWidget().onReceive(app, new Intent("com.evmevex.compasswidget.CLICK"));
        // Switching off through another instance removes only the flag, not the listener
        // registered earlier.
        assertEquals(1, sensors.getListeners().size());
        fieldEvents(1, 40f, -5f);
        assertTrue(sensors.getListeners().isEmpty());
        // With the flag gone, the 26th event unregisters the listener and leaves north showing,
        // not the east that an x of 40 would give.
        assertEquals(R.drawable.north, shownImage());
    }

    @Test
    public void removalReachesOnDeletedAndStopsTheListener() {
        // A one-element array lets the anonymous subclass record the ids it receives.
        final int[][] deleted = {null};
        CompassWidget widget = new CompassWidget() {
            @Override
            public void onDeleted(Context context, int[] appWidgetIds) {
                deleted[0] = appWidgetIds;
            }
        };
        Intent invalid = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // An intent carrying only the invalid id must not reach onDeleted.
        widget.onReceive(app, invalid);
        assertNull(deleted[0]);
        widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        assertArrayEquals(new int[] {widgetId}, deleted[0]);
        // Removing the last widget, while switched on, stops the listener on its next event.
        tap();
        // While the widget is switched on, the disabled broadcast alone must make the next event
        // remove the listener.
        widget.onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        fieldEvents(1, 0f, 1f);
        assertTrue(sensors.getListeners().isEmpty());
    }
}
