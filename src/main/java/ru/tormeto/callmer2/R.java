package ru.tormeto.callmer2;

/** Application resource constants. */
public final class R {

    private R() {
    }

    public static final class drawable {
        public static int bg_screen_gradient = 0x7f040005;
        public static int bg_header_card = 0x7f040004;
        public static int bg_card_soft = 0x7f040002;
        public static int bg_button_primary = 0x7f040000;
        public static int bg_button_secondary = 0x7f040001;
        public static int bg_events_panel = 0x7f040003;
        public static int dot_connected = 0x7f040006;
        public static int dot_disconnected = 0x7f040007;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f070000;

        private layout() {
        }
    }

    public static final class id {
        public static int statusValue = 0x7f050048;
        public static int heartRateValue = 0x7f050035;
        public static int spo2Value = 0x7f050047;
        public static int temperatureValue = 0x7f050057;
        public static int accValue = 0x7f050000;
        public static int stepsValue = 0x7f050049;
        public static int batteryValue = 0x7f050029;
        public static int activityValue = 0x7f050027;
        public static int gestureValue = 0x7f050034;
        public static int customGestureList = 0x7f05002d;
        public static int eventsValue = 0x7f050032;
        public static int recordGestureButton = 0x7f050041;
        public static int clearGesturesButton = 0x7f05002c;
        public static int scanButton = 0x7f050045;
        public static int disconnectButton = 0x7f05002f;
        public static int sensorRatesButton = 0x7f050046;
        public static int downloadLogButton = 0x7f050030;
        public static int refreshButton = 0x7f050042;

        private id() {
        }
    }

    public static final class color {
        public static int brand_primary = 0x7f020006;
        public static int brand_dark = 0x7f020004;
        public static int brand_light = 0x7f020005;
        public static int bg_dark = 0x7f020003;
        public static int bg_card = 0x7f020002;
        public static int text_primary = 0x7f02000d;
        public static int text_secondary = 0x7f02000e;
        public static int success = 0x7f02000c;
        public static int error = 0x7f020009;

        private color() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f090004;
        public static int gesture_title = 0x7f090037;
        public static int connected = 0x7f090010;
        public static int disconnected = 0x7f090013;
        public static int connecting = 0x7f090011;
        public static int idle_activity = 0x7f09003b;
        public static int heart_rate = 0x7f090039;
        public static int spo2 = 0x7f090052;
        public static int temperature = 0x7f090056;
        public static int accelerometer_title = 0x7f090000;
        public static int activity_title = 0x7f090002;
        public static int battery = 0x7f090006;
        public static int gesture_disabled_all = 0x7f090020;
        public static int gesture_custom_label = 0x7f09001d;
        public static int record_gesture = 0x7f090049;
        public static int gesture_clear = 0x7f09001b;
        public static int no_gestures = 0x7f09003e;
        public static int gesture_tap = 0x7f090033;
        public static int gesture_shake = 0x7f090031;
        public static int gesture_flip_up = 0x7f090022;
        public static int gesture_flip_down = 0x7f090021;
        public static int gesture_tilt_up = 0x7f090036;
        public static int gesture_tilt_down = 0x7f090035;
        public static int steps = 0x7f090055;
        public static int ready_state = 0x7f090048;
        public static int bt_disabled = 0x7f090007;
        public static int perm_denied_permanently = 0x7f09003f;
        public static int perm_open_settings = 0x7f090040;
        public static int events_title = 0x7f090015;
        public static int status_label = 0x7f090054;
        public static int no_events = 0x7f09003d;
        public static int scan_in_progress = 0x7f09004c;
        public static int scan_start = 0x7f09004d;
        public static int scan_stop = 0x7f09004e;
        public static int disconnect = 0x7f090012;
        public static int refresh = 0x7f09004a;
        public static int sensor_rates_button = 0x7f09004f;
        public static int sensor_rates_title = 0x7f090051;
        public static int sensor_rates_saved = 0x7f090050;
        public static int rate_hr_sec = 0x7f090044;
        public static int rate_spo2_sec = 0x7f090045;
        public static int rate_temp_sec = 0x7f090047;
        public static int rate_acc_sec = 0x7f090042;
        public static int rate_steps_sec = 0x7f090046;
        public static int rate_battery_sec = 0x7f090043;
        public static int save = 0x7f09004b;
        public static int download_log = 0x7f090014;
        public static int export_log_success = 0x7f090019;
        public static int export_log_empty = 0x7f090016;
        public static int export_log_failed = 0x7f090017;
        public static int export_log_permission_denied = 0x7f090018;
        public static int gesture_save_message = 0x7f09002f;
        public static int gesture_save_title = 0x7f090030;
        public static int gesture_name_hint = 0x7f09002a;
        public static int gesture_too_short = 0x7f090038;
        public static int gesture_recording_started = 0x7f09002c;
        public static int gesture_recording_cancelled = 0x7f09002b;
        public static int gesture_stop_recording = 0x7f090032;
        public static int gesture_clear_confirm = 0x7f09001c;
        public static int gesture_templates_cleared = 0x7f090034;
        public static int gesture_manage = 0x7f090023;
        public static int gesture_manage_title = 0x7f090028;
        public static int gesture_manage_disable_all = 0x7f090026;
        public static int gesture_manage_clear_custom = 0x7f090024;
        public static int gesture_manage_toggle_basic = 0x7f090029;
        public static int gesture_delete_confirm = 0x7f09001e;
        public static int gesture_deleted = 0x7f09001f;
        public static int gesture_rename_title = 0x7f09002d;
        public static int gesture_renamed = 0x7f09002e;
        public static int yes = 0x7f090057;
        public static int gesture_manage_delete_custom = 0x7f090025;
        public static int gesture_manage_rename_custom = 0x7f090027;
        public static int gesture_basic_updated = 0x7f09001a;
        public static int no_ble = 0x7f09003c;
        public static int permission_required = 0x7f090041;
        public static int app_subtitle = 0x7f090005;
        public static int active_activity = 0x7f090001;
        public static int high_hr_activity = 0x7f09003a;
        public static int calm_activity = 0x7f09000f;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_CallMeR2 = 0x7f0a0005;

        private style() {
        }
    }
}
