package com.galtadex.android.backpacklive;

public final class R {
    private R() {}

    public static final class array {
        public static int subscriber_view_ids = 2130903040;

        private array() {}
    }

    public static final class color {
        public static int backpacklive_background = 2131099681;
        public static int colorAccent = 2131099701;
        public static int colorPrimary = 2131099702;
        public static int colorPrimaryDark = 2131099703;
        public static int colorWhite = 2131099704;
        public static int mic = 2131099792;
        private color() {}
    }

    public static final class dimen {
        public static int thirty = 2131165522;
        private dimen() {}
    }

    public static final class drawable {
        public static int blue_canvas = 2131230814;
        public static int bricks = 2131230815;
        public static int california_sunset = 2131230824;
        public static int clouds = 2131230825;
        public static int dive_bar = 2131230851;
        public static int foam = 2131230852;
        public static int ic_avatar_placeholder = 2131230855;
        public static int ic_baseline_mic_24 = 2131230856;
        public static int ic_baseline_mic_off_24 = 2131230857;
        public static int ic_baseline_settings_24 = 2131230858;
        public static int ic_headphones = 2131230865;
        public static int ic_speaker_muted = 2131230873;
        public static int ic_speaker_on = 2131230874;
        public static int mars = 2131230875;
        public static int micshape = 2131230883;
        public static int nyc = 2131230906;
        public static int red_canvas = 2131230907;
        public static int rounded = 2131230908;
        public static int roundheads = 2131230909;
        public static int supernova = 2131230910;
        public static int vaporwave = 2131230914;
        public static int wood = 2131230915;
        private drawable() {}
    }

    public static final class id {
        public static int buttonExit = 2131296350;
        public static int buttonJoin = 2131296351;
        public static int buttonSettings = 2131296353;
        public static int editTextCode = 2131296411;
        public static int editTextDisplayName = 2131296412;
        public static int headphoneAlertOk = 2131296440;
        public static int headphoneTileWarning = 2131296441;
        public static int headphoneWarning = 2131296442;
        public static int imageViewBackground = 2131296454;
        public static int labelStatus = 2131296461;
        public static int localMuteToggle = 2131296472;
        public static int main_container = 2131296473;
        public static int micRecordingWarning = 2131296476;
        public static int progress_loader = 2131296535;
        public static int publisher_view_id = 2131296536;
        public static int roomEventStatus = 2131296544;
        public static int rotateHint = 2131296545;
        public static int settingsAddAvatar = 2131296570;
        public static int settingsAvatar = 2131296571;
        public static int settingsAvatarButton = 2131296572;
        public static int settingsContent = 2131296573;
        public static int settingsCurrentMic = 2131296574;
        public static int settingsDisplayName = 2131296575;
        public static int settingsDone = 2131296576;
        public static int settingsMicLevel = 2131296577;
        public static int settingsMonitor = 2131296578;
        public static int settingsNameLabel = 2131296579;
        public static int settingsSelectMic = 2131296580;
        public static int settingsTitle = 2131296581;
        public static int subscriber_1 = 2131296614;
        public static int subscriber_10 = 2131296615;
        public static int subscriber_2 = 2131296616;
        public static int subscriber_3 = 2131296617;
        public static int subscriber_4 = 2131296618;
        public static int subscriber_5 = 2131296619;
        public static int subscriber_6 = 2131296620;
        public static int subscriber_7 = 2131296621;
        public static int subscriber_8 = 2131296622;
        public static int subscriber_9 = 2131296623;
        public static int textViewTitle = 2131296648;
        public static int thingus = 2131296657;
        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131492892;
        public static int bottom_sheet = 2131492893;
        public static int dialog_headphones = 2131492912;
        private layout() {}
    }

    public static final class menu {
        public static int menu = 2131558400;
        private menu() {}
    }

    public static final class mipmap {
        public static int backpacklive = 2131623936;
        public static int backpacklive_foreground = 2131623937;
        public static int backpacklive_round = 2131623938;
        public static int ic_launcher = 2131623939;
        private mipmap() {}
    }

