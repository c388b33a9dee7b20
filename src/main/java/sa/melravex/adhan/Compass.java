/*
 * Drives a Qibla compass screen by reading orientation sensors and location, filling one shared
 * Qibla.Input, and pushing the state Qibla.state derives from it to the WebView's qiblaUpdate
 * function. start calls stop, resets the input, then registers listeners that match the saved
 * prefs: the game rotation vector in gyro mode, or the magnetometer plus a rotation vector or
 * accelerometer in compass mode, and GPS or network/fused location. The gyro heading has no
 * absolute reference, so calibrate derives an offset from the sun's azimuth or from GPS walking
 * bearings. Every callback updates fields and ends in send, which throttles unforced paints and
 * vibrates when alignment begins.
 */
package sa.melravex.adhan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sa.melravex.adhan.core.Core;
import sa.melravex.adhan.core.Json;
import sa.melravex.adhan.core.Qibla;

/** Qibla needle + a gentle buzz the moment you're facing the Kaaba. */
final class Compass implements SensorEventListener, LocationListener {
    private final Activity activity;
    private final WebView web;
    private final SensorManager sensors;
    private final LocationManager places;
    private final SharedPreferences prefs;

    /**
     * rotation is the 3x3 matrix reused by every heading computation; gravity and magnet hold the
     * latest accelerometer (smoothed) and magnetometer readings used by the hand-built compass.
     */
    private final float[] rotation = new float[9], gravity = new float[3], magnet = new float[3];
    /**
     * on gates send and stop; wasAligned keeps the last aligned flag so buzz fires only when it
     * turns from false to true.
     */
    private boolean hasGravity, hasMagnet, on, usesVector, wasAligned;
    /**
     * sent is the elapsedRealtime of the last paint, used by send's throttle.
     */
    private long sent;

    private final Qibla.Input in = new Qibla.Input();
    private Location fix;
    private Double offset;            // offset = true bearing to Kaaba − phone-frame heading
    private Double gameHeading;       // latest game-rotation heading (needs no calibration)
    /**
     * Moving average of field magnitude in µT, seeded at 50, so one reading moves it a tenth of
     * the way: from 50, a reading of 30 gives 48.
     */
    private double strength = 50;
    private boolean walking;
    /**
     * walkStarted also tags each walk, so a timeout posted for an earlier walk can recognise it is
     * stale.
     */
    private long walkStarted;
    private final List<Double> walkSamples = new ArrayList<>();

    Compass(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        places = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        prefs = activity.getSharedPreferences("app", Activity.MODE_PRIVATE);
    }

