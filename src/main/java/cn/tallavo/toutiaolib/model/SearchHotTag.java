package cn.tallavo.toutiaolib.model;

/**
 * One hot search tag: its keyword and the page it opens.
 */
public class SearchHotTag {
    public String kwd;
    public String url;
}
