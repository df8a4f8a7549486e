/*
 * RecyclerView adapter that shows DialogItem rows (title, subtitle, icon and a highlight
 * background) and keeps one selected position. onCreateViewHolder inflates a row, and
 * onBindViewHolder sets the highlight before the holder's bind fills in the text and icon. A tap
 * goes to the holder's onItemClicked, which tells the listener, moves selectedIndex and redraws
 * every row. The adapter and its inner holder share selectedIndex, and a value of -1 turns off
 * highlight handling.
 */
package com.zalrolix.views;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.zalrolix.mydeaslib.MyDealsResources;
import com.zalrolix.views.dialog.DialogItem;

import java.util.ArrayList;
import java.util.List;

public class OptionListAdapter extends RecyclerView.Adapter<OptionListAdapter.OptionViewHolder> {
    /**
     * The adapter keeps its own list: constructors and setItems copy the caller's elements in, so
     * adding to or removing from the caller's list later does not change the rows.
     */
    private List<DialogItem> items = new ArrayList<>();
    /**
     * Defaults to 0, so the first row is highlighted unless another index or -1 is passed in.
     */
    private int selectedIndex = 0;
    private OnItemClickListener itemClickListener;

    public OptionListAdapter(List<DialogItem> items) {
        this.items.addAll(items);
    }

    public OptionListAdapter(List<DialogItem> items, int selectedIndex) {
        this(items);
        this.selectedIndex = selectedIndex;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(parent.getContext()).inflate(MyDealsResources.LayoutRes.item_option_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        // set background for highlight view
        if (selectedIndex != -1) {
            // With selectedIndex at -1 this step is skipped, and the highlight view keeps whatever
            // background it already has.
            holder.highlightView.setBackgroundResource(position == selectedIndex ? MyDealsResources.DrawableRes.option_selected_bg : MyDealsResources.DrawableRes.option_normal_bg);
        }
        holder.bind(position, items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Set selected index
     *
     * @param selectedIndex index, set to -1 to cancel default selected index
     */
    public void setSelectedIndex(int selectedIndex) {
        // Does not call notifyDataSetChanged, so visible rows change only when they are next
        // bound.
        this.selectedIndex = selectedIndex;
    }

    public void setItems(List<DialogItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // Rebinds every visible row, which also reapplies the highlight for the current
        // selectedIndex.
        notifyDataSetChanged();
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView subtitleView;
        private ImageView highlightView;
        private ImageView iconView;

        OptionViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(MyDealsResources.IdRes.option_title);
            subtitleView = itemView.findViewById(MyDealsResources.IdRes.option_subtitle);
            highlightView = itemView.findViewById(MyDealsResources.IdRes.option_highlight);
            iconView = itemView.findViewById(MyDealsResources.IdRes.option_icon);
        }

        void bind(int index, DialogItem item) {
            // The lambda captures this row's index and item, and a recycled view gets a new
            // listener on each bind.
            itemView.setOnClickListener(view -> onItemClicked(index, item, view));
            titleView.setText(item.getTitle());

            // A title equal to the highlighted-option string gets the highlight color here and
            // bold type on the next line; any other title gets the normal color and style, which
            // also resets a recycled view.
            titleView.setTextColor(TextUtils.equals(item.getTitle(), AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.highlighted_option_title)) ? ContextCompat.getColor(titleView.getContext(), MyDealsResources.ColorRes.highlighted_option_text) : ContextCompat.getColor(titleView.getContext(), MyDealsResources.ColorRes.option_text));
            titleView.setTypeface(titleView.getTypeface(), TextUtils.equals(item.getTitle(), AppConfig.getApplication().getString(MyDealsResources.MyDealsStringIds.highlighted_option_title)) ? Typeface.BOLD : Typeface.NORMAL);


            subtitleView.setText(item.getSubtitle());
            iconView.setBackgroundResource(item.getIconRes());
        }

        private void onItemClicked(int index, DialogItem item, View view) {
            if (itemClickListener != null) {
                // With a listener set, tapping the row that is already selected does nothing:
                // there is no callback and no redraw.
                if (index == selectedIndex) {
                    return;
                }
                itemClickListener.onItemClick(item);
            }

            // This step also runs when no listener is set, so the selection still moves and all
            // rows redraw, swapping the old and new backgrounds.
            selectedIndex = index;
            notifyDataSetChanged();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(DialogItem item);
    }
}
