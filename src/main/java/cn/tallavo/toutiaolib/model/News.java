/*
 * Models one news item in the feed. getType picks its row layout from the image count and the
 * first image's aspect ratio. processAction marks the item read, opens its page and logs a click.
 * Identity is by id, as in FeedsAd.
 */
package cn.tallavo.toutiaolib.model;

import android.content.Context;

import cn.tallavo.bmconfig.AdSdk;

import java.util.List;

public class News extends Feeds {
    public String id;
    public String sourceid;
    public int imgcount;
    public String title;
    public String category;
    public String author_name;
    public String url;
    public int video_duration;
    public String video_img;
    public boolean hot;
    public String source;
    public List<NewsImage> img;

    public boolean hasRead;

    @Override
    public int getType() {
        // Any of these three conditions means no images, so the item uses the text layout.
        if (img == null || img.size() == 0 || imgcount == 0) {
            return 1;
        }
        // With one or two images, only img[0] decides the layout. A 640x360 image has ratio 1.78,
        // which returns 2; a 300x300 image has ratio 1.0, which returns 4. A height of 0 gives
        // Infinity, which also returns 2.
        if (imgcount < 3) {
            NewsImage image = img.get(0);
            // wide images get the large layout
            if ((float) image.width / image.height > 1.5) {
                return 2;
            } else {
                return 4;
            }
        }
        // An imgcount of three or more selects the layout that reads img[0] to img[2].
        return 3;
    }

    @Override
    public void processAction(Context context) {
        // Set before the page opens so the adapter greys the title on its next bind.
        hasRead = true;
        AdSdk.getInstance(context).openWebPage(context, "新闻详情", url);
        // 新闻点击
        AdSdk.getInstance(context).getService().onEvent(context, "feed", "click");
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof News) {
            News news = (News) o;
            if (this.id != null) {
                if (this.id.equals(news.id)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Goes by id only, matching equals.
        return id.hashCode();
    }

    @Override
    public String toString() {
        // The output includes the inherited date and timestamp.
        final StringBuffer sb = new StringBuffer("News{");
        sb.append("id='").append(id).append('\'');
        sb.append(", sourceid='").append(sourceid).append('\'');
        sb.append(", imgcount=").append(imgcount);
        sb.append(", title='").append(title).append('\'');
        sb.append(", category='").append(category).append('\'');
        sb.append(", author_name='").append(author_name).append('\'');
        sb.append(", url='").append(url).append('\'');
        sb.append(", date='").append(date).append('\'');
        sb.append(", timestamp=").append(timestamp);
        sb.append(", video_duration=").append(video_duration);
        sb.append(", video_img='").append(video_img).append('\'');
        sb.append(", hot=").append(hot);
        sb.append(", source='").append(source).append('\'');
        sb.append(", img=").append(img);
        sb.append(", hasRead=").append(hasRead);
        sb.append('}');
        return sb.toString();
    }

    public class NewsImage {
        public int width, height;
        public String url;
    }
}
