/*
 * A grid of JSON tiles that reuses JListView's adapter, so each tile is inflated from its own
 * layout and filled by name. Tile taps reach an optional OnGridClickListener.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import androidx.annotation.LayoutRes;

import com.alibaba.fastjson2.JSONObject;

/**
 * A GridView of JSON tiles, filled like JListView's rows and sharing its adapter.
 */
public class JGridView extends GridView {

    private final JListView.Adapter adapter;

    private OnGridClickListener listener;

    public JGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each grid builds its own adapter, and addItem and getAdapter both go through it.
        adapter = new JListView.Adapter(context);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // When no listener is set, the tap is ignored; otherwise the listener gets the
                // tapped tile's JSON data.
                listener.onItemClick(view, adapter.getItem(position).data, position);
            }
        });
    }

    public void addItem(JSONObject data, @LayoutRes int layout, boolean notify) {
        adapter.add(data, layout, notify);
    }

    public void setOnGridClickListener(OnGridClickListener listener) {
        this.listener = listener;
    }

    /**
     * Returning the narrowed type lets callers use clear and getItems without a cast.
     */
    @Override
    public JListView.Adapter getAdapter() {
        return adapter;
    }

    public interface OnGridClickListener {
        void onItemClick(View itemView, JSONObject data, int position);
    }
}
