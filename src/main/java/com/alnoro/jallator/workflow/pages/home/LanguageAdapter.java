/*
 * Spinner adapter for Language items, built like CountryAdapter: the closed spinner is an EditText
 * with a down arrow that reports taps to a CountryAdapter.TouchListener. A Language with id 999 is
 * a placeholder shown as a hint in the closed view. Opening the drop-down removes it from the
 * adapter, and only a later setLanguages call can bring it back. setLanguages swaps the whole list
 * in place.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import com.alnoro.jallator.PurpleRainApp;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.accessibility.AccessibilityKt;
import com.zalrolix.fpfr.R;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<Language> {
    private Drawable arrowDrawable;

    public void setTouchListener(CountryAdapter.TouchListener onTouch) {
        this.touchListener = onTouch;
    }

    /**
     * Null until setTouchListener runs; touches are then only logged.
     */
    protected CountryAdapter.TouchListener touchListener;

    public LanguageAdapter(@NonNull Context context, int resource, @NonNull List<Language> objects, final Spinner spinner) {
        super(context, resource, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        arrowDrawable = ResourcesCompat.getDrawable(PurpleRainApp.getLastInstance().getResources(), R.drawable.arrow_down, null);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
    }

    /**
     * Replaces every item in this adapter; this is also the only way a placeholder removed by
     * getDropDownView returns.
     */
    public void setLanguages(List<Language> list) {
        clear();
        addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final EditText editText = (EditText) super.getView(position, convertView, parent);
        // Marks this field as the label of the country spinner for accessibility services.
        editText.setLabelFor(R.id.setting_country_spinner);

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Logger.d("test", "onTouch: " + motionEvent.getAction());
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (touchListener != null) {
                            touchListener.onTouched(editText);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        // an item with id 999 is a placeholder shown as a hint
        if (position == getCount() - 1 && getItem(getCount() - 1).id == 999) {
            editText.setText("");
            editText.setHint(getItem(getCount() - 1).name);
        } else {
            Language language = getItem(position);
            editText.setText(language.name);

            AccessibilityKt.setCustomViewDescription(editText, "", language.name);
        }

        editText.setCompoundDrawables(null, null, arrowDrawable, null);

        return editText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Opening the drop-down removes the placeholder, so the count drops by one. The bounds
        // check below then returns the passed-in view, or an empty one, for the slot that no longer exists.
        if (getItem(position).id == 999) {
            // Only the row being drawn is checked, so the placeholder is removed only when the
            // drop-down reaches its position; with four items and the placeholder fourth, drawing
            // position 3 removes it and the count drops to 3.
            remove(getItem(position));
        }

        if (position >= getCount()) {
            // Inflates a fresh row when no view was passed, so the caller always gets a non-null
            // view.
            return convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        View view = super.getDropDownView(position, convertView, parent);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        if (tv != null) {
            // Language has no toString override, so the default row text is replaced with the
            // name.
            tv.setText(getItem(position).name);
        }

        return view;
    }
}