    boolean allowed() {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // ---- lifecycle ----

    void start() {
        // stop returns at once when not running, so start may be called repeatedly without
        // registering listeners twice.
        stop();
        on = true;
        Qibla.reset();
        wasAligned = false;
        // Any stored value other than "gyro" or "network" falls back to compass or gps.
        in.mode = "gyro".equals(prefs.getString("qiblaMode", "compass")) ? "gyro" : "compass";
        in.location = "network".equals(prefs.getString("qiblaLoc", "gps")) ? "network" : "gps";
        in.message = null;
        walking = false;
        startSensors();
        startLocation();
        send(true);
    }

    void stop() {
        if (!on) return;
        on = false;
        sensors.unregisterListener(this);
        try { places.removeUpdates(this); } catch (Exception e) { Core.log("qibla stop: " + e.toString()); }
    }

    void set(String key, String value) {
        if (key.equals("mode")) prefs.edit().putString("qiblaMode", value.equals("gyro") ? "gyro" : "compass").apply();
        else if (key.equals("loc")) { prefs.edit().putString("qiblaLoc", value.equals("network") ? "network" : "gps").apply(); fix = null; }
        if (on) start();   // re-bind to the chosen mode / source
    }

    /**
     * Calibrate the gyro heading to a ground-truth bearing — no compass involved.
     *  sun:  the sun's azimuth at the current position is computed; the phone is
     *        pointed at the sun when tapped, and that sets the gyro offset.
     *  otherwise (walk): the GPS travel direction over a few steps sets the gyro offset.
     */
    void calibrate(String method) {
        // Only gyro mode needs calibration; in compass mode the call does nothing.
        if (!on || !"gyro".equals(in.mode)) return;
        in.message = null;
        if (gameHeading == null) {
            in.message = "خلّ الجوال مستوي أو واقف شوي، ثم أعد المحاولة.";
            send(true);
            return;
        }
        if (method.equals("sun")) {
            // Without a fix, the saved coordinates from Core.s() are used.
            double lat = fix != null ? fix.getLatitude() : Core.s().lat;
            double lng = fix != null ? fix.getLongitude() : Core.s().lng;
            double[] sun = Qibla.sun(lat, lng, Core.now());
            // Elevations under 3 or over 70 degrees are rejected with a message and leave the
            // offset untouched.
            if (sun[1] < 3) {
                in.message = "الشمس تحت الأفق الحين. جرّب المعايرة بالمشي.";
            } else if (sun[1] > 70) {
                in.message = "الشمس عالية فوق راسك والتصويب عليها غير دقيق. جرّب المعايرة بالمشي.";
            } else {
                // Offset is the sun's azimuth minus the gyro heading: azimuth 120 with gameHeading
                // 100 gives 20, so later headings read gameHeading + 20.
                apply(Qibla.norm(sun[0] - gameHeading), "sun");
            }
            send(true);
            return;
        }
        walking = true;
        walkStarted = SystemClock.elapsedRealtime();
        walkSamples.clear();
        in.message = "امشِ للأمام بخطوات عادية، وأعلى الجوال للأمام…";
        // mine captures this walk's start, so the 30 s timeout only cancels the walk it was posted
        // for.
        final long mine = walkStarted;
        App.ui.postDelayed(new Runnable() {
            public void run() {
                if (walking && walkStarted == mine) {
                    walking = false;
                    in.message = "ما التقطت حركة كافية. اطلع مكان مفتوح وامشِ للأمام خطوات أكثر ثم أعد المحاولة.";
                    send(true);
                }
            }
        }, 30000);
        send(true);
    }

    private void apply(double delta, String how) {
        offset = delta;
        in.calibratedAt = Core.now();
        in.calibration = how;
        in.message = null;
        // Clearing walking stops onLocationChanged adding more samples after a result is applied.
        walking = false;
    }

    // ---- sensors ----

    private void startSensors() {
        // Readings are cleared so a mode switch never shows the previous mode's heading. So is the
        // gyro calibration: a re-registered game rotation sensor starts from a new reference.
        hasMagnet = hasGravity = false;
        in.magnetic = in.trueHeading = null;
        gameHeading = offset = null;
        in.calibratedAt = 0;
        in.calibration = null;
        in.noGyro = false;
        in.noCompass = false;
        // In gyro mode only the game rotation sensor is registered; without one, noGyro is set and
        // no heading ever arrives.
        if ("gyro".equals(in.mode)) {
            Sensor game = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            in.noGyro = game == null;
            if (game != null) sensors.registerListener(this, game, SensorManager.SENSOR_DELAY_UI);
            return;
        }
        // Compass mode requires a magnetometer even when a vector sensor exists, because its
        // readings drive the interference flag and onAccuracyChanged.
        Sensor compass = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        in.noCompass = compass == null;
        if (compass == null) return;
        // Prefer the rotation vector, else the geomagnetic rotation vector.
        Sensor vector = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (vector == null) vector = sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        usesVector = vector != null;
        sensors.registerListener(this, compass, SensorManager.SENSOR_DELAY_UI);
        if (usesVector) {
            sensors.registerListener(this, vector, SensorManager.SENSOR_DELAY_UI);
        } else {
            // no vector sensor at all: combine accelerometer + magnetometer by hand
            Sensor accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accel == null) { in.noCompass = true; return; }
            sensors.registerListener(this, accel, SensorManager.SENSOR_DELAY_UI);
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocation() {
        in.problem = null;
        if (!allowed()) { in.problem = "denied"; return; }
        boolean fine = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean network = "network".equals(in.location);
        if (!network && !fine) { in.problem = "denied"; return; }   // "precise" can't be honoured without a precise permission
        boolean enabled = false;
        // Network mode tries both network and fused providers; gps mode only GPS, and providers
        // absent on the device are skipped.
        for (String p : network ? new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}
                                : new String[]{LocationManager.GPS_PROVIDER}) {
            try {
                if (!places.getAllProviders().contains(p)) continue;
                Location recent = places.getLastKnownLocation(p);   // free seed
                // A last known fix under an hour old seeds the position before any update arrives.
                if (recent != null && System.currentTimeMillis() - recent.getTime() < 3600000) take(recent);
                places.requestLocationUpdates(p, network ? 2000 : 1000, 0, this, activity.getMainLooper());
                // problem becomes "off" only if none of the requested providers is enabled; a
                // provider that throws is logged and skipped.
                enabled |= places.isProviderEnabled(p);
            } catch (Exception e) { Core.log("qibla location " + p + ": " + e.toString()); }
        }
        if (!enabled) in.problem = "off";
    }

    private void take(Location l) {
        // Prefer the more accurate fix, with light hysteresis so the estimate
        // doesn't ping-pong between sources every update.
        if (fix != null && l.getAccuracy() > fix.getAccuracy() + 30 && l.getTime() - fix.getTime() < 20000) return;
        fix = l;
        in.problem = null;
    }

    @Override public void onLocationChanged(Location l) {
        take(l);
        // Pace calibration: travel direction vs. gyro → the offset, averaged over
        // several samples so a one-off step of jitter carries less weight.
        if (walking && gameHeading != null && l.hasBearing() && l.getSpeed() >= 1
                && LocationManager.GPS_PROVIDER.equals(l.getProvider())) {
            walkSamples.add(Qibla.norm(l.getBearing() - gameHeading));
            // Four samples are needed before the averaged offset is applied.
            if (walkSamples.size() >= 4) {
                double[] arr = new double[walkSamples.size()];
                for (int i = 0; i < arr.length; i++) arr[i] = walkSamples.get(i);
                apply(Qibla.meanAngle(arr), "walk");
            }
        }
        send(true);
    }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) { in.problem = null; send(true); }
    @Override public void onProviderDisabled(String provider) {
        try {
            boolean network = "network".equals(in.location);
            // Only the main provider of the chosen source is checked, so disabling the fused
            // provider alone does not report "off".
            if (!places.isProviderEnabled(network ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER))
                in.problem = "off";
        } catch (Exception e) { Core.log("qibla provider: " + e.toString()); }
        send(true);
    }

