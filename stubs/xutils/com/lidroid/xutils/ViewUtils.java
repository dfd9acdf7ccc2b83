// Stand-in for xUtils 2.x (com.lidroid.xutils): processes @ViewInject, @OnClick and @OnRadioGroupCheckedChange.
package com.lidroid.xutils;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewUtils {
    private static final String TAG = "ViewUtils";

    private ViewUtils() {
    }

    public static void inject(Activity activity) {
        inject(activity, activity.getWindow().getDecorView());
    }

    /**
     * Sets every @ViewInject field of handler (its class and superclasses below android.*) to
     * root.findViewById(id), and wires @OnClick / @OnRadioGroupCheckedChange methods to the views
     * found under root. Superclasses are processed first, so a subclass's listener wins.
     */
    public static void inject(Object handler, View root) {
        List<Class<?>> classes = new ArrayList<>();
        for (Class<?> c = handler.getClass(); c != null && !isFramework(c); c = c.getSuperclass()) {
            classes.add(c);
        }
        Collections.reverse(classes);
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                ViewInject vi = f.getAnnotation(ViewInject.class);
                if (vi == null) {
                    continue;
                }
                View view = root.findViewById(vi.value());
                try {
                    f.setAccessible(true);
                    f.set(handler, view);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Log.e(TAG, "cannot inject " + c.getName() + "." + f.getName(), e);
                }
            }
            for (Method m : c.getDeclaredMethods()) {
                OnClick onClick = m.getAnnotation(OnClick.class);
                if (onClick != null) {
                    m.setAccessible(true);
                    for (int id : onClick.value()) {
                        View view = root.findViewById(id);
                        if (view != null) {
                            view.setOnClickListener(v -> invoke(handler, m, v));
                        }
                    }
                }
                OnRadioGroupCheckedChange onChecked = m.getAnnotation(OnRadioGroupCheckedChange.class);
                if (onChecked != null) {
                    m.setAccessible(true);
                    for (int id : onChecked.value()) {
                        View view = root.findViewById(id);
                        if (view instanceof RadioGroup) {
                            ((RadioGroup) view).setOnCheckedChangeListener(
                                    (group, checkedId) -> invoke(handler, m, group, checkedId));
                        }
                    }
                }
            }
        }
    }

    private static boolean isFramework(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("java.");
    }

    private static void invoke(Object handler, Method m, Object... args) {
        try {
            m.invoke(handler, m.getParameterCount() == 0 ? new Object[0] : args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
