/*
 * Turns a flat list of messages into a list view with date headers and an optional load-more row,
 * and binds each row by its type. setData and appendData change sourceList, then
 * rebuildDisplayList derives displayList from it while holding a lock on displayList, and a posted
 * runnable tells the list to redraw. Rows read from displayList through getInfo. A message row's
 * click opens a task page, an album page or a web page, depending on its sub type. The load-more
 * row asks the MsgCenterModel given through setHelper for the next page.
 */
package com.baidu.panocam.app.activity.msgcenter.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.panocam.R;
import com.baidu.panocam.app.activity.detail.AlbumDetailActivity;
import com.baidu.panocam.app.activity.msgcenter.model.MsgCenterModel;
import com.baidu.panocam.app.activity.msgcenter.model.MsgInfo;
import com.baidu.panocam.app.activity.task.detail.TaskDetailActivity;
import com.baidu.panocam.app.activity.task.mytask.MyTaskManager;
import com.baidu.panocam.app.activity.webview.PanoBrowserActivity;
import com.baidu.ui.meterial.view.RelativeLayoutMt;

import java.util.ArrayList;
import java.util.List;

public class MsgCenterAdapter extends BaseAdapter {

    /**
     * Derived from sourceList by rebuildDisplayList. It also serves as the lock that guards both
     * lists, and besides messages it holds date headers and a trailing load-more row.
     */
    private List<MsgInfo> displayList = new ArrayList<>(); // 实际显示内容
    /**
     * Every message received so far, in load order; its size decides which page the load-more row
     * requests.
     */
    private List<MsgInfo> sourceList = new ArrayList<>(); // 数据内容
    /**
     * Bound to the looper of the thread that builds the adapter, so notifyRunnable runs there, not
     * on the thread that supplied the data.
     */
    private Handler handler = new Handler();         // 消息循环Handler
    /**
     * Posted by notifyDataChangedAsync; at most one post is pending at a time.
     */
    private Runnable notifyRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };

    // 外部辅助类
    private MsgCenterModel helper = null;

    /**
     * Without a helper, the load-more button does nothing.
     */
    public void setHelper(MsgCenterModel hp) {
        this.helper = hp;
    }

    @Override
    public int getCount() {
        return displayList.size();
    }

    /**
     * Rows are read through getInfo instead, so the list gets null here and a zero id for every
     * row.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int index, View view, ViewGroup viewGroup) {
        final Context context = viewGroup.getContext();

        ViewHolder holder;
        // A recycled row keeps its old holder, so each branch below resets the visibility of the
        // three sections and clears the texts it does not use.
        if(view == null) {
            // ViewHolder绑定
            view = LayoutInflater.from(context).inflate(R.layout.msg_center_lv_item, null);
            holder = new ViewHolder();
            holder.dataContainer = view.findViewById(R.id.msg_center_lv_item_cn_data);
            holder.titleView = (TextView)view.findViewById(R.id.msg_center_lv_item_tv_title);
            holder.commentView = (TextView)view.findViewById(R.id.msg_center_lv_item_tv_comment);
            holder.iconView = (ImageView)view.findViewById(R.id.msg_center_lv_item_icon);
            holder.clickTipView = view.findViewById(R.id.msg_center_lv_item_click_tip);
            holder.dateContainer = view.findViewById(R.id.msg_center_lv_item_cn_date);
            holder.dateView = (TextView)view.findViewById(R.id.msg_center_lv_item_tv_date);
            holder.moreContainer = view.findViewById(R.id.msg_center_lv_item_cn_more);
            holder.moreButton = view.findViewById(R.id.msg_center_lv_item_btn_more);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }

        // An index past the end of displayList gives null, which only clears the row's click
        // handler.
        MsgInfo info = getInfo(index);

        // 数据绑定, 样式区分
        if(info != null) {
            // TYPE_ITEM rows show the data section, and the sub type picks the icon and the
            // destination. SUB_TASK opens TaskDetailActivity with the job id, SUB_HAND opens the
            // album detail for that job with the uid from MyTaskManager, and SUB_MARKET opens the
            // web url in PanoBrowserActivity. A ripple alpha of 26 out of 255 gives a faint black.
            if(info.getItemType() == MsgInfo.TYPE_ITEM) {
                // 正常数据显示
                holder.dataContainer.setVisibility(View.VISIBLE);
                holder.moreContainer.setVisibility(View.GONE);
                holder.dateContainer.setVisibility(View.GONE);

                // 显示具体信息
                holder.titleView.setText(info.getTitle());
                holder.commentView.setText(info.getComment());

                // 显示不同图标
                if(info.getSubType() == MsgInfo.SUB_TASK) {
                    ((RelativeLayoutMt)holder.dataContainer).setRippleColor(Color.argb(26, 0, 0, 0));
                    holder.iconView.setImageResource(R.drawable.msg_center_icon_task);

                    // 绑定点击事件
                    final String jobId = info.getJobId();
                    // The job id is copied into a final before the listener is built, so each
                    // listener keeps the id of the row it was bound for.
                    holder.dataContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 跳转到任务详情页
                            Intent intent = new Intent(context, TaskDetailActivity.class);
                            intent.putExtra("jobId", jobId);
                            context.startActivity(intent);
                        }
                    });
                    holder.clickTipView.setVisibility(View.VISIBLE);
                } else if(info.getSubType() == MsgInfo.SUB_HAND) {
                    ((RelativeLayoutMt)holder.dataContainer).setRippleColor(Color.argb(26, 0, 0, 0));
                    holder.iconView.setImageResource(R.drawable.msg_center_icon_hand);

                    // 绑定点击事件
                    final String jobId = info.getJobId();
                    holder.dataContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // 跳转到相册详情页
                            AlbumDetailActivity.startMyself(context,
                                    jobId,
                                    MyTaskManager.getInstance(context).getPaiUid());
                        }
                    });
                    holder.clickTipView.setVisibility(View.VISIBLE);
                } else if(info.getSubType() == MsgInfo.SUB_MARKET) {
                    ((RelativeLayoutMt)holder.dataContainer).setRippleColor(Color.argb(26, 0, 0, 0));
                    holder.iconView.setImageResource(R.drawable.msg_center_icon_market);

                    // 绑定点击事件
                    final String webUrl = info.getWebUrl();
                    holder.dataContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // 跳转到网页
                            PanoBrowserActivity.startBrowser(context, webUrl);
                        }
                    });
                    holder.clickTipView.setVisibility(View.VISIBLE);
                }else{
                    // 清空点击事件
                    holder.dataContainer.setOnClickListener(null);
                }


            }else if(info.getItemType() == MsgInfo.TYPE_DATE){
                // 显示日期
                holder.dataContainer.setVisibility(View.GONE);
                // Date headers show only dateContainer, and the message texts are cleared so stale
                // text does not stay in the hidden section.
                holder.moreContainer.setVisibility(View.GONE);
                holder.dateContainer.setVisibility(View.VISIBLE);

                // 显示日期
                holder.dateView.setText(info.getDate());

                // 清空数据
                holder.titleView.setText(null);
                holder.commentView.setText(null);
            }else{
                // 显示加载更多
                holder.dataContainer.setVisibility(View.GONE);
                // Any item type other than item or date is treated as the load-more row.
                holder.moreContainer.setVisibility(View.VISIBLE);
                holder.dateContainer.setVisibility(View.GONE);

                // 清空数据
                holder.titleView.setText(null);
                holder.commentView.setText(null);
                holder.dateView.setText(null);

                // 绑定加载更多事件
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Integer division by 50 turns the loaded count into a page index: 100 or
                        // 120 loaded messages both request page 2.
                        int nextPageIndex = sourceList.size() / 50;
                        if(helper != null) {
                            helper.loadPage(nextPageIndex);
                        }
                    }
                });

            }
        } else {
            // 清空点击事件
            holder.dataContainer.setOnClickListener(null);
        }

        return view;
    }

    // 获取某一项消息
    public MsgInfo getInfo(int index) {
        MsgInfo info = null;
        // Reads under the same lock the rebuild holds, so a row is never fetched from a half-built
        // list.
        synchronized (displayList) {
            if(index < displayList.size()) {
                info = displayList.get(index);
            }
        }
        return info;

    }

    // 设置新的列表内容
    public void setData(List<MsgInfo> lst) {
        // Both lists change under the displayList lock, so getInfo sees either the whole old
        // display list or the whole new one. The caller's elements are copied into sourceList.
        synchronized (displayList) {
            sourceList.clear();
            sourceList.addAll(lst);
            rebuildDisplayList();
        }
        // The redraw request is made after the lock is released and runs later on the handler's
        // thread.
        notifyDataChangedAsync();
    }

    /**
     * Adds the next page at the end. The previous load-more row goes away because the display list
     * is rebuilt from scratch.
     */
    public void appendData(List<MsgInfo> lst) {
        synchronized (displayList) {
            sourceList.addAll(lst);
            rebuildDisplayList();
        }
        notifyDataChangedAsync();
    }

    // 重建全部的显示列表
    private void rebuildDisplayList() {
        // Callers hold the displayList lock. Dates arriving as A, A, B produce header A, a1, a2,
        // header B, b1, because each message is compared with the last entry, which is either its
        // own header or the previous message.
        displayList.clear();

        for(int i = 0; i < sourceList.size(); ++ i) {
            MsgInfo info = sourceList.get(i);

            // 如果已经有一条消息被加入, 比较上一条和这一条日期是否相同
            if(displayList.size() == 0) {
                // 插入新的日期项
                MsgInfo title = new MsgInfo();
                // The first message always gets a header, even when its date is null.
                title.setItemType(MsgInfo.TYPE_DATE);
                title.setDate(info.getDate());
                displayList.add(title);

            }else{
                String date = info.getDate();
                // After the first message, any message with a null date is left out of the display
                // list entirely.
                if(date == null) {
                    continue;
                }

                MsgInfo last = displayList.get(displayList.size() - 1);

                // 如果日期不同, 插入一个新的日期栏
                if(!date.equals(last.getDate())) {
                    // 加入新的日期消息
                    MsgInfo title = new MsgInfo();
                    title.setItemType(MsgInfo.TYPE_DATE);
                    title.setDate(date);
                    displayList.add(title);
                }
            }

            // 加入这条消息
            displayList.add(info);

            // 如果是末尾项, 并且数据没有加载完, 则插入一个加载更多
            if(sourceList.size() == i + 1 && info.getTotalCount() > sourceList.size()) {
                MsgInfo more = new MsgInfo();
                more.setItemType(MsgInfo.TYPE_MORE);
                displayList.add(more);
            }
        }
    }

    // 通知列表刷新UI
    private void notifyDataChangedAsync() {
        // Removing the pending post first merges several data changes made before the next loop
        // turn into one notifyDataSetChanged.
        handler.removeCallbacks(notifyRunnable);
        handler.post(notifyRunnable);
    }

    // ViewHolder
    class ViewHolder{
        // 消息详情
        View dataContainer = null;
        TextView titleView = null;
        TextView commentView = null;
        ImageView iconView = null;
        View clickTipView = null;
        // 日期
        View dateContainer = null;
        TextView dateView = null;
        // 加载更多
        View moreContainer = null;
        View moreButton = null;
    }
}
