package app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.jalriro.tplayer.R;

import java.lang.reflect.Method;

/**
 * Binds a view tree by name: a view's name is its String tag, else its id's entry name.
 * setData puts a JSON value into each view named by its key; setEventTarget makes each view named
 * like a public method name(View) of the target call that method on click.
 */
public class PriceItemView {

    private final View rootView;

    public PriceItemView(Context context, @LayoutRes int layout) {
        // Inflated without a parent, so the root's layout_ attributes are dropped until it is
        // added to a parent.
        this(LayoutInflater.from(context).inflate(layout, null, false));
    }

    public PriceItemView(Activity activity) {
        this(activity.findViewById(android.R.id.content));
    }

    public PriceItemView(View rootView) {
        this.rootView = rootView;
    }

    public View getRootView() {
        return rootView;
    }

    public View findView(int id) {
        return rootView.findViewById(id);
    }

    public <T> T findView(int id, Class<T> type) {
        // Throws ClassCastException when the view is of another type. A missing view gives null.
        return type.cast(rootView.findViewById(id));
    }

    /**
     * A JSONObject is data for setData; anything else becomes the event target.
     */
    public void bind(Object object) {
        if (object instanceof JSONObject) {
            setData((JSONObject) object);
        } else {
            setEventTarget(object);
        }
    }

    public void setData(JSONObject data) {
        visit(rootView, view -> {
            String name = nameOf(view);
            // containsKey also matches keys whose value is null, and that clears a text view.
            if (name != null && data.containsKey(name)) {
                setValue(view, data.get(name));
            }
        });
    }

    /**
     * Views that already have a click listener (android:onClick included) keep it.
     */
    public void setEventTarget(Object target) {
        visit(rootView, view -> {
            String name = nameOf(view);
            // A second call leaves earlier bindings in place.
            if (name == null || view.hasOnClickListeners()) {
                return;
            }
            Method method;
            try {
                // Finds only public methods, inherited ones included, that take exactly one View.
                method = target.getClass().getMethod(name, View.class);
            } catch (NoSuchMethodException e) {
                return;
            }
            view.setOnClickListener(v -> invoke(method, target, v));
        });
    }

    private static void invoke(Method method, Object target, View view) {
        try {
            method.invoke(target, view);
        } catch (ReflectiveOperationException e) {
            // An exception thrown by the target method arrives as InvocationTargetException inside
            // this RuntimeException.
            throw new RuntimeException(e);
        }
    }

    private static void setValue(View view, Object value) {
        // CompoundButton is tested first because it is itself a TextView. Only "true", in any
        // case, checks it. Other view types are left alone.
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(Boolean.parseBoolean(String.valueOf(value)));
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value == null ? "" : String.valueOf(value));
        } else if (view instanceof ImageView) {
            setImage((ImageView) view, value);
        }
    }

    // A number (or all-digit string) is a drawable id; any other string is a path, content URI or
    // URL that Glide loads (a video URI gives a frame).
    private static void setImage(ImageView view, Object value) {
        String text = value == null ? "" : String.valueOf(value);
        // A Number or digit string must be a whole number that fits an int, else parseInt throws.
        if (value instanceof Number || (!text.isEmpty() && text.chars().allMatch(Character::isDigit))) {
            view.setImageResource(Integer.parseInt(text));
        } else if (text.isEmpty()) {
            view.setImageDrawable(null);
        } else {
            Glide.with(view).load(text).error(R.drawable.icon_music).into(view);
        }
    }

    private static String nameOf(View view) {
        // A String tag wins over the id name, so layouts can name views that have no id.
        if (view.getTag() instanceof String) {
            return (String) view.getTag();
        }
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static void visit(View view, java.util.function.Consumer<View> action) {
        // Pre-order: the root is visited before its children.
        action.accept(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                visit(group.getChildAt(i), action);
            }
        }
    }
}
