package jp.ne.renreto.ktouchapr;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int activity_finish_ad_area=0x7f050004;
        public static final int activity_finish_message=0x7f050003;
        public static final int activity_finish_message_area=0x7f050002;
        public static final int cocos2dx_glsurfaceview=0x7f050001;
        public static final int cocos2dx_glsurfaceview_area=0x7f050000;
        public static final int nend=0x7f050005;
    }
    public static final class layout {
        // 画面レイアウト
        public static final int activity_ktouchapp=0x7f030000;
        // ダイアログのレイアウト
        public static final int dialog_activity_finish=0x7f030001;
    }
    public static final class string {
        public static final int app_finish_message=0x7f040004;
        // 文字列定義。
        public static final int app_name=0x7f040000;
        public static final int version_up_message=0x7f040001;
        public static final int version_up_message_no=0x7f040003;
        public static final int version_up_message_yes=0x7f040002;
    }
}
