/*
 * Binds a mixed list of news items and feed ads into a RecyclerView through BaseQuickAdapter,
 * choosing each row's layout from the item's getType code. bindFeeds first fills the fields every
 * row shares (time, title, author), then loads the images that the chosen layout holds, and
 * finally sets the tag. News and ads use separate type codes, so each branch switches only over
 * its own codes. When a row is attached to the window and holds an ad, a "show" event goes to
 * AdTracker.
 */
package cn.tallavo.toutiaolib.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import cn.tallavo.bmconfig.utils.ImageLoader;
import cn.tallavo.toutiaolib.R;
import cn.tallavo.toutiaolib.TimeFormatter;
import cn.tallavo.toutiaolib.feedsads.AdTracker;
import cn.tallavo.toutiaolib.model.Feeds;
import cn.tallavo.toutiaolib.model.FeedsAd;
import cn.tallavo.toutiaolib.model.News;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;

import java.util.List;

public class NewsAdapter<M extends Feeds> extends BaseQuickAdapter<M, BaseViewHolder> {

    /**
     * Used for colors, strings, image loading and tracking calls.
     */
    private Context context;
    private String channel;

    public NewsAdapter(Context context, String channel, @Nullable List<M> data) {
        super(data);
        this.context = context;
        this.channel = channel;
        // The view type of each position is whatever the item's own getType returns.
        setMultiTypeDelegate(new MultiTypeDelegate<M>() {
            @Override
            protected int getItemType(M feeds) {
                return typeOf(feeds);
            }

            protected int typeOf(M feeds) {
                return feeds.getType();
            }
        });
        // Codes 1–4 come from News.getType and 5–8 from FeedsAd.getType. Ads reuse the news
        // layouts except BIG (6), which has its own layout with an action bar, and 8 is the text
        // fallback for ads.
        getMultiTypeDelegate()
                .registerItemType(1, R.layout.item_text_news)
                .registerItemType(2, R.layout.item_center_pic_news)
                .registerItemType(3, R.layout.item_three_pics_news)
                .registerItemType(4, R.layout.item_small_pic_news)
                .registerItemType(8, R.layout.item_text_news)
                .registerItemType(6, R.layout.item_ad_big_pc)
                .registerItemType(5, R.layout.item_three_pics_news)
                .registerItemType(7, R.layout.item_small_pic_news)
        ;

    }


