package ai.tallavik.customer;

public final class R {
  private R() {}

  public static final class color {
    public static int brand = 0x7f050021;
    public static int canvas = 0x7f05002c;
    public static int muted = 0x7f0502fa;
    public static int surface = 0x7f05030b;
    public static int text = 0x7f050312;

    private color() {}
  }

  public static final class drawable {
    public static int bg_update_button = 0x7f070079;
    public static int bg_update_card = 0x7f07007a;
    public static int bg_update_chip = 0x7f07007b;
    public static int bg_update_icon = 0x7f07007c;
    public static int bg_update_progress = 0x7f07007d;
    public static int ic_stat_tallavik = 0x7f0700b2;

    private drawable() {}
  }

  public static final class id {
    public static int offline = 0x7f080145;
    public static int progress = 0x7f080168;
    public static int retry = 0x7f08016f;
    public static int update_action = 0x7f0801e9;
    public static int update_heading = 0x7f0801ea;
    public static int update_message = 0x7f0801eb;
    public static int update_percent = 0x7f0801ec;
    public static int update_progress = 0x7f0801ed;
    public static int update_progress_box = 0x7f0801ee;
    public static int update_size = 0x7f0801ef;
    public static int update_version = 0x7f0801f0;
    public static int web = 0x7f0801fb;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    public static int dialog_update = 0x7f0b002d;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_background = 0x7f0d0001;
    public static int ic_launcher_foreground = 0x7f0d0002;
    public static int ic_launcher_round = 0x7f0d0003;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;
    public static int battery_body = 0x7f0f001e;
    public static int battery_later = 0x7f0f001f;
    public static int battery_open = 0x7f0f0020;
    public static int battery_title = 0x7f0f0021;
    public static int channel_messages = 0x7f0f002f;
    public static int channel_messages_desc = 0x7f0f0030;
    public static int channel_service = 0x7f0f0031;
    public static int channel_service_desc = 0x7f0f0032;
    public static int choose_file = 0x7f0f0036;
    public static int download_started = 0x7f0f004a;
    public static int no_app_for_link = 0x7f0f00b7;
    public static int notifications_enable = 0x7f0f00b8;
    public static int notifications_required_body = 0x7f0f00b9;
    public static int notifications_required_title = 0x7f0f00ba;
    public static int offline_body = 0x7f0f00bb;
    public static int offline_title = 0x7f0f00bc;
    public static int retry = 0x7f0f00c2;
    public static int service_running = 0x7f0f00c7;
    public static int update_body = 0x7f0f00cb;
    public static int update_button = 0x7f0f00cc;
    public static int update_button_downloading = 0x7f0f00cd;
    public static int update_download_title = 0x7f0f00ce;
    public static int update_downloaded = 0x7f0f00cf;
    public static int update_downloading = 0x7f0f00d0;
    public static int update_failed = 0x7f0f00d1;
    public static int update_open_downloads = 0x7f0f00d2;
    public static int update_ready_body = 0x7f0f00d3;
    public static int update_ready_title = 0x7f0f00d4;
    public static int update_size = 0x7f0f00d5;
    public static int update_title = 0x7f0f00d6;
    public static int update_version_chip = 0x7f0f00d7;

    private string() {}
  }

  public static final class style {
    public static int Theme_TallavikCustomer = 0x7f100227;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;
    public static int network_security = 0x7f120001;

    private xml() {}
  }
}
