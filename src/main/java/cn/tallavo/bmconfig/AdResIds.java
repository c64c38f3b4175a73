/*
 * Re-exports the R ids of the ad cards' layouts, their views and the ad dialog's button texts as
 * constants, grouped by resource kind, so the SDK's code reads them all through one class.
 */
package cn.tallavo.bmconfig;

/**
 * The resources of the SDK's ad cards and dialog.
 */
public final class AdResIds {

    /**
     * Button texts that AdDialogActivity picks from: install once the APK is downloaded, download
     * for a download ad, web otherwise.
     */
    public static final class string {
        public static final int start_install = R.string.start_install;
        public static final int goto_download = R.string.goto_download;
        public static final int goto_web = R.string.goto_web;
    }

    public static final class id {
        public static final int card_ad_container = R.id.card_ad_container;
        public static final int tag_first = R.id.tag_first;
        public static final int ad_name = R.id.ad_name;
        public static final int ad_msg = R.id.ad_msg;
        public static final int ad_summary = R.id.ad_summary;
        public static final int ic_hot = R.id.ic_hot;
        public static final int ad_action = R.id.ad_action;
        public static final int ad_logo = R.id.ad_logo;
        public static final int ad_banner = R.id.ad_banner;
    }

    /**
     * The three card sizes, each with its own layout.
     */
    public static final class layout {
        public static final int ad_card_normal = R.layout.ad_card_normal;
        public static final int ad_card_small = R.layout.ad_card_small;
        public static final int ad_card_big = R.layout.ad_card_big;
    }
}
