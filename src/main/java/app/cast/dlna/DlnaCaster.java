/*
 * Finds DLNA media renderers with a UPnP ControlPoint and casts the resolved URL to one the user
 * picks. The constructor creates the control point and starts it searching on a background thread;
 * discovery callbacks fill the shared devices vector, deduplicated by location. showDeviceList
 * opens a dialog that fills the list at once and then every 1.5 seconds from a low-priority thread
 * posting to the UI thread, until the dialog closes. Picking a row resolves the URL, sends
 * SetAVTransportURI then Play to the device's AVTransport service in the background, and closes
 * the dialog. destroy stops the control point; resume starts a new one.
 */
package app.cast.dlna;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;

import java.util.Vector;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.device.DeviceChangeListener;

import app.cast.base.BaseCaster;
import app.cast.base.CastLayoutIds;
import app.cast.base.CastViewIds;

import app.util.AsyncRunner;
import app.util.DialogUtils;
import app.util.UiThreadRunner;

public class DlnaCaster extends BaseCaster {
    private static final String logTag = "f";

    /**
     * Read by the refresh loop on its own thread and set from the UI thread, hence volatile.
     */
    private volatile boolean searching = true;

    /**
     * Null only after destroy, which is the condition resume checks before building a new one.
     */
    private volatile ControlPoint controlPoint;

    /**
     * Written by the discovery callback thread and read on the UI thread; a Vector keeps each
     * single call synchronized.
     */
    private Vector<Device> devices = new Vector<>();

    private Dialog dialog;

    /**
     * Loop thread of the most recently shown dialog, interrupted when that dialog closes.
     */
    private Thread refreshThread;

    public DlnaCaster(Context context, Supplier<String> urlSupplier) {
        super(context, urlSupplier);

        this.initControlPoint();
    }

