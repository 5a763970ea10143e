package com.lanlenix.app;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int app_accent_soft = 2131099677;

    public static int app_bg = 2131099678;

    public static int app_card_fill = 2131099679;

    public static int app_cell = 2131099680;

    public static int app_chip_bg = 2131099681;

    public static int app_dialog_text2 = 2131099682;

    public static int app_hint = 2131099683;

    public static int app_icon = 2131099684;

    public static int app_input_fill = 2131099685;

    public static int app_input_stroke = 2131099686;

    public static int app_line = 2131099687;

    public static int app_link = 2131099688;

    public static int app_muted = 2131099689;

    public static int app_nav_bg = 2131099690;

    public static int app_notif_card = 2131099691;

    public static int app_notif_unread = 2131099692;

    public static int app_page = 2131099693;

    public static int app_popup = 2131099694;

    public static int app_red = 2131099695;

    public static int app_red_bright = 2131099696;

    public static int app_sheet = 2131099697;

    public static int app_sidebar = 2131099698;

    public static int app_skeleton = 2131099699;

    public static int app_soft = 2131099700;

    public static int app_surface = 2131099701;

    public static int app_text = 2131099702;

    public static int app_text2 = 2131099703;

    public static int app_track = 2131099704;

    public static int bn_item_color = 2131099709;

    public static int exo_black_opacity_60 = 2131099779;

    public static int exo_bottom_bar_background = 2131099781;

    public static int on_media = 2131100447;

    public static int push_accent = 2131100456;
  }

  public static final class dimen {
    private dimen() {}

    public static int top_safe_pad = 2131166022;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_badge = 2131230841;

    public static int bg_bank_card = 2131230842;

    public static int bg_bank_card_active = 2131230843;

    public static int bg_bottom_nav = 2131230844;

    public static int bg_btn_gray = 2131230845;

    public static int bg_btn_login = 2131230846;

    public static int bg_btn_pill = 2131230847;

    public static int bg_btn_red = 2131230848;

    public static int bg_card_member = 2131230849;

    public static int bg_ep_badge = 2131230850;

    public static int bg_episode_cell = 2131230851;

    public static int bg_episode_cell_active = 2131230852;

    public static int bg_input = 2131230853;

    public static int bg_lang_active = 2131230854;

    public static int bg_lang_pill = 2131230855;

    public static int bg_login_age = 2131230856;

    public static int bg_login_card = 2131230857;

    public static int bg_login_gradient = 2131230858;

    public static int bg_login_input = 2131230859;

    public static int bg_pkg_card = 2131230860;

    public static int bg_platform_chip = 2131230861;

    public static int bg_platform_sheet = 2131230862;

    public static int bg_player_info_pill = 2131230863;

    public static int bg_player_side_btn = 2131230864;

    public static int bg_poster_fade = 2131230865;

    public static int bg_poster_placeholder = 2131230866;

    public static int bg_search_underline = 2131230867;

    public static int bg_side_active = 2131230868;

    public static int bg_side_close = 2131230869;

    public static int ic_back = 2131230986;

    public static int ic_bank = 2131230987;

    public static int ic_bell = 2131230988;

    public static int ic_chevron_left = 2131230995;

    public static int ic_chevron_right = 2131230996;

    public static int ic_close_x = 2131230999;

    public static int ic_episodes = 2131231000;

    public static int ic_expand_more = 2131231001;

    public static int ic_eye = 2131231002;

    public static int ic_flash = 2131231003;

    public static int ic_fullscreen = 2131231004;

    public static int ic_fullscreen_exit = 2131231005;

    public static int ic_launcher_bg = 2131231007;

    public static int ic_launcher_fg = 2131231008;

    public static int ic_menu_hamburger = 2131231012;

    public static int ic_nav_home = 2131231017;

    public static int ic_nav_platform = 2131231018;

    public static int ic_nav_profile = 2131231019;

    public static int ic_nav_riwayat = 2131231020;

    public static int ic_nav_search = 2131231021;

    public static int ic_nav_setting = 2131231022;

    public static int ic_next = 2131231023;

    public static int ic_play_arrow = 2131231024;

    public static int ic_poster_ph_play = 2131231025;

    public static int ic_share = 2131231027;

    public static int ic_side_chat = 2131231028;

    public static int ic_side_exit = 2131231029;

    public static int ic_side_key = 2131231030;

    public static int ic_side_receipt = 2131231031;

    public static int ic_side_shield = 2131231032;

    public static int ic_stat_lanlenix = 2131231033;

    public static int ic_volume_off = 2131231034;

    public static int ic_volume_on = 2131231035;

    public static int logo_app = 2131231037;

    public static int logo_badge = 2131231038;

    public static int logo_login = 2131231039;
  }

  public static final class id {
    private id() {}

    public static int ambientGlow = 2131361871;

    public static int bankCard = 2131361883;

    public static int bottomNav = 2131361891;

    public static int btnAdminArea = 2131361896;

    public static int btnBack = 2131361897;

    public static int btnCloseEpisode = 2131361898;

    public static int btnCloseShare = 2131361899;

    public static int btnEpisodes = 2131361900;

    public static int btnExpandIntro = 2131361901;

    public static int btnForgotClose = 2131361902;

    public static int btnForgotSend = 2131361903;

    public static int btnHistRemove = 2131361904;

    public static int btnHistoryBack = 2131361905;

    public static int btnHistoryClear = 2131361906;

    public static int btnLangEn = 2131361907;

    public static int btnLangId = 2131361908;

    public static int btnLogin = 2131361909;

    public static int btnLogout = 2131361910;

    public static int btnMute = 2131361911;

    public static int btnNext = 2131361912;

    public static int btnOpenSidebar = 2131361913;

    public static int btnPay = 2131361914;

    public static int btnPlatform = 2131361915;

    public static int btnPlay = 2131361916;

    public static int btnSearchClose = 2131361917;

    public static int btnSearchGo = 2131361918;

    public static int btnShare = 2131361919;

    public static int btnTopBell = 2131361920;

    public static int btnTopSearch = 2131361921;

    public static int chipPlatforms = 2131361938;

    public static int chkAge = 2131361939;

    public static int contentAccount = 2131361953;

    public static int contentHome = 2131361954;

    public static int detailScroll = 2131361979;

    public static int drawerLayout = 2131361996;

    public static int episodeDrawer = 2131362012;

    public static int episodeTabScroll = 2131362013;

    public static int episodeTabs = 2131362014;

    public static int gridHeader = 2131362095;

    public static int gridWrap = 2131362096;

    public static int hdrRecs = 2131362100;

    public static int hdrSimilar = 2131362101;

    public static int historyHeader = 2131362105;

    public static int homeScroll = 2131362108;

    public static int homeShelves = 2131362109;

    public static int imgCover = 2131362119;

    public static int imgHist = 2131362120;

    public static int imgMute = 2131362121;

    public static int imgPlatformLogo = 2131362122;

    public static int imgPoster = 2131362123;

    public static int inputForgot = 2131362128;

    public static int inputPassword = 2131362129;

    public static int inputSearch = 2131362130;

    public static int inputUsername = 2131362131;

    public static int langToggle = 2131362140;

    public static int linkForgot = 2131362149;

    public static int linkRegister = 2131362150;

    public static int memberSidebar = 2131362181;

    public static int nav_home = 2131362216;

    public static int nav_platform = 2131362217;

    public static int nav_profile = 2131362218;

    public static int nav_riwayat = 2131362219;

    public static int nav_search = 2131362220;

    public static int pkgCard = 2131362272;

    public static int platformAccent = 2131362273;

    public static int platformOverlay = 2131362274;

    public static int platformSheet = 2131362275;

    public static int platformSheetInclude = 2131362276;

    public static int platformSheetRoot = 2131362277;

    public static int playerSheetOverlay = 2131362278;

    public static int playerSideControls = 2131362279;

    public static int playerTopBar = 2131362280;

    public static int playerView = 2131362281;

    public static int profileRoot = 2131362286;

    public static int profileScroll = 2131362287;

    public static int progress = 2131362288;

    public static int progressHist = 2131362289;

    public static int progressWatch = 2131362290;

    public static int recyclerBanks = 2131362296;

    public static int recyclerBrowse = 2131362297;

    public static int recyclerEpisodeGrid = 2131362298;

    public static int recyclerEpisodes = 2131362299;

    public static int recyclerHistory = 2131362300;

    public static int recyclerPlatforms = 2131362301;

    public static int recyclerRecs = 2131362302;

    public static int recyclerSimilar = 2131362303;

    public static int searchBar = 2131362322;

    public static int shareDrawer = 2131362336;

    public static int shareOptions = 2131362337;

    public static int sideAdmin = 2131362344;

    public static int sideChat = 2131362345;

    public static int sideClose = 2131362346;

    public static int sideDivider = 2131362347;

    public static int sideHome = 2131362348;

    public static int sideLogout = 2131362349;

    public static int sideNotif = 2131362350;

    public static int sidePassword = 2131362351;

    public static int sideReferral = 2131362352;

    public static int sideRiwayat = 2131362353;

    public static int sideTagihan = 2131362354;

    public static int sideTheme = 2131362355;

    public static int sideTitle = 2131362356;

    public static int sideWatch = 2131362357;

    public static int spinnerSearchPlatform = 2131362370;

    public static int swipeRefresh = 2131362394;

    public static int txtBadge = 2131362445;

    public static int txtBankLabel = 2131362446;

    public static int txtBellBadge = 2131362447;

    public static int txtBrand = 2131362448;

    public static int txtCheckoutPkg = 2131362449;

    public static int txtCheckoutPrice = 2131362450;

    public static int txtEp = 2131362451;

    public static int txtEpBadge = 2131362452;

    public static int txtEpNum = 2131362453;

    public static int txtEpisode = 2131362454;

    public static int txtEpisodesTitle = 2131362455;

    public static int txtForgotTitle = 2131362456;

    public static int txtHistInfo = 2131362457;

    public static int txtHistLabel = 2131362458;

    public static int txtHistTitle = 2131362459;

    public static int txtHistoryEmpty = 2131362460;

    public static int txtIntro = 2131362461;

    public static int txtLoginBrand = 2131362462;

    public static int txtMute = 2131362463;

    public static int txtPkgBadge = 2131362464;

    public static int txtPkgDevices = 2131362465;

    public static int txtPkgDisplay = 2131362466;

    public static int txtPkgDuration = 2131362467;

    public static int txtPkgPrice = 2131362468;

    public static int txtPlatform = 2131362469;

    public static int txtPlatformBadge = 2131362470;

    public static int txtPlatformInitial = 2131362471;

    public static int txtPlatformLabel = 2131362472;

    public static int txtPlatformName = 2131362473;

    public static int txtPlatformTotal = 2131362474;

    public static int txtProfileTitle = 2131362475;

    public static int txtRank = 2131362476;

    public static int txtSplashBrand = 2131362477;

    public static int txtStatus = 2131362478;

    public static int txtTitle = 2131362479;

    public static int txtTitleTop = 2131362480;
  }

  public static final class layout {
    private layout() {}

    public static int activity_checkout = 2131558428;

    public static int activity_detail = 2131558429;

    public static int activity_history = 2131558430;

    public static int activity_login = 2131558431;

    public static int activity_main = 2131558432;

    public static int activity_player = 2131558433;

    public static int activity_splash = 2131558434;

    public static int dialog_forgot = 2131558451;

    public static int include_member_sidebar = 2131558464;

    public static int include_platform_sheet = 2131558465;

    public static int include_player_sheets = 2131558466;

    public static int item_bank_channel = 2131558467;

    public static int item_episode_cell = 2131558468;

    public static int item_history = 2131558469;

    public static int item_package = 2131558470;

    public static int item_platform_chip = 2131558471;

    public static int item_poster = 2131558472;
  }

  public static final class menu {
    private menu() {}

    public static int bottom_nav = 2131689472;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131755008;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131951644;

    public static int gcm_defaultSenderId = 2131951739;

    public static int google_api_key = 2131951740;

    public static int google_app_id = 2131951741;

    public static int google_crash_reporting_api_key = 2131951742;

    public static int google_storage_bucket = 2131951743;

    public static int project_id = 2131951852;

    public static int push_channel_desc = 2131951853;

    public static int push_channel_name = 2131951854;
  }

  public static final class style {
    private style() {}

    public static int MemberSideItem = 2132017494;

    public static int MemberSideLink = 2132017495;

    public static int Theme_Lanlenix = 2132017742;

    public static int Theme_Lanlenix_AlertDialog = 2132017743;

    public static int Theme_Lanlenix_AlertDialog_Button = 2132017744;
  }
}
