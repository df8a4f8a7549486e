/*
 * Adds item click and long-click callbacks to the rows of a RecyclerView. The instance is stored
 * in the RecyclerView's tag, so each list gets one instance. Listeners are placed on each child
 * view when it attaches, not on views already attached. The click handler records lastClickTime,
 * and the long-click handler reads it to decide whether to forward the event. Set the item
 * listeners before rows attach, because the attach callback checks them at that moment.
 */
package com.zalrolix.views;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrolix.mydeaslib.R;

public class ItemClickSupport2 {

    private final RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private Activity activity;

    /**
     * Holds -1 until the first click or long click is recorded; both handlers share this timestamp
     * in milliseconds.
     */
    private long lastClickTime = -1;

    private ItemClickSupport2(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(attachStateListener);
    }

    /**
     * The constructor writes the new instance into the same tag, so a second call reuses it
     * instead of registering a second attach listener.
     */
    public static ItemClickSupport2 addTo(RecyclerView view) {
        ItemClickSupport2 support = (ItemClickSupport2) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport2(view);
        }
        return support;
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // The position comes from the view's holder at click time, so it follows the
                // adapter's current contents.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                itemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
                lastClickTime = System.currentTimeMillis();

            }
        }
    };
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                if (holder != null) {
                    // The first long click with no earlier click only records the time and returns
                    // false, leaving the event unconsumed.
                    if (lastClickTime == -1) {
                        lastClickTime = System.currentTimeMillis();
                        return false;
                    }

                    // Long clicks within a second of the last click are ignored.
                    if (System.currentTimeMillis() - lastClickTime < 1000) {
                        return false;

                    } else{
                        // Example: a click at 5000 ms and a long click at 5600 ms gives 600, which
                        // is ignored; at 6200 ms it gives 1200, so the time is reset and the event
                        // is forwarded.
                        lastClickTime = System.currentTimeMillis();
                        return itemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), v);
                    }
            }

        }
        return false;
        }
    };
    Handler handler = new Handler();
    /**
     * Runs for every child the RecyclerView attaches, so recycled views get their listeners again
     * each time they come back.
     */
    private RecyclerView.OnChildAttachStateChangeListener attachStateListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(final View view) {
            if (itemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
            if (itemLongClickListener != null) {
                // The long-click listener is set only when an activity is held, and it is posted
                // to that activity's UI thread.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setOnLongClickListener(longClickListener);
                        }
                    });
                }
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
            // Only the long-click listener is removed on detach; the click listener stays on the
            // view until it is replaced.
            if (itemLongClickListener != null) {
                view.setOnLongClickListener(null);
            }
        }
    };

    public ItemClickSupport2 setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
