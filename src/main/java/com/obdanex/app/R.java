package com.obdanex.app;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f06006e;
  }

  public static final class drawable {
    private drawable() {}

    public static int face_capture_button = 0x7f08009c;

    public static int face_capture_chip = 0x7f08009d;

    public static int face_capture_oval_guide = 0x7f08009e;

    public static int ic_face_kiosk_camera_flip = 0x7f0800ae;

    public static int ic_launcher_background = 0x7f0800b0;

    public static int ic_launcher_foreground = 0x7f0800b1;

    public static int splash = 0x7f080105;
  }

  public static final class id {
    private id() {}

    public static int face_attendance_preview_cancel = 0x7f0900c7;

    public static int face_attendance_preview_guide = 0x7f0900c8;

    public static int face_attendance_preview_progress = 0x7f0900c9;

    public static int face_attendance_preview_status = 0x7f0900ca;

    public static int face_attendance_preview_title = 0x7f0900cb;

    public static int face_attendance_preview_view = 0x7f0900cc;
  }

  public static final class layout {
    private layout() {}

    public static int activity_face_attendance_preview = 0x7f0c001c;

    public static int activity_main = 0x7f0c001f;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0001;

    public static int ic_launcher_foreground = 0x7f0e0002;

    public static int ic_launcher_round = 0x7f0e0003;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int custom_url_scheme = 0x7f100041;

    public static int package_name = 0x7f1000c1;

    public static int title_activity_main = 0x7f1000ce;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f11000b;

    public static int AppTheme_NoActionBar = 0x7f11000c;

    public static int AppTheme_NoActionBarLaunch = 0x7f11000d;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f130000;

    public static int config = 0x7f130001;

    public static int data_extraction_rules = 0x7f130002;

    public static int file_paths = 0x7f130003;

    public static int kiosk_update_paths = 0x7f130005;
  }
}
