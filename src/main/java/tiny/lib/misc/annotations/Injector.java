package tiny.lib.misc.annotations;

import android.content.Context;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Runtime of @LayoutId and @ViewId: resource names such as "R.layout.main" or "R.id.title" are
 * resolved by name in the app package.
 */
public final class Injector {

    private Injector() {
    }

    /**
     * The layout named by the @LayoutId of cls or of its nearest annotated superclass, or 0 when
     * there is none.
     */
    public static int getLayoutId(Context ctx, Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            LayoutId layoutId = c.getAnnotation(LayoutId.class);
            if (layoutId != null) {
                return resolve(ctx, layoutId.value().length() > 0 ? layoutId.value() : layoutId.id(), "layout");
            }
        }
        return 0;
    }

    /**
     * Assigns every @ViewId field of target's class and superclasses the view found under root
     * (left unchanged when the layout has no such view), and gives clickable views the listener,
     * if any.
     */
    public static void inject(Object target, View root, View.OnClickListener listener) {
        Context ctx = root.getContext();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewId viewId = field.getAnnotation(ViewId.class);
                if (viewId == null) {
                    continue;
                }
                int id = resolve(ctx, viewId.value().length() > 0 ? viewId.value() : viewId.id(), "id");
                View view = id != 0 ? root.findViewById(id) : null;
                // A view the layout lacks leaves the field as it is: a host may have set it before
                // (UiMarker activities hand their action bars to ExMultiSelectFragment early).
                if (view == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
                if ((viewId.clickable() || viewId.clickListener()) && listener != null && view != null) {
                    view.setOnClickListener(listener);
                }
            }
        }
    }

    /**
     * "R.type.name" (or a bare name) to its id in the app package; 0 when unknown.
     */
    private static int resolve(Context ctx, String ref, String type) {
        String name = ref.substring(ref.lastIndexOf('.') + 1);
        if (name.length() == 0) {
            return 0;
        }
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