    public static final class string {
        public static int a11y_join_room = 2131820544;
        public static int a11y_joining_room = 2131820545;
        public static int a11y_monitor_off = 2131820546;
        public static int a11y_monitor_on = 2131820547;
        public static int a11y_off_air = 2131820548;
        public static int a11y_on_air = 2131820549;
        public static int a11y_participant_camera_off = 2131820550;
        public static int a11y_participant_camera_on = 2131820551;
        public static int a11y_participant_guest = 2131820552;
        public static int a11y_participant_host = 2131820553;
        public static int a11y_participant_joined = 2131820554;
        public static int a11y_participant_left = 2131820555;
        public static int a11y_participant_mic_muted = 2131820556;
        public static int a11y_participant_mic_on = 2131820557;
        public static int a11y_participant_unnamed = 2131820558;
        public static int a11y_participant_you = 2131820559;
        public static int a11y_recording = 2131820560;
        public static int a11y_recording_on_air = 2131820561;
        public static int a11y_room = 2131820562;
        public static int a11y_room_title = 2131820563;
        public static int add_avatar = 2131820591;
        public static int app_name = 2131820594;
        public static int artwork = 2131820596;
        public static int automatic_mic = 2131820597;
        public static int avatar_camera = 2131820598;
        public static int avatar_camera_permission = 2131820599;
        public static int avatar_camera_unavailable = 2131820600;
        public static int avatar_upload_failed = 2131820601;
        public static int cancel = 2131820610;
        public static int default_web_client_id = 2131820635;
        public static int device_phone = 2131820636;
        public static int device_tablet = 2131820637;
        public static int display_name = 2131820638;
        public static int done = 2131820639;
        public static int exit = 2131820641;
        public static int gcm_defaultSenderId = 2131820648;
        public static int google_api_key = 2131820649;
        public static int google_app_id = 2131820650;
        public static int google_crash_reporting_api_key = 2131820651;
        public static int google_storage_bucket = 2131820652;
        public static int headphone_mute_warning = 2131820653;
        public static int headphone_requirement = 2131820654;
        public static int join = 2131820658;
        public static int join_failed = 2131820740;
        public static int join_on_air_message = 2131820659;
        public static int join_on_air_title = 2131820660;
        public static int join_recording_message = 2131820661;
        public static int join_recording_on_air_message = 2131820662;
        public static int join_recording_on_air_title = 2131820663;
        public static int join_recording_title = 2131820664;
        public static int mic_muted = 2131820667;
        public static int mic_not_recording = 2131820668;
        public static int mic_on = 2131820669;
        public static int mic_selection_failed = 2131820670;
        public static int monitor_mic = 2131820671;
        public static int monitor_mic_off = 2131820672;
        public static int monitor_mic_on = 2131820673;
        public static int mute_mic = 2131820709;
        public static int not_recording = 2131820710;
        public static int ok = 2131820711;
        public static int photo_library = 2131820717;
        public static int preference_file_key = 2131820718;
        public static int profile_picture = 2131820719;
        public static int project_id = 2131820720;
        public static int rationale_video_app = 2131820723;
        public static int remove_avatar = 2131820724;
        public static int room_code = 2131820725;
        public static int select_mic = 2131820727;
        public static int settings = 2131820728;
        public static int status_off_air = 2131820730;
        public static int status_on_air = 2131820731;
        public static int status_recording = 2131820732;
        public static int status_recording_on_air = 2131820733;
        public static int title_settings_dialog = 2131820734;
        public static int turn_sideways = 2131820735;
        public static int turn_upright = 2131820736;
        public static int unmute_mic = 2131820737;
        public static int uploading_avatar = 2131820738;
        public static int use_headphones = 2131820739;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131886088;
        private style() {}
    }

    public static final class xml {
        public static int avatar_file_paths = 2132017152;
        private xml() {}
    }
}
