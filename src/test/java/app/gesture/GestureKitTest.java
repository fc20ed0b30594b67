/*
 * Two tests: one for a touch gesture detector built by GestureDetectorFactory, one for
 * PhotoGestureListener's double-tap zoom. The first feeds synthetic MotionEvents to the detector
 * and records drag and fling calls in calls and multiplies scale factors into scale. The second
 * stubs ZoomController so that each applied scale is appended to a list, then checks the zoom
 * cycle and the tap notifications. Both tests write to the same calls list, which starts empty for
 * each test because JUnit creates a new instance per test method.
 */
package app.gesture;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.jalriro.common.photoview.PhotoGestureListener;
import com.jalriro.common.photoview.ZoomController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureKitTest {

    /**
     * Filled by both the listener and the zoom stub, in the order the calls arrive.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Running product of every scale factor, starting at 1.
     */
    private float scale = 1f;

    private final GestureListener listener = new GestureListener() {
        public void onDrag(float dx, float dy) { calls.add("drag " + dx + " " + dy); }
        // Records only the sign of the velocities, not their size, so the expected text does not
        // depend on timing.
        public void onFling(float x, float y, float vx, float vy) { calls.add("fling " + (vx < 0) + " " + (vy == 0)); }
        public void onScale(float f, float fx, float fy) { scale *= f; }
    };

    /**
     * Builds an event from flat x,y pairs: n = xy.length / 2 pointers with ids 0 to n-1; a
     * trailing odd value is ignored.
     */
    public static MotionEvent event(long t, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time is 0 and event time is t; meta and button state, device, edge flags, source
        // and flags are 0, and both precisions are 1.
        return MotionEvent.obtain(0, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragFlingAndPinchReachTheListener() {
        GestureDetector2 detector = GestureDetectorFactory.create(RuntimeEnvironment.getApplication(), listener);

        detector.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
        // A 2 px move stays within the touch slop, so no drag has started yet.
        detector.onTouchEvent(event(10, MotionEvent.ACTION_MOVE, 102, 100));
        assertFalse(detector.isDragging());
        // The first reported drag is 150 − 100 = 50, and the next is 250 − 150 = 100.
        detector.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 150, 100));
        detector.onTouchEvent(event(30, MotionEvent.ACTION_MOVE, 250, 100));
        assertTrue(detector.isDragging());
        // The finger moved right, and the listener sees vx < 0 with vy exactly 0.
        detector.onTouchEvent(event(40, MotionEvent.ACTION_UP, 350, 100));
        // the first drag is measured from the down point; fling velocity is turned against the finger
        assertEquals(List.of("drag 50.0 0.0", "drag 100.0 0.0", "fling true true"), calls);

        detector.onTouchEvent(event(100, MotionEvent.ACTION_DOWN, 100, 300));
        // The second pointer's index 1 is packed into the action bits; the two pointers start 200
        // px apart.
        detector.onTouchEvent(event(110, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 300, 300));
        // The span grows to 400 px and then to 600 px with the next move.
        detector.onTouchEvent(event(120, MotionEvent.ACTION_MOVE, 100, 300, 500, 300));
        detector.onTouchEvent(event(130, MotionEvent.ACTION_MOVE, 100, 300, 700, 300));
        assertTrue(detector.isScaling());
        // scaling starts once the span has grown past the slop (400 px), then 400 -> 600 px
        assertEquals(1.5f, scale, 0.01f);
        // Lifting the second pointer leaves a single finger, which ends scaling.
        detector.onTouchEvent(event(140, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 700, 300));
        assertFalse(detector.isScaling());
    }

    @Test
    public void doubleTapCyclesMediumMaximumMinimum() {
        List<Float> scales = new ArrayList<>();
        ZoomController zoom = new ZoomController() {
            // Returns the last applied scale, so each double tap moves on from the previous one;
            // the start value is 1.
            public float getScale() { return scales.isEmpty() ? 1f : scales.get(scales.size() - 1); }
            public float getMinimumScale() { return 1f; }
            public float getMediumScale() { return 1.75f; }
            public float getMaximumScale() { return 3f; }
            public void setScale(float s, float x, float y, boolean animate) { scales.add(s); }
            public void notifyTap() { calls.add("tap"); }
            public void notifyViewTap() { calls.add("view"); }
            public void notifyPhotoTap() { calls.add("photo"); }
        };
        PhotoGestureListener gestures = new PhotoGestureListener(zoom);
        // The same event is reused for every tap.
        MotionEvent tap = event(0, MotionEvent.ACTION_UP, 10, 10);
        for (int i = 0; i < 4; i++) {
            assertTrue(gestures.onDoubleTap(tap));
        }
        // Traced from scale 1: medium 1.75, then maximum 3, then minimum 1, then medium 1.75
        // again.
        assertEquals(List.of(1.75f, 3f, 1f, 1.75f), scales);
        // The single tap is not consumed, but it notifies tap, view and photo in that order.
        assertFalse(gestures.onSingleTapConfirmed(tap));
        assertEquals(List.of("tap", "view", "photo"), calls);
    }
}
