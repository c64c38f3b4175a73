/*
 * Intent extra and argument keys shared by the web activity and fragment.
 */
package cn.tallavo.bmconfig.web;

public class WebConstants {
    public static final String KEY_TITLE = "title";
    public static final String KEY_URL  = "url";
    public static final String KEY_SHOW_AD  = "showAd";
}
