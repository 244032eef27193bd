/*
 * Shows a 170dp-wide drop-down list of titles from a string array resource, anchored below a given
 * button. The constructor connects a ListView found in the caller's popup view to the inner
 * adapter. show() builds the PopupWindow on its first call and reuses it afterwards, and dismiss()
 * closes it. Row taps go to the one click listener set by setOnItemClickListener, with the row
 * position stored on the tapped view, so that listener should be set before rows are bound.
 */
package com.baidu.panocam.app.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.common.util.DensityUtil;
import com.baidu.panocam.R;

public class PulldownPopup {
    private Context context;
    private PopupWindow popupWindow;
    private View popupView;
    private String[] titles;
    /**
     * Anchor for showAsDropDown; the x and y offsets in show are measured from this view.
     */
    private View moreButton;
    private ListView listView;
    private PulldownAdapter adapter;
    private View.OnClickListener itemClickListener;
    private PopupWindow.OnDismissListener dismissListener;
    private int screenWidth;

    public PulldownPopup(Context context, View popupView, View itemView) {
        this.context = context;
        this.popupView = popupView;
        this.moreButton = itemView;
        // initList runs before titles is assigned. The adapter reads the titles field each time it
        // is asked and reports zero rows while the field is null.
        initList();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        titles = context.getResources().getStringArray(R.array.pulldown_pop_title_array);
    }

    /**
     * Set the listener that will be called when the popup is dismissed.
     * 
     * @param listener the listener to call
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * 设置PopupWindow中ListView的按钮监听
     */
    public void setOnItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    private void initList() {
        listView = (ListView) popupView.findViewById(R.id.pulldown_list_id);
        adapter = new PulldownAdapter(context);
        listView.setAdapter(adapter);
    }

    public void show() {
        if (popupWindow == null) {
            popupWindow = new PopupWindow(popupView, DensityUtil.dip2px(context, 170), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A background drawable lets the PopupWindow react to outside touches and the back key. It
        // is set on every show, and update then applies it to a window that is already built.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.update();
        popupWindow.setOnDismissListener(dismissListener);

        if (!popupWindow.isShowing()) {
            popupWindow.setFocusable(true);
            // The x offset is measured from the anchor's left edge and makes room for the 170dp
            // width plus a 10dp margin. For example, a 1080px screen at density 3 gives
            // 1080-540=540, so the window spans 540 to 1050 when the anchor starts at x=0.
            int posX = screenWidth - DensityUtil.dip2px(context, 180);
            // The negative y offset pulls the popup up 30dp, so it overlaps the bottom of the
            // anchor.
            int posY = -DensityUtil.dip2px(context, 30);// 距moreButton上下偏移-30dp
            popupWindow.showAsDropDown(moreButton, posX, posY);
        }
        // Touches that reach the content view itself, meaning those no clickable row consumed,
        // dismiss the window on release. Returning true stops them from going further.
        popupWindow.getContentView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    popupWindow.dismiss();
                }
                return true;
            }
        });
    }

    public void dismiss(){
        if(popupWindow!=null&&popupWindow.isShowing()){
            // Focus and outside touch are turned off before dismissing. show turns focus back on
            // the next time it opens the window.
            popupWindow.setFocusable(false);
            popupWindow.setOutsideTouchable(false);
            popupWindow.dismiss();
        }
    }

    class PulldownAdapter extends BaseAdapter {
        private Context context;

        public PulldownAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return titles == null ? 0 : titles.length;
        }

        @Override
        public Object getItem(int position) {
            return titles[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView == null) {
                Context mApplicationContext = context.getApplicationContext();
                // The inflater comes from the application context and is cloned into the adapter's
                // context, so rows inflate with that context.
                view = LayoutInflater.from(mApplicationContext).cloneInContext(context)
                        .inflate(R.layout.pulldown_item_layout, null, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.pulldown_name_id);
                holder.rootLayout = view.findViewById(R.id.id_root_layout);
                view.setTag(holder);
            } else {
                view = convertView;
                // A recycled row carries its holder as a tag, which avoids repeating the
                // findViewById lookups.
                holder = (ViewHolder) view.getTag();
            }
            holder.nameText.setText(titles[position]);
            // Every row shares itemClickListener. The position is stored as a tag keyed by
            // R.id.id_root_layout, so the listener can tell which title was tapped; for example,
            // the third title stores 2.
            holder.rootLayout.setOnClickListener(itemClickListener);
            holder.rootLayout.setTag(R.id.id_root_layout, position);
            return view;
        }

        class ViewHolder {
            TextView nameText;
            View rootLayout;
        }
    }

}