    protected void bindFeeds(BaseViewHolder helper, M item) {
        helper.setText(R.id.tv_time, item.date);
        // timestamp is in seconds, so the current millis are divided by 1000. For example, an item
        // 7200 s old gets a relative time, while one 90000 s old keeps its date string.
        long timeSeconds = System.currentTimeMillis() / 1000;
        long before = timeSeconds - item.timestamp;
        // within the last day a relative time is shown instead of the date
        if (before < 24 * 60 * 60) {
            helper.setText(R.id.tv_time, TimeFormatter.formatTimeAgo(context, before));
        }

        boolean isHot = false;
        boolean isAD = false;

        if (item instanceof News) {
            News news = (News) item;
            // An untitled news item returns here with only its time set; images and the tag are
            // not bound.
            if (TextUtils.isEmpty(news.title)) {
                return;
            }
            isHot = news.hot;
            helper.setText(R.id.tv_title, news.title).setText(R.id.tv_author, news.author_name);
            // hasRead is set by News.processAction, so clicked items are greyed on their next
            // bind.
            helper.setTextColor(R.id.tv_title, ContextCompat.getColor(context, news.hasRead ? R.color.text_grey : R.color.news_title_text_color));
            News.NewsImage image;
            // The view type decides how many images are read: types 2 and 4 read img[0], and type
            // 3 reads img[0] to img[2].
            switch (helper.getItemViewType()) {
                case 2:
                    image = news.img.get(0);
                    ImageLoader.load(context, image.url, (ImageView) helper.getView(R.id.iv_img));
                    break;
                case 3:
                    ImageLoader.load(context, news.img.get(0).url, (ImageView) helper.getView(R.id.iv_img1));
                    ImageLoader.load(context, news.img.get(1).url, (ImageView) helper.getView(R.id.iv_img2));
                    ImageLoader.load(context, news.img.get(2).url, (ImageView) helper.getView(R.id.iv_img3));
                    break;
                case 4:
                    image = news.img.get(0);
                    ImageLoader.load(context, image.url, (ImageView) helper.getView(R.id.iv_img));
                    break;
                default:
            }
        } else if (item instanceof FeedsAd) {
            FeedsAd ad = (FeedsAd) item;
            isAD = ad.showAd;
            helper.setText(R.id.tv_title, ad.title).setText(R.id.tv_author, ad.name);
            helper.setTextColor(R.id.tv_title, ContextCompat.getColor(context, R.color.news_title_text_color));
            switch (helper.getItemViewType()) {
                case 6:
                    // The first image is loaded with isGif passed through to the loader.
                    ImageLoader.load(context, ad.imgurl.get(0), (ImageView) helper.getView(R.id.iv_img), ad.isGif);
                    // The bottom bar starts hidden and is shown again if either an action label or
                    // a summary exists, so a recycled row does not keep the bar from a previous
                    // ad.
                    helper.setVisible(R.id.bottom_ll, false);
                    if (ad.actionText != null) {
                        helper.setText(R.id.action_btn, ad.actionText);
                        helper.setVisible(R.id.bottom_ll, true);
                        helper.setOnClickListener(R.id.action_btn, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ad.processAction(context);
                            }
                        });
                    }
                    if (ad.stxt != null) {
                        helper.setText(R.id.ad_summary, ad.stxt);
                        helper.setVisible(R.id.bottom_ll, true);
                    }
                    break;
                case 7:
                    ImageLoader.load(context, ad.imgurl.get(0), (ImageView) helper.getView(R.id.iv_img));
                    break;
                case 5:
                    ImageLoader.load(context, ad.imgurl.get(0), (ImageView) helper.getView(R.id.iv_img1));
                    ImageLoader.load(context, ad.imgurl.get(1), (ImageView) helper.getView(R.id.iv_img2));
                    ImageLoader.load(context, ad.imgurl.get(2), (ImageView) helper.getView(R.id.iv_img3));
                    break;
                default:
            }
        }

        // The adapter position decides pinning, so whatever item sits first gets the pinned tag.
        int position = helper.getAdapterPosition();
        // only the first item is marked as pinned
        boolean needTop = false;
        if (position == 0) {
            needTop = true;
        }

        // Tag priority is pinned, then hot, then ad, so a first-row ad still reads as pinned. An
        // ad at position 3 with showAd true gets the blue ad tag instead.
        helper.setVisible(R.id.tv_tag, needTop || isHot || isAD);
        // Stays empty when no tag applies, clearing any text left from a recycled row.
        String text = "";
        if (needTop) {
            text = context.getString(R.string.to_top);
            helper.setTextColor(R.id.tv_tag, ContextCompat.getColor(context, R.color.news_tag_border_red));
        } else if (isHot) {
            text = context.getString(R.string.hot);
            helper.setTextColor(R.id.tv_tag, ContextCompat.getColor(context, R.color.news_tag_border_red));
        } else if (isAD) {
            text = context.getString(R.string.ad);
            helper.setTextColor(R.id.tv_tag, ContextCompat.getColor(context, R.color.news_tag_border_blue));
        }
        helper.setText(R.id.tv_tag, text);
    }

    @Override
    protected void convert(BaseViewHolder helper, M item) {
        bindFeeds(helper, item);
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        try {
            int position = holder.getAdapterPosition();
            Feeds feeds = mData.get(position);
            if (feeds != null) {
                if (feeds instanceof FeedsAd) {
                    // 广告才需要统计
                    AdTracker.recordAdEvent(context, "show", (FeedsAd) feeds);
                }
            }
        } catch (Exception e) {
        }
    }
}
