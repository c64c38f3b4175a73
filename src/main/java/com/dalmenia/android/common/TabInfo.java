/*
 * Describes one tab: its tag, fragment class and icon, plus the fragment made for it, which the
 * adapter fills in lazily and reuses.
 */
package com.dalmenia.android.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public final class TabInfo {

    public final String tag;
    public final Class<?> clazz;
    public final int icon;
    public Bundle args;
    public Fragment fragment;
    public int titleColor;

    public TabInfo(String tag, Class<?> clazz, int icon, Bundle data) {
        this.tag = tag;
        this.clazz = clazz;
        this.icon = icon;
        this.args = data;

        // With no bundle given, a fresh one carries only the tag under key "tag"; a passed bundle
        // is used as is and gets no tag added.
        if (this.args == null) {
            this.args = new Bundle();
            this.args.putString("tag", tag);
        }
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("TabInfo");
        sb.append("{tag='").append(tag).append('\'');
        sb.append(", clss=").append(clazz);
        sb.append(", icon=").append(icon);
        sb.append(", data=").append(args);
        sb.append(", fragment=").append(fragment);
        sb.append(", titleColor=").append(titleColor);
        sb.append('}');
        return sb.toString();
    }
}
