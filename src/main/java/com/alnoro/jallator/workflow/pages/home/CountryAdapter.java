/*
 * Spinner adapter for Country items that draws the closed spinner as an EditText with a down arrow
 * and reports taps on it to an optional TouchListener. An item whose id parses to 999 is a
 * placeholder. In the closed view it becomes a hint when it is the last item. In the drop-down it
 * is replaced by a hidden zero-height view while staying in the list. The layout passed to the
 * constructor must inflate to an EditText, because getView casts to it.
 */
package com.alnoro.jallator.workflow.pages.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import com.alnoro.jallator.accessibility.MessageCatalog;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fpfr.R;

import java.util.List;

public class CountryAdapter extends ArrayAdapter {

    /**
     * One drawable is shared by every view getView returns; its bounds are set once in the
     * constructor because setCompoundDrawables draws with the bounds already on the drawable.
     */
    private Drawable arrowDrawable;

    /**
     * Goes through getCountry's cast, so a non-Country item fails here with ClassCastException.
     */
    @Override
    public Object getItem(int position) {
        return getCountry(position);
    }

    public interface TouchListener {
        void onTouched(EditText v);
    }

    /**
     * Null until setTouchListener is called; until then touches are only logged.
     */
    protected TouchListener touchListener;

    public void setTouchListener(TouchListener onTouch) {
        touchListener = onTouch;
    }

    /**
     * Every object must be a Country, since getCountry casts each item; the arrow is loaded from
     * the application's resources rather than the passed context.
     */
    public CountryAdapter(@NonNull Context context, int resource, @NonNull List<Country> objects, final Spinner spinner) {
        super(context, resource, objects);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        arrowDrawable = ResourcesCompat.getDrawable(PurpleRainApp.getLastInstance().getResources(), R.drawable.arrow_down, null);
        arrowDrawable.setBounds(0, 0, arrowDrawable.getIntrinsicWidth(), arrowDrawable.getIntrinsicHeight());
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Throws ClassCastException unless the layout's root view is an EditText.
        final EditText editText = (EditText) super.getView(position, convertView, parent);
        editText.setContentDescription(MessageCatalog.getInstance().getMessage(MessageCatalog.countryPromptKey));

        // A new listener is set on every call, replacing the one left on a recycled view.
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Logger.d("test", "onTouch: " + motionEvent.getAction());
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Fires on CANCEL as well as UP, so a cancelled gesture still notifies the
                        // listener.
                        if (touchListener != null) {
                            touchListener.onTouched(editText);
                        }
                        break;
                    default:
                        break;
                }

                // Returning false leaves the event unconsumed, so the spinner's own handling still
                // runs.
                return false;
            }
        });
        // an item with id 999 is a placeholder shown as a hint
        if (position == getCount() - 1 && Integer.valueOf(getCountry(getCount() - 1).id) == 999) {
            editText.setText("");
            editText.setHint(getCountry(getCount() - 1).name);
        } else {
            editText.setText(getCountry(position).name);
        }

        editText.setCompoundDrawables(null, null, arrowDrawable, null);

        return editText;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The placeholder stays in the list but is drawn as an empty view of zero height, so it
        // never appears in the drop-down. The bounds check below returns the passed-in view for
        // any slot past the end.
        if (Integer.valueOf(getCountry(position).id) == 999) {
            TextView hidden = new TextView(getContext());
            hidden.setHeight(0);
            hidden.setVisibility(View.GONE);
            return hidden;
        }
        // A GONE placeholder handed back for reuse is dropped so the superclass inflates a fresh
        // row instead of recycling the hidden one.
        if (convertView != null && convertView.getVisibility() == View.GONE) {
            convertView = null;
        }

        if (position >= getCount()) {
            return convertView;
        }

        View view = super.getDropDownView(position, convertView, parent);
        // Country has no toString override, so the default row text is replaced with the name
        // here.
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        if (tv != null) {
            tv.setText(getCountry(position).name);
        }
        return view;
    }

    public Country getCountry(int position) {
        return (Country) super.getItem(position);
    }
}
