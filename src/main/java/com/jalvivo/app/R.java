package com.jalvivo.app;

/**
 * Helper class for accessing resources by code
 * Generated automatically. DO NOT MODIFY
 */
public final class R {
  private R() {}

  /** Color resource identifiers */
  public static final class color {
    private color() {}
    public static int brand = 2131099682;
    public static int brand2 = 2131099683;
    public static int ic_bg = 2131099715;
    public static int navbar = 2131099728;
    public static int surface = 2131099745;
  }

  /** Drawable resource identifiers */
  public static final class drawable {
    private drawable() {}
    public static int ic_notif = 2131230838;
    public static int splash_logo = 2131230853;
  }

  /** Mipmap resource identifiers */
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;
  }

  /** String resource identifiers */
  public static final class string {
    private string() {}
    public static int app_name = 2131689500;
    public static int asset_statements = 2131689501;
    public static int ch_dl = 2131689509;
    public static int ch_main = 2131689510;
    public static int ch_main_d = 2131689511;
    public static int ch_meet = 2131689512;
    public static int ch_meet_d = 2131689513;
    public static int dl_start = 2131689534;
    public static int exit_hint = 2131689535;
    public static int gcm_defaultSenderId = 2131689544;
    public static int google_api_key = 2131689548;
    public static int google_app_id = 2131689549;
    public static int google_crash_reporting_api_key = 2131689550;
    public static int google_storage_bucket = 2131689551;
    public static int no_app = 2131689552;
    public static int offline_b = 2131689553;
    public static int offline_t = 2131689554;
    public static int open = 2131689555;
    public static int project_id = 2131689556;
    public static int retry = 2131689557;
    public static int save_fail = 2131689558;
    public static int saved = 2131689559;
    public static int share_t = 2131689561;
  }

  /** Style resource identifiers */
  public static final class style {
    private style() {}
    public static int Theme_FarmIn = 2131755281;
    public static int Theme_FarmIn_Splash = 2131755282;
  }

  /** XML resource identifiers */
  public static final class xml {
    private xml() {}
    public static int file_paths = 2131886080;
  }
}
