/*
 * Supplies rows for a list of LinkItem entries on an about-device screen, with the title in one
 * text view and the text in another. getCount, getItem and getItemId read directly from the list
 * given to the constructor. getView builds each row. A row's text is tinted and made clickable
 * when the entry's url contains "http". The AboutDevice instance is used only to read that tint's
 * color resource.
 */
package com.taldalio.login;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.flow.LinkItem;
import app.flow.OpenUrlClickListener;

import java.util.ArrayList;
import java.util.List;

public final class AboutDeviceAdapter extends BaseAdapter {
    
    public final LayoutInflater inflater;
    /**
     * This is the caller's list as passed in, not a copy, and getView casts each entry to
     * LinkItem.
     */
    public final List items;
    public final AboutDevice device;

    public AboutDeviceAdapter(AboutDevice about, Activity activity, ArrayList arrayList) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = arrayList;
        device = about;
    }
    
    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int pos) {
        return items.get(pos);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(final int pos, View view, ViewGroup parent) {
        int color;
        // The recycled view argument is ignored, so a new row is inflated on every call, with no
        // parent attached.
        view = inflater.inflate(R.layout.about_device_item, null);

        TextView nameTextView = (TextView) view.findViewById(R.id.nameTV);
        TextView valueTextView = (TextView) view.findViewById(R.id.valueTV);
        Button button = (Button) view.findViewById(R.id.aboutItemBtn);

        LinkItem item = (LinkItem) items.get(pos);
        nameTextView.setText(item.title);
        nameTextView.setVisibility(View.VISIBLE);
        valueTextView.setText(item.text);
        valueTextView.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
        String url = item.url;
        if (url != null && url.toLowerCase().contains("http")) {
            color = device.getResources().getColor(R.color.incoming_call_box);
            valueTextView.setOnClickListener(new OpenUrlClickListener(this, item));
        }
        else {
            // Non-link rows get no click handler and reuse the name's text color, so their value
            // looks like plain text.
            valueTextView.setOnClickListener(null);
            color = nameTextView.getCurrentTextColor();
        }
        valueTextView.setTextColor(color);
        return view;
    }
}
