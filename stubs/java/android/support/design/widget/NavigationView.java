// Stand-in for the Android design library's NavigationView: reads app:headerLayout and app:menu,
// shows the header above one row per menu item (hidden items' rows are GONE) and reports a tap
// on a row to the OnNavigationItemSelectedListener. Each row carries its menu item's id.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class NavigationView extends FrameLayout {
    private final Menu items;
    private final Menu menu;
    private final LinearLayout headers;
    private final LinearLayout rows;
    private final int maxWidth;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // Fixed at 280dp here; the design library reads android:maxWidth from the view's
        // attributes or style.
        maxWidth = Math.round(280 * density);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }
        setClickable(true);
        // Always 16dp here; the library takes elevation from the app:elevation attribute.
        setElevation(16 * density);

        ScrollView scroll = new ScrollView(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        headers = new LinearLayout(context);
        headers.setOrientation(LinearLayout.VERTICAL);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        column.addView(headers, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        column.addView(rows, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        scroll.addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        items = new PopupMenu(context, this).getMenu();
        menu = (Menu) Proxy.newProxyInstance(Menu.class.getClassLoader(), new Class<?>[]{Menu.class},
                new RefreshingMenu());

        int headerRes = 0;
        int menuRes = 0;
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                // Only headerLayout and menu are read; itemTextColor, itemIconTint, itemBackground
                // and the like are ignored, unlike the library.
                if ("headerLayout".equals(name)) {
                    headerRes = attrs.getAttributeResourceValue(i, 0);
                } else if ("menu".equals(name)) {
                    menuRes = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
        if (headerRes != 0) {
            headers.addView(LayoutInflater.from(context).inflate(headerRes, headers, false));
        }
        if (menuRes != 0) {
            new MenuInflater(context).inflate(menuRes, items);
        }
        for (int i = 0; i < items.size(); i++) {
            rows.addView(createRow(items.getItem(i)));
        }
        refresh();
    }

    /** The drawer's menu; changes made through it (e.g. setGroupVisible) show at once. */
    public Menu getMenu() {
        return menu;
    }

    public View getHeaderView(int index) {
        return headers.getChildAt(index);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        refresh();
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        if (mode == MeasureSpec.AT_MOST) {
            int width = Math.min(MeasureSpec.getSize(widthMeasureSpec), maxWidth);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else if (mode == MeasureSpec.UNSPECIFIED) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /** Brings the item rows in line with the menu's items: GONE while an item is hidden. */
    private void refresh() {
        for (int i = 0; i < items.size(); i++) {
            bindRow((TextView) rows.getChildAt(i), items.getItem(i));
        }
    }

    private View createRow(final MenuItem item) {
        float density = getResources().getDisplayMetrics().density;
        // A row shows only the title; item icons and checked state are not drawn, unlike the
        // library's rows.
        TextView row = new TextView(getContext());
        if (item.getItemId() != 0) {
            row.setId(item.getItemId());
        }
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.setTextColor(Color.rgb(33, 33, 33));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinHeight(Math.round(48 * density));
        int padding = Math.round(16 * density);
        row.setPadding(padding, 0, padding, 0);
        row.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The listener's result is dropped here; in the library a true result marks
                    // the tapped item checked.
                    listener.onNavigationItemSelected(item);
                }
            }
        });
        return row;
    }

    /** Changes only what differs, so that calling it while measuring does not ask for another layout. */
    private void bindRow(TextView row, MenuItem item) {
        if (!TextUtils.equals(row.getText(), item.getTitle())) {
            row.setText(item.getTitle());
        }
        row.setVisibility(item.isVisible() ? VISIBLE : GONE);
    }

    /** Passes every call to the real menu, then brings the rows up to date. */
    private final class RefreshingMenu implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "NavigationView menu " + items;
                }
            }
            try {
                Object result = method.invoke(items, args);
                refresh();
                return result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }
}
