/*
 * Shared test helpers that record every "Music.Action" broadcast in arrival order and drive the
 * Robolectric main looper until a condition holds or a popup item is chosen. They also feed
 * service starts to MusicService, since Robolectric only records them. A test takes events.size()
 * as a mark before an action, then reads only later broadcasts with since(mark, type). After any
 * click or PendingIntent that starts the service, deliverCommands must run, or the command stays
 * queued.
 */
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

import com.jalriro.player.component.MusicService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Music test helpers: "Music.Action" broadcasts, waiting, popup menus, the service as Robolectric drives it. */
public class MusicKit {
    /**
     * One application object for all helpers and tests, so receivers and started services are read
     * on the same context.
     */
    public static final Application app = RuntimeEnvironment.getApplication();
    /**
     * This class only appends to the list, so a size taken earlier stays a valid mark for since().
     */
    public final List<Intent> events = new CopyOnWriteArrayList<>();
    /**
     * Null until the first MusicService intent reaches deliverCommands; later commands then go to
     * this same instance.
     */
    public ServiceController<MusicService> service;

    public MusicKit() {
        // Each kit registers its own non-exported receiver, so every "Music.Action" broadcast sent
        // in the app after construction lands in events.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, new IntentFilter("Music.Action"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** The fake clock moves about as fast as real time, so the player and workers keep pace. */
    public static void idleUntil(BooleanSupplier condition) {
        // Fifteen-second wall-clock budget; the assertion fails the test instead of looping
        // forever when the condition never holds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the fake clock 10 ms and runs what became due, then sleeps 10 real ms so
            // background threads get matching time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void pickMenu(String title) {
        // Runs pending main-looper work first, so the popup opened by the preceding click exists.
        shadowOf(Looper.getMainLooper()).idle();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (popup.getMenu().getItem(i).getTitle().toString().equals(title)) {
                // Fires the first item whose title matches exactly; the idle after it lets posted
                // results run before the caller checks them.
                popup.getMenu().performIdentifierAction(popup.getMenu().getItem(i).getItemId(), 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when no title matches, including when the menu is empty.
        throw new AssertionError("no menu item " + title);
    }

    public List<Intent> since(int mark, String type) {
        List<Intent> found = new ArrayList<>();
        // With mark 0 every event is scanned; a mark equal to events.size() gives an empty list,
        // and a larger mark makes subList throw.
        for (Intent intent : events.subList(mark, events.size())) {
            if (type.equals(intent.getStringExtra("type"))) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Hands the commands sent to MusicService to it, creating it at the first one. */
    public void deliverCommands() {
        Intent intent;
        // Each poll removes the intent from the queue, so each command is delivered once, and
        // intents for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().equals(MusicService.class.getName())) {
                continue;
            }
            if (service == null) {
                // The first MusicService intent is also the creation intent, so onCreate runs once
                // before any command.
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            // Sets this intent, then runs onStartCommand with flags 0 and start id 1.
            service.withIntent(intent).startCommand(0, 1);
        }
    }
}
