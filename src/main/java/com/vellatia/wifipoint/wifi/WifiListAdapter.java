package com.vellatia.wifipoint.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.buqie.wifipwdtools.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanned networks: SSID, signal bars (the item's level 0 to 3) and a lock for secured ones.
 */
public class WifiListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<WifiItem> items = new ArrayList<>();

    public WifiListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setItems(List<WifiItem> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.wifi_list_item, parent, false);
        }
        WifiItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.ssid)).setText(item.ssid);
        // The bars are a clip drawable: level 2500 shows a quarter of them, 10000 all.
        ((ImageView) convertView.findViewById(R.id.signal)).setImageLevel((item.level + 1) * 2500);
        convertView.findViewById(R.id.lock).setVisibility(item.isSecured() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }
}
