package dz.ahtravel.rafiq;

public final class R {
    public static final class style {
        public static final int AppTheme = 0x7f030000;
        public static final int AppThemeDark = 0x7f030001;
        public static final int AppThemeSenior = 0x7f030003;
        public static final int AppThemeDarkSenior = 0x7f030002;
        public static final int RafiqNativeButton = 0x7f030004;
        public static final int RafiqNativeButtonSenior = 0x7f030005;
    }

    public static final class font {
        public static final int cairo_regular = 0x7f020000;
        public static final int cairo_semibold = 0x7f020001;
        public static final int rafiq_body = 0x7f020002;
    }

    public static final class id {
        public static final int localization_keep_source = 0x7f050000;
    }

    public static final class drawable {
        public static final int rafiq_mark66 = 0x7f040002;
        public static final int rafiq_mark67 = 0x7f040003;
        public static final int rafiq_mark68 = 0x7f040004;
        public static final int agency_logo = 0x7f040000;
        public static final int app_icon = 0x7f040001;
    }
}
