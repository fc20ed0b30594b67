/*
 * A list of JSON rows held by Adapter as Items, each pairing data with a layout id. getView
 * inflates that layout, fills the row by view names through PriceItemView, and wires each
 * clickable child to onChildClick. Row taps and long presses go to the same OnListClickListener.
 * It starts as an empty no-op instance, so nothing must be set before use.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.annotation.LayoutRes;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.widget.PriceItemView;

/**
 * A ListView of JSON rows: each row is inflated from its own layout and filled by PriceItemView.
 */
public class JListView extends ListView {

    private final Adapter adapter;

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new Adapter(context);
        setAdapter(adapter);
        // No null check is needed here because the adapter's listener starts as a no-op instance.
        setOnItemClickListener((parent, view, position, id) ->
                adapter.listener.onItemClick(view, adapter.items.get(position).data, position));
        setOnItemLongClickListener((parent, view, position, id) -> {
            adapter.listener.onItemLongClick(view, adapter.items.get(position).data, position);
            // Returning true consumes the long press.
            return true;
        });
    }

    public void addItem(JSONObject data, @LayoutRes int layout, boolean notify) {
        adapter.add(data, layout, notify);
    }

    public void setOnListClickListener(OnListClickListener listener) {
        adapter.listener = listener;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    public static class Item {
        public JSONObject data;
        public int layout;

        Item(JSONObject data, int layout) {
            this.data = data;
            this.layout = layout;
        }
    }

    /**
     * Receives the taps of a JListView's rows; the methods left alone do nothing.
     */
    public static abstract class OnListClickListener {
        public void onItemClick(View view, JSONObject data, int position) {
        }

        public void onItemLongClick(View view, JSONObject data, int position) {
        }

        /**
         * A clickable view inside a row was tapped; view is that child.
         */
        public void onChildClick(View view, JSONObject data, int position) {
        }
    }

    /**
     * Rows in display order; also the adapter of JGridView.
     */
    public static class Adapter extends BaseAdapter {
        private final Context context;
        private final List<Item> items = new ArrayList<>();
        /**
         * Package-private so the enclosing JListView can call and replace it directly.
         */
        OnListClickListener listener = new OnListClickListener() {
        };

        public Adapter(Context context) {
            this.context = context;
        }

        /**
         * With notify false, a caller can add many rows and then call notifyDataSetChanged once;
         * until then, the list does not show them.
         */
        void add(JSONObject data, int layout, boolean notify) {
            items.add(new Item(data, layout));
            if (notify) {
                notifyDataSetChanged();
            }
        }

        public void clear(boolean notify) {
            items.clear();
            if (notify) {
                notifyDataSetChanged();
            }
        }

        /**
         * Returns the adapter's own list, so a change made through it shows only after
         * notifyDataSetChanged.
         */
        public List<Item> getItems() {
            return items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it changes when rows before it are removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Item item = items.get(position);
            // convertView is never reused; each call inflates this row's own layout, so rows with
            // different layouts can share one list.
            View row = LayoutInflater.from(context).inflate(item.layout, parent, false);
            new PriceItemView(row).setData(item.data);
            // Runs after setData, over the same freshly inflated row.
            bindChildClicks(row, row, item.data, position);
            return row;
        }

        private void bindChildClicks(View row, View view, JSONObject data, int position) {
            // The row itself is skipped, so its tap stays with the list's item click. A clickable
            // child gets a listener that holds this row's data and position.
            if (view != row && view.isClickable()) {
                view.setOnClickListener(v -> listener.onChildClick(v, data, position));
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    bindChildClicks(row, group.getChildAt(i), data, position);
                }
            }
        }
    }
}