    private void castToDevice(String mediaUrl, Device device) {
        Log.d(logTag, "DLNA投屏 mediaUrl=" + mediaUrl);

        AsyncRunner.AsyncOptions options = new AsyncRunner.AsyncOptions();
        options.message = "casting...";
        // The context is cast to Activity here and in other places, so the caster needs an
        // Activity context.
        AsyncRunner.execute((Activity) this.context, options, new AsyncRunner.AsyncCallback() {
            @Override
            public Object doInBackground(AsyncRunner.QueryContext queryContext) {
                try {
                    // Any exception from these UPnP calls is caught below and reported as a cast
                    // fail message with its text.
                    Service avService = device.getService("urn:schemas-upnp-org:service:AVTransport:1");
                    Action transportAction = avService.getAction("SetAVTransportURI");
                    if (transportAction == null) {
                        return "cast fail: transportAction not found";
                    }

                    // In UPnP AVTransport, instance 0 is the renderer's default transport.
                    transportAction.setArgumentValue("InstanceID", 0);
                    transportAction.setArgumentValue("CurrentURI", mediaUrl);
                    // A rejected request returns early with the device's status description, so
                    // Play is never sent.
                    if (!transportAction.postControlAction()) {
                        return "cast fail to transport: " + transportAction.getStatus().getDescription();
                    }

                    Action playAction = avService.getAction("Play");
                    if (playAction == null) {
                        return "cast fail: play action not found";
                    }

                    playAction.setArgumentValue("InstanceID", 0);
                    // A Speed of 1 asks for normal playback rate.
                    playAction.setArgumentValue("Speed", 1);
                    if (!playAction.postControlAction()) {
                        return "cast fail to play: " + playAction.getStatus().getDescription();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    return "cast fail: " + e.getMessage();
                }

                // A null result means success to onResult.
                return null;
            }

            @Override
            public void onResult(Object result) {
                // The background step returns null on success and a message string on any failure.
                if (null == result) {
                    Toast.makeText(context, "cast success", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, result.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * 对话框销毁时候的回调
     */
    private void onDialogDismissed(DialogInterface dialog) {
        // Stops the refresh loop whenever the dialog closes, whether by close button or by picking
        // a device; the interrupt ends it even if the dialog opens again within its sleep.
        searching = false;
        refreshThread.interrupt();
    }

    /**
     * 点击关闭按钮
     */
    private void onCloseClicked(View v) {
        // Dismissing fires the dismiss listener, which stops the refresh loop.
        DialogUtils.dismiss(dialog);
    }

    /**
     * 定时刷新设备列表
     */
    private void onRefreshTick(JListView deviceList) {
        this.updateDeviceList(deviceList);
    }

    /**
     * 定时更新设备列表的循环
     */
    private void refreshLoop(JListView deviceList) {
        Log.d(logTag, "DLNA投屏刷新设备列表开始");

        while (searching) {
            try {
                // An interrupt during the sleep breaks out at once, so no further tick is posted
                // after the dialog closes.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }

            // 在 UI 线程刷新设备列表
            UiThreadRunner.run((Activity) this.context, () -> {
                onRefreshTick(deviceList);
            });
        }

        Log.d(logTag, "DLNA投屏刷新设备列表结束");
    }

    /**
     * 开始搜索设备
     * 在单独的线程中运行（参见 initControlPoint ）
     */
    private void startSearch() {
        Log.d(logTag, "DLNA投屏:开始搜索dlna设备");

        try {
            // 先启动 controlPoint，再搜索设备
            controlPoint.start();
            controlPoint.search();
        } catch (Exception e) {
            e.printStackTrace();
            // startSearch runs on a worker thread, so the toast is posted to the UI thread.
            UiThreadRunner.run((Activity) this.context, () ->
                    Toast.makeText(context, "dlna search failed: " + e.getMessage(), Toast.LENGTH_SHORT).show());
        }

        Log.d(logTag, "DLNA投屏:搜索dlna启动完成");
    }

    /**
     * 刷新设备列表
     */
    private synchronized void updateDeviceList(JListView deviceList) {
        // Rebuilds the whole list each tick, then sends one change notification at the end.
        deviceList.getAdapter().clear(false);
        // A copy is walked, as the discovery thread may add to the vector meanwhile.
        for (Device device : devices.toArray(new Device[0])) {
            String manufacturer = device.getManufacture();
            String friendlyName = device.getFriendlyName();

            // Empty or null manufacturer or name values are shown as "unknown".
            if (StringUtils.isEmpty(manufacturer)) {
                manufacturer = "unknown";
            }

            if (StringUtils.isEmpty(friendlyName)) {
                friendlyName = "unknown";
            }

            JSONObject item = new JSONObject();
            item.put("title", manufacturer);
            item.put("subtitle", friendlyName);
            // The Device object rides in the row item so the click handler can read it back.
            item.put("device", device);
            deviceList.addItem(item, CastLayoutIds.deviceItemLayout, false);
        }
        deviceList.getAdapter().notifyDataSetChanged();
    }

    /**
     * 初始化dlna
     */
    private void initControlPoint() {
        controlPoint = new ControlPoint();

        controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
            @Override
            public void deviceAdded(Device device) {
                // Only MediaRenderer:1 devices are kept; servers and other device types are
                // dropped.
                if (!"urn:schemas-upnp-org:device:MediaRenderer:1".equals(device.getDeviceType())) {
                    return;
                }

                boolean existed = false;
                // Deduplicates by description location: a renderer announced again at the same URL
                // is not added twice.
                for (Device d : devices) {
                    if (d.getLocation().equals(device.getLocation())) {
                        existed = true;
                        break;
                    }
                }

                if (!existed) {
                    devices.add(device);
                }

                Log.d(logTag, "DLNA投屏: Device was added, device name:" + device.getFriendlyName());
            }

            @Override
            public void deviceRemoved(Device device) {
            }
        });

        // Starting and searching do network work, so they run off the caller's thread.
        new Thread(() -> {
            startSearch();
        }).start();
    }

    /**
     * 释放资源
     */
    public void destroy() {
        if (null != controlPoint) {
            // Nulling after stop lets resume build a fresh control point.
            controlPoint.stop();
            controlPoint = null;
        }

        // A running refresh loop sees this only after its current sleep, since no interrupt is
        // sent here.
        searching = false;

        Log.d(logTag, "DLNA投屏销毁");
    }

    /**
     * Starts a new control point and search after destroy; devices found before stay listed.
     */
    public void resume() {
        if (null == controlPoint) {
            initControlPoint();
        }
    }

    public void showDeviceList() {
        // Each call builds a new dialog and overwrites the field, so close actions reach the
        // latest one.
        dialog = DialogUtils.createDialog((Activity) this.context, CastLayoutIds.dialogLayout);
        // Back and outside taps do nothing; only the close button or picking a device closes it.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(dialog -> {
            onDialogDismissed(dialog);
        });

        View dialogView = dialog.getWindow().getDecorView().getRootView();
        JListView deviceList = dialogView.findViewById(CastViewIds.deviceList);
        deviceList.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject item, int idx) {
                Device device = (Device) item.get("device");
                // The URL is resolved at click time on the UI thread, which may start the local
                // cast service.
                castToDevice(resolveUrl(), device);
                DialogUtils.dismiss(dialog);
            }
        });
        dialogView.findViewById(CastViewIds.closeButton).setOnClickListener(v -> {
            onCloseClicked(v);
        });

        // Shows devices already found right away instead of waiting for the first 1.5 s tick.
        updateDeviceList(deviceList);
        DialogUtils.show(dialog);

        // 开始定时刷新设备数据
        searching = true;
        Thread thread = new Thread(() -> {
            refreshLoop(deviceList);
        });
        // Lowest priority, since the loop only sleeps and posts redraws.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        refreshThread = thread;
    }
}
