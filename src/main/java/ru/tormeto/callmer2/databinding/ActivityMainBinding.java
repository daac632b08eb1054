/*
 * Wraps the view tree of the main screen layout and holds a direct reference to each labelled text
 * field and button, so screen code can reach them without repeated lookups. Callers either inflate
 * the layout through one of the inflate methods or hand an already inflated root to bind; both
 * paths end in bind, which finds every required child and builds the holder. If any required child
 * is absent, bind throws before a holder exists, so a returned instance always has all its
 * references set. The root must be a ScrollView, or the cast in bind fails.
 */
package ru.tormeto.callmer2.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.tormeto.callmer2.R;

/** View binding for {@code activity_main.xml}. */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and returned only through getRoot, which gives activities the view to pass to
     * setContentView or a parent container.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Text fields that show the connection status and each sensor reading; they are set once by
     * the constructor and never reassigned.
     */
    @NonNull
    public final TextView statusValue;
    @NonNull
    public final TextView heartRateValue;
    @NonNull
    public final TextView spo2Value;
    @NonNull
    public final TextView temperatureValue;
    @NonNull
    public final TextView accValue;
    @NonNull
    public final TextView stepsValue;
    @NonNull
    public final TextView batteryValue;
    @NonNull
    public final TextView activityValue;
    @NonNull
    public final TextView gestureValue;
    @NonNull
    public final TextView customGestureList;
    @NonNull
    public final TextView eventsValue;
    /**
     * Action buttons, filled by bind in the same way as the text fields above.
     */
    @NonNull
    public final Button recordGestureButton;
    @NonNull
    public final Button clearGesturesButton;
    @NonNull
    public final Button scanButton;
    @NonNull
    public final Button disconnectButton;
    @NonNull
    public final Button sensorRatesButton;
    @NonNull
    public final Button downloadLogButton;
    @NonNull
    public final Button refreshButton;

    /**
     * Private so that bind is the only way in; bind passes a child only after checking it is
     * non-null, which backs the NonNull markers on every field.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView,
                                @NonNull TextView statusValue,
                                @NonNull TextView heartRateValue,
                                @NonNull TextView spo2Value,
                                @NonNull TextView temperatureValue,
                                @NonNull TextView accValue,
                                @NonNull TextView stepsValue,
                                @NonNull TextView batteryValue,
                                @NonNull TextView activityValue,
                                @NonNull TextView gestureValue,
                                @NonNull TextView customGestureList,
                                @NonNull TextView eventsValue,
                                @NonNull Button recordGestureButton,
                                @NonNull Button clearGesturesButton,
                                @NonNull Button scanButton,
                                @NonNull Button disconnectButton,
                                @NonNull Button sensorRatesButton,
                                @NonNull Button downloadLogButton,
                                @NonNull Button refreshButton) {
        this.rootView = rootView;
        this.statusValue = statusValue;
        this.heartRateValue = heartRateValue;
        this.spo2Value = spo2Value;
        this.temperatureValue = temperatureValue;
        this.accValue = accValue;
        this.stepsValue = stepsValue;
        this.batteryValue = batteryValue;
        this.activityValue = activityValue;
        this.gestureValue = gestureValue;
        this.customGestureList = customGestureList;
        this.eventsValue = eventsValue;
        this.recordGestureButton = recordGestureButton;
        this.clearGesturesButton = clearGesturesButton;
        this.scanButton = scanButton;
        this.disconnectButton = disconnectButton;
        this.sensorRatesButton = sensorRatesButton;
        this.downloadLogButton = downloadLogButton;
        this.refreshButton = refreshButton;
    }

    /**
     * Returns the same ScrollView instance on every call, with no new lookup or inflation.
     */
    @NonNull
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflating with no parent and no attaching, for a root that the caller places
     * itself, for example through setContentView.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The parent may be null only when attachToParent is false; with true and a null parent the
     * addView call below throws a NullPointerException.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // False is always passed here, even when attaching, because inflating with attachment
        // returns the parent instead of the layout root, and bind needs the layout root; attaching
        // is done separately by addView.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each required view is looked up by its resource ID in alphabetical order of ID name, so when
     * several are missing, the error names the first of them in that order.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The single id variable is reused for every lookup, so at each failure it still holds the
        // ID that missingId should report.
        int id = R.id.accValue;
        // findChildViewById returns null when no view with this ID exists under the root, which is
        // the case the check below turns into an exception.
        TextView accValue = ViewBindings.findChildViewById(rootView, id);
        if (accValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.activityValue;
        TextView activityValue = ViewBindings.findChildViewById(rootView, id);
        if (activityValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.batteryValue;
        TextView batteryValue = ViewBindings.findChildViewById(rootView, id);
        if (batteryValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.clearGesturesButton;
        Button clearGesturesButton = ViewBindings.findChildViewById(rootView, id);
        if (clearGesturesButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.customGestureList;
        TextView customGestureList = ViewBindings.findChildViewById(rootView, id);
        if (customGestureList == null) {
            throw missingId(rootView, id);
        }
        id = R.id.disconnectButton;
        Button disconnectButton = ViewBindings.findChildViewById(rootView, id);
        if (disconnectButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.downloadLogButton;
        Button downloadLogButton = ViewBindings.findChildViewById(rootView, id);
        if (downloadLogButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.eventsValue;
        TextView eventsValue = ViewBindings.findChildViewById(rootView, id);
        if (eventsValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.gestureValue;
        TextView gestureValue = ViewBindings.findChildViewById(rootView, id);
        if (gestureValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.heartRateValue;
        TextView heartRateValue = ViewBindings.findChildViewById(rootView, id);
        if (heartRateValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.recordGestureButton;
        Button recordGestureButton = ViewBindings.findChildViewById(rootView, id);
        if (recordGestureButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.refreshButton;
        Button refreshButton = ViewBindings.findChildViewById(rootView, id);
        if (refreshButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.scanButton;
        Button scanButton = ViewBindings.findChildViewById(rootView, id);
        if (scanButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.sensorRatesButton;
        Button sensorRatesButton = ViewBindings.findChildViewById(rootView, id);
        if (sensorRatesButton == null) {
            throw missingId(rootView, id);
        }
        id = R.id.spo2Value;
        TextView spo2Value = ViewBindings.findChildViewById(rootView, id);
        if (spo2Value == null) {
            throw missingId(rootView, id);
        }
        id = R.id.statusValue;
        TextView statusValue = ViewBindings.findChildViewById(rootView, id);
        if (statusValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.stepsValue;
        TextView stepsValue = ViewBindings.findChildViewById(rootView, id);
        if (stepsValue == null) {
            throw missingId(rootView, id);
        }
        id = R.id.temperatureValue;
        TextView temperatureValue = ViewBindings.findChildViewById(rootView, id);
        if (temperatureValue == null) {
            throw missingId(rootView, id);
        }
        // The cast assumes the root view of the layout is a ScrollView; any other root type gives
        // a ClassCastException at this point.
        return new ActivityMainBinding((ScrollView) rootView, statusValue, heartRateValue,
                spo2Value, temperatureValue, accValue, stepsValue, batteryValue,
                activityValue, gestureValue, customGestureList, eventsValue,
                recordGestureButton, clearGesturesButton, scanButton, disconnectButton,
                sensorRatesButton, downloadLogButton, refreshButton);
    }

    /**
     * Returns the exception rather than throwing it, so each call site in bind reads as a throw
     * and the compiler sees that the path ends there.
     */
    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // getResourceName turns the numeric ID into its package, type and entry name for a
        // readable message; it throws Resources.NotFoundException instead if the ID is unknown to
        // these resources.
        String resourceName = rootView.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
