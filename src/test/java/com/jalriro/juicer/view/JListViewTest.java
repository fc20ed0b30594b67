package com.jalriro.juicer.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.activity.ActivityHost;
import app.widget.PriceItemView;

@RunWith(RobolectricTestRunner.class)
public class JListViewTest {

    @Test
    public void rowsShowDataAndReportTaps() {
        ActivityHost activity = Robolectric.buildActivity(ActivityHost.class).setup().get();
        PriceItemView screen = new PriceItemView(activity, R.layout.favorite);
        activity.setContentView(screen.getRootView());
        JListView list = screen.findView(R.id.list, JListView.class);
        List<String> events = new ArrayList<>();
        list.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                events.add("tap " + data.getString("name") + " " + position);
            }

            @Override
            public void onItemLongClick(View view, JSONObject data, int position) {
                events.add("long " + data.getString("name") + " " + position);
            }

            @Override
            public void onChildClick(View view, JSONObject data, int position) {
                events.add("child " + (view.getId() == R.id.favorite) + " " + data.getString("name") + " " + position);
            }
        });
        for (String name : new String[]{"Big_Bunny.mp4", "Apple_Tour.mp4"}) {
            JSONObject data = new JSONObject();
            data.put("name", name);
            data.put("duration", "00:10");
            list.addItem(data, R.layout.favorite_item, false);
        }
        list.getAdapter().notifyDataSetChanged();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        assertEquals(2, list.getChildCount());
        View row = list.getChildAt(1);
        assertEquals("Apple_Tour.mp4", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals("00:10", ((TextView) row.findViewById(R.id.duration)).getText().toString());

        list.performItemClick(row, 1, 1);
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        row.findViewById(R.id.favorite).performClick();
        assertEquals(List.of("tap Apple_Tour.mp4 1", "long Apple_Tour.mp4 1", "child true Apple_Tour.mp4 1"), events);

        assertEquals("Big_Bunny.mp4", list.getAdapter().getItems().get(0).data.getString("name"));
        list.getAdapter().clear(true);
        assertEquals(0, list.getAdapter().getCount());
    }
}