    // ---- heading ----

    @Override public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        // The display rotation is passed so the heading follows the screen's orientation, not the
        // sensor's fixed axes.
        int screenRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        if (type == Sensor.TYPE_GAME_ROTATION_VECTOR) {     // gyro-only: the calibration reference
            SensorManager.getRotationMatrixFromVector(this.rotation, event.values);
            gameHeading = Qibla.heading(this.rotation, screenRotation);
            // trueHeading stays null until a calibration has set offset.
            in.trueHeading = (gameHeading != null && offset != null) ? Qibla.norm(gameHeading + offset) : null;
            send(false);
            return;
        }
        if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magnet, 0, 3);
            hasMagnet = true;
            double s = Math.sqrt(magnet[0] * magnet[0] + magnet[1] * magnet[1] + magnet[2] * magnet[2]);
            strength = strength * 0.9 + s * 0.1;
            // Flags interference when the average leaves 20–75 µT.
            in.interference = strength < 20 || strength > 75;   // earth ≈ 25–65 µT; metal throws it off
            // With a vector sensor, magnetometer events stop here; otherwise they would be fed to
            // getRotationMatrixFromVector below.
            if (usesVector) return;   // direction comes from the dedicated vector sensor
        } else if (type == Sensor.TYPE_ACCELEROMETER) {     // hand-built compass only
            // Low-pass filter keeping 85% of the previous gravity; the first reading is taken as
            // is.
            for (int i = 0; i < 3; i++) gravity[i] = hasGravity ? gravity[i] * 0.85f + event.values[i] * 0.15f : event.values[i];
            hasGravity = true;
        }
        // Only vector events reach this branch in vector mode, since magnetometer events return
        // early and no accelerometer is registered.
        if (usesVector) {
            SensorManager.getRotationMatrixFromVector(this.rotation, event.values);
        } else if (!hasGravity || !hasMagnet
                || !SensorManager.getRotationMatrix(this.rotation, null, gravity, magnet)) {
            return;
        }
        in.magnetic = Qibla.heading(this.rotation, screenRotation);
        send(false);
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() != Sensor.TYPE_MAGNETIC_FIELD) return;
        // Accuracy at or below LOW, which includes UNRELIABLE, asks the page to show a calibration
        // prompt.
        in.calibrate = accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW;
        send(true);
    }

    // ---- paint ----

    private void send(boolean force) {
        if (!on) return;
        long now = SystemClock.elapsedRealtime();
        // Unforced paints come at most once per 80 ms; forced ones always go out and reset the
        // timer.
        if (!force && now - sent < 80) return;       // ~12/s is plenty
        sent = now;
        try {
            in.lat = fix == null ? null : fix.getLatitude();
            in.lng = fix == null ? null : fix.getLongitude();
            in.accuracy = (fix == null || !fix.hasAccuracy()) ? null : (double) fix.getAccuracy();
            in.walking = walking;
            // lat and lng in the state stay null without a fix, but declination still uses the
            // saved coordinates.
            double lat = fix != null ? fix.getLatitude() : Core.s().lat;
            double lng = fix != null ? fix.getLongitude() : Core.s().lng;
            // Declination at the current time, with altitude 0 when there is no fix.
            in.declination = new GeomagneticField(
                    (float) lat, (float) lng,
                    fix == null ? 0f : (float) fix.getAltitude(),
                    System.currentTimeMillis()).getDeclination();
            Map<String, Object> state = Qibla.state(in);
            boolean aligned = Json.bool(state, "aligned", false);
            if (aligned && !wasAligned) buzz();
            wasAligned = aligned;
            // The guard in the script avoids an error when the page has not defined qiblaUpdate.
            web.evaluateJavascript("window.qiblaUpdate && qiblaUpdate(" + Json.write(state) + ")", null);
        } catch (Exception e) { Core.log("qibla: " + e.toString()); }
    }

    private void buzz() {
        Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator simply get no buzz.
        if (v == null || !v.hasVibrator()) return;
        v.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
    }
}
