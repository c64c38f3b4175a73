/*
 * Search page with a text box that opens a configured search address and a grid of up to six hot
 * keywords fetched from a configured address. One second after the view is built, loadConfig reads
 * a JSON config string for the search address, the hot-tag address and the hint, then starts the
 * hot-tag fetch. The fetch callback stores tags in hotTags and posts a message to the handler,
 * which either shows the grid and rebuilds tagData or hides the tag area. Taps on the grid and
 * search submits open a web page through AdSdk and log an analytics event.
 */
package cn.tallavo.toutiaolib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.tallavo.bmconfig.AdSdk;
import cn.tallavo.toutiaolib.model.SearchHotTag;

import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Url;

public class SearchFragment  extends Fragment{

    /**
     * Messages for the handler: show the tag area and refresh its rows, or hide it.
     */
    private static final int MSG_SHOW_TAGS = 1;
    private static final int MSG_HIDE_TAGS = 2;

    /**
     * Caps how many tags appear in the grid; further tags stay in hotTags but are not shown.
     */
    private static final int MAX_HOT_TAGS = 6;
    private View rootView;
    private EditText searchInput;
    private TextView refreshTagView;
    private GridView hotSearchGrid;
    private SimpleAdapter hotSearchAdapter;
    private View tagView;
    private View clearButton;

    private String searchUrl;
    private String hotTagUrl;
    /**
     * hotTags holds the fetched tags; tagData holds one map per shown tag under the key "key", and
     * it is the list SimpleAdapter binds to.
     */
    private List<SearchHotTag> hotTags = new ArrayList<>();
    private List<Map<String, Object>> tagData = new ArrayList<>();

    /**
     * Created on the thread that builds the fragment, so messages are handled on that thread's
     * looper.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_TAGS:
                    tagView.setVisibility(View.VISIBLE);
                    updateHotTagList();
                    break;
                case MSG_HIDE_TAGS:
                    tagView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        searchInput = (EditText) rootView.findViewById(R.id.search);
        refreshTagView = (TextView) rootView.findViewById(R.id.refersh_hot_tag);
        hotSearchGrid = (GridView) rootView.findViewById(R.id.hot_search_list);
        clearButton = rootView.findViewById(R.id.search_clear);
        tagView = rootView.findViewById(R.id.tagview);

        // Drops focus from the search box so it is not active on open.
        searchInput.clearFocus();
        // Called before the listeners below are set, but loadConfig defers its work by 1000 ms.
        loadConfig();

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is handled.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(v.getText().toString())) {
                        Toast.makeText(getContext(), "请输入要搜索的内容", Toast.LENGTH_SHORT).show();
                        // Empty input: a toast asks for text, and false leaves the action
                        // unconsumed.
                        return false;
                    } else {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard before the result page opens.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        doSearch(v.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        refreshTagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadHotTags();
                AdSdk.getInstance(getContext()).getAnalytics().onEvent(getContext(), "search", "reftag");
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.getEditableText().clear();
            }
        });

        hotSearchGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions match hotTags because tagData is built from its first entries in
                // order.
                SearchHotTag item = hotTags.get(position);
                AdSdk.getInstance(getContext());
                AdSdk.openWebPage(getContext(), item.kwd, item.url);
                AdSdk.getInstance(getContext()).getAnalytics().onEvent(getContext(), "search", "tagclick");
            }
        });

        return rootView;
    }

    private void loadConfig(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // An empty or missing config leaves both addresses unset, so searching and tag
                // loading later do nothing.
                String searchConfig = AdSdk.getConfigString("searchconfig", "");
                if (!TextUtils.isEmpty(searchConfig)) {
                    try {
                        JSONObject json = new JSONObject(searchConfig);
                        // optString gives the default when a key is absent; a parse error is
                        // swallowed and leaves earlier values in place.
                        searchUrl = json.optString("searchurl", "");
                        hotTagUrl = json.optString("hottagurl", "");
                        String hint = json.optString("searchhint", "搜你想搜");
                        searchInput.setHint(hint);
                    }catch (Exception e){}
                }
                // Runs whether or not the config parsed; it returns early without a tag address.
                loadHotTags();
            }
        }, 1000);
    }

    private void doSearch(String query){
        // 搜索地址尚未配置时不做搜索
        if (TextUtils.isEmpty(searchUrl)) return;
        try {
            // Every %s in the address becomes the UTF-8 URL-encoded query, and a space becomes +:
            // for a template ending q=%s and the query a b, the result ends q=a+b.
            String url = searchUrl.replace("%s", URLEncoder.encode(query, "UTF-8"));
            AdSdk.getInstance(getContext());
            AdSdk.openWebPage(getContext(), query, url);
            AdSdk.getInstance(getContext()).getAnalytics().onEvent(getContext(), "search", "dosearch");
        } catch (UnsupportedEncodingException e) {}
    }

    private void updateHotTagList(){
        Activity activity = getActivity();
        // Posted messages can arrive after the activity has closed; skip then.
        if(activity==null || activity.isFinishing()) return;

        // tagData is cleared and refilled in place because the adapter keeps this same list
        // object.
        tagData.clear();
        for(int i=0; i<hotTags.size() && i<MAX_HOT_TAGS; i++){
            Map<String, Object> map = new HashMap<>();
            map.put("key", hotTags.get(i).kwd);
            tagData.add(map);
        }

        // The first call creates and attaches the adapter; later calls only tell it that the list
        // changed.
        if(hotSearchAdapter==null){
            hotSearchAdapter = new SimpleAdapter(getContext(), tagData,
                    R.layout.tags_text, new String[]{"key"}, new int[]{R.id.tag_key});
            hotSearchGrid.setAdapter(hotSearchAdapter);
        }else{
            hotSearchAdapter.notifyDataSetChanged();
        }
    }

    public void loadHotTags(){
        // Without a tag address from config no request is made and the tag area stays as it is.
        if(TextUtils.isEmpty(hotTagUrl)) return;

        // Retrofit requires a base address, but an absolute address passed through @Url in getTags
        // replaces it; a new client is built on each call.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.baidu.com/")
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()))
                .build();
        TagService service = retrofit.create(TagService.class);
        Call<List<SearchHotTag>> call = service.getTags(hotTagUrl);
        call.enqueue(new Callback<List<SearchHotTag>>() {
            @Override
            public void onResponse(Call<List<SearchHotTag>> call, Response<List<SearchHotTag>> response) {
                // An unsuccessful or empty response keeps the previous tags, yet the grid is still
                // shown with them.
                if(response.isSuccessful() && response.body()!=null){
                    hotTags.clear();
                    hotTags.addAll(response.body());
                }
                handler.sendEmptyMessage(MSG_SHOW_TAGS);
            }

            @Override
            public void onFailure(Call<List<SearchHotTag>> call, Throwable t) {
                // A network or parse failure hides the tag area.
                handler.sendEmptyMessage(MSG_HIDE_TAGS);
            }
        });
    }

    public interface TagService {
        @GET
        Call<List<SearchHotTag>> getTags(@Url String url);
    }

}
