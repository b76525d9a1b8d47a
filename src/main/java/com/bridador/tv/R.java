package com.bridador.tv;

public final class R {
    private R() {
    }

    public static final class color {
        public static int player_accent = 2131034127;
        public static int player_ad_skip_text = 2131034128;
        public static int player_button_text = 2131034129;
        public static int player_play_tint = 2131034130;

        private color() {
        }
    }

    public static final class drawable {
        public static int banner = 2131165184;
        public static int exo_styled_controls_pause = 2131165250;
        public static int exo_styled_controls_play = 2131165251;
        public static int launcher_icon = 2131165270;
        public static int bridador_icon = 2131165271;
        public static int bridador_logo = 2131165272;
        public static int bridador_logo_black = 2131165273;
        public static int player_ad_cta_background = 2131165287;
        public static int player_ad_skip_background = 2131165288;
        public static int player_button_background = 2131165289;
        public static int player_controls_gradient = 2131165290;
        public static int player_episodes = 2131165291;
        public static int player_forward_10 = 2131165292;
        public static int player_header_gradient = 2131165293;
        public static int player_next_episode_background = 2131165294;
        public static int player_next_episode_icon = 2131165295;
        public static int player_pause = 2131165296;
        public static int player_play = 2131165297;
        public static int player_play_background = 2131165298;
        public static int player_rewind_10 = 2131165299;
        public static int player_seek_preview_background = 2131165300;
        public static int player_skip_background = 2131165301;
        public static int player_timeline_focus = 2131165302;
        public static int player_transport_background = 2131165303;
        public static int startup_background = 2131165304;

        private drawable() {
        }
    }

    public static final class font {
        public static int iranyekan_400 = 2131230720;
        public static int iranyekan_700 = 2131230721;

        private font() {
        }
    }

    public static final class id {
        public static int player_ad_actions = 2131296389;
        public static int player_ad_cta = 2131296390;
        public static int player_ad_loading = 2131296391;
        public static int player_ad_skip = 2131296392;
        public static int player_audio = 2131296393;
        public static int player_back = 2131296394;
        public static int player_controls_bar = 2131296395;
        public static int player_english_title = 2131296396;
        public static int player_episodes = 2131296397;
        public static int player_header = 2131296398;
        public static int player_myket_ad_offer = 2131296399;
        public static int player_quality = 2131296400;
        public static int player_seek_preview = 2131296401;
        public static int player_seek_preview_image = 2131296402;
        public static int player_seek_preview_time = 2131296403;
        public static int player_skip = 2131296404;
        public static int player_speed = 2131296405;
        public static int player_subtitles = 2131296406;
        public static int player_title = 2131296407;
        public static int player_year = 2131296408;
        public static int vod_player = 2131296444;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_player = 2131427328;
        public static int vod_player_controls = 2131427357;

        private layout() {
        }
    }

    public static final class string {
        public static int download_channel = 2131623946;
        public static int offline_browsing_collapse = 2131624002;
        public static int offline_browsing_expand = 2131624003;
        public static int offline_browsing_message = 2131624004;
        public static int player_ad_back = 2131624006;
        public static int player_ad_close = 2131624007;
        public static int player_ad_countdown = 2131624008;
        public static int player_ad_cta = 2131624009;
        public static int player_ad_landing = 2131624010;
        public static int player_ad_load_failed = 2131624011;
        public static int player_ad_retry = 2131624012;
        public static int player_ad_unavailable = 2131624013;
        public static int player_audio = 2131624014;
        public static int player_back = 2131624015;
        public static int player_episode_title = 2131624016;
        public static int player_episodes = 2131624017;
        public static int player_forward = 2131624018;
        public static int player_now_watching = 2131624019;
        public static int player_option_status = 2131624020;
        public static int player_play_pause = 2131624021;
        public static int player_quality = 2131624022;
        public static int player_release_year = 2131624023;
        public static int player_rewind = 2131624024;
        public static int player_series_title = 2131624025;
        public static int player_skip_ad = 2131624026;
        public static int player_skip_intro = 2131624027;
        public static int player_skip_outro = 2131624028;
        public static int player_speed = 2131624029;
        public static int player_subtitle_disabled = 2131624030;
        public static int player_subtitles = 2131624031;
        public static int player_timeline = 2131624032;
        public static int player_watch_ad = 2131624033;
        public static int privacy_account_controls = 2131624034;
        public static int privacy_data_usage = 2131624035;
        public static int privacy_login_summary = 2131624036;
        public static int privacy_myket_ads = 2131624037;
        public static int privacy_title = 2131624038;
        public static int privacy_website_ads = 2131624039;
        public static int taste_share_countdown = 2131624042;
        public static int taste_share_expired = 2131624043;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689472;
        public static int AppTheme_Light = 2131689473;
        public static int PlayerMetadataText = 2131689506;
        public static int PlayerOptionButton = 2131689507;
        public static int PlayerTime = 2131689508;
        public static int PlayerTransportButton = 2131689509;
        public static int StartupTheme = 2131689510;

        private style() {
        }
    }

    public static final class raw {
        public static int certum_trusted_root_ca = 2131558400;

        private raw() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131820544;
        public static int network_security_config = 2131820545;

        private xml() {
        }
    }
}
