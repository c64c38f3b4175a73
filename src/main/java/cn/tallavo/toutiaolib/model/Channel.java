package cn.tallavo.toutiaolib.model;

/**
 * A feed channel: type 1 is a native news list of channelCode, any other type a web page at
 * channelCode.
 */
public class Channel {
    public String title;
    public String channelCode;
    public int type;

    public Channel(String title, String channelCode, int type) {
        this.title = title;
        this.channelCode = channelCode;
        this.type = type;
    }
}
