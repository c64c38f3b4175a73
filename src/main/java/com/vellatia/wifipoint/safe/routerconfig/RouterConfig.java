/*
 * Identifies the router family from an HTTP auth header, carries the address and credentials the
 * checkers use, and passes between Android components as a Parcelable. createChecker sets type and
 * typeId from the header. It returns a WebRouterChecker for the Mercury, Fast and TP-Link prefixes
 * and null for everything else. The parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.vellatia.wifipoint.safe.routerconfig;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Describes one router as identified from its HTTP auth header. The checkers build every page URL
 * as baseUrl plus a relative path and pass authorization as the second argument of each request.
 */
public class RouterConfig implements Parcelable {
    public static final int TYPE_UNKNOWN = 0x00;
    public static final int TYPE_MERCURY = 0x01;
    public static final int TYPE_TP_LINK = 0x02;
    public static final int TYPE_FAST = 0X03;
    public static final int TYPE_D_LINK = 0x04;
    public static final int TYPE_TENDA = 0x05;

    private String type;
    private String model;
    private String authHeader;

    public int typeId;
    public String extraInfo1;
    public String extraInfo2;
    public String authorization;
    public String baseUrl;

    public RouterConfig(){
    }

    /**
     * Matching is by prefix on the upper-cased header, so 'Basic realm="TP-Home"' becomes 'BASIC
     * REALM="TP-HOME"' and takes the TP-Link branch. A null or empty header returns null and
     * leaves type and typeId unchanged. Tenda and D-Link are recognized but still return null.
     */
    public RouterChecker createChecker(Context context, String authHeader) {
        if (!TextUtils.isEmpty(authHeader)) {
            // Locale.ENGLISH keeps the upper-casing of ASCII letters the same whatever the device
            // locale is.
            this.authHeader = authHeader.toUpperCase(Locale.ENGLISH);
            if(this.authHeader.startsWith("BASIC REALM=\"MERCURY")){
                type = "MERCURY";
                typeId = TYPE_MERCURY;
                return new WebRouterChecker(context, this);
            } else if(this.authHeader.startsWith("BASIC REALM=\"FAST")) {
                type = "FAST";
                typeId = TYPE_FAST;
                return new WebRouterChecker(context, this);
            } else if(this.authHeader.startsWith("GOAHEAD-WEBS")) {
                type = "TENDA";
                typeId = TYPE_TENDA;
            } else if(this.authHeader.startsWith("BASIC REALM=\"TP-LINK")
                    || this.authHeader.startsWith("BASIC REALM=\"TL-")
                    || this.authHeader.startsWith("BASIC REALM=\"TP-")) {
                type = "TP-LINK";
                typeId = TYPE_TP_LINK;
                return new WebRouterChecker(context, this);
            } else if(this.authHeader.startsWith("BASIC REALM=\"D-LINK")) {
                type = "D-LINK";
                typeId = TYPE_D_LINK;
            } else {
                type = "UNKNOW";
                typeId = TYPE_UNKNOWN;
            }
        }

        return null;
    }

    /**
     * Null until createChecker sees a non-empty header, unless the object was rebuilt from a
     * parcel.
     */
    public String getTypeName() {
        return type;
    }

    /**
     * Parcel values are read by position, so this order must match writeToParcel field for field.
     */
    private RouterConfig(Parcel in) {
        type = in.readString();
        model = in.readString();
        authHeader = in.readString();

        typeId = in.readInt();
        extraInfo1 = in.readString();
        extraInfo2 =  in.readString();
        authorization = in.readString();
        baseUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(model);
        dest.writeString(authHeader);

        dest.writeInt(typeId);
        dest.writeString(extraInfo1);
        dest.writeString(extraInfo2);
        dest.writeString(authorization);
        dest.writeString(baseUrl);
    }

    /**
     * Required by Parcelable so Android can rebuild instances through the private parcel
     * constructor.
     */
    public static final Creator<RouterConfig> CREATOR = new Creator<RouterConfig>() {
        @Override
        public RouterConfig createFromParcel(Parcel in) {
            return new RouterConfig(in);
        }

        @Override
        public RouterConfig[] newArray(int size) {
            return new RouterConfig[size];
        }
    };
}
