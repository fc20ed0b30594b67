package app.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.PopupMenu;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import com.jalriro.player.component.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Test helpers of the music area: waiting on the main looper, popup menus and MusicService driven
 * as Robolectric's host drives it.
 */
public class MusicKit {
    public static final Application app = RuntimeEnvironment.getApplication();
    /** Every "Music.Action" broadcast, in order. */
    public final List<Intent> events = new CopyOnWriteArrayList<>();
    public ServiceController<MusicService> service;

    public MusicKit() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("Music.Action"), Context.RECEIVER_NOT_EXPORTED);
    }

    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The fake clock moves about as fast as real time, so players and workers keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void pickMenu(String title) {
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                popup.getMenu().performIdentifierAction(popup.getMenu().getItem(i).getItemId(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The broadcasts of a type since the mark. */
    public List<Intent> since(int mark, String type) {
        List<Intent> found = new java.util.ArrayList<>();
        for (Intent intent : events.subList(mark, events.size())) {
            if (type.equals(intent.getStringExtra("type"))) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Hands every command the app sent to MusicService (startForegroundService) to the service,
     * creating it at the first one.
     */
    public void deliverCommands() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(MusicService.class.getName())) {
                continue;
            }
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    /** Sends a command the way the app does and lets the service run it. */
    public int command(Intent intent) {
        int mark = events.size();
        app.startForegroundService(intent);
        deliverCommands();
        return mark;
    }
}
