package com.fendato.gitpilot;

public final class R {

  private R() {}

  public static final class drawable {

    public static int ic_add = 2130968576;

    public static int ic_back = 2130968577;

    public static int ic_check_circle = 2130968584;

    public static int ic_chevron_right = 2130968585;

    public static int ic_close = 2130968586;

    public static int ic_copy = 2130968587;

    public static int ic_delete = 2130968588;

    public static int ic_edit = 2130968589;

    public static int ic_error_circle = 2130968590;

    public static int ic_info_circle = 2130968591;

    public static int ic_key = 2130968592;

    public static int ic_launcher_background = 2130968593;

    public static int ic_launcher_foreground = 2130968594;

    public static int ic_log = 2130968595;

    public static int ic_play = 2130968596;

    public static int ic_power = 2130968597;

    public static int ic_refresh = 2130968598;

    public static int ic_search = 2130968599;

    public static int ic_send = 2130968600;

    public static int ic_settings = 2130968601;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 2131230720;

    private mipmap() {}
  }

  public static final class string {

    public static int app_name = 2131296257;

    private string() {}
  }

  public static final class style {

    public static int Theme_GitPilot = 2131361802;

    private style() {}
  }
}
