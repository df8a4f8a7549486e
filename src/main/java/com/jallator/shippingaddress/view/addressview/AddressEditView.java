/*
 * Wraps a single-line text field, built in code at inflation, in an address input layout and
 * exposes it as an address input with validation, error and normal styles, and saved state. The
 * inner field is created in onFinishInflate, so calls that touch it need inflation to have
 * finished; only setMaxLength and setHint check for its absence. The view listens to its own
 * field, and any typed text switches it back to the normal style after applyErrorStyle. At
 * inflation a length filter is added based on the view's resource entry name, and SavedState keeps
 * the text and visibility across state saving.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.customview.view.AbsSavedState;

import com.jallator.shippingaddress.AppIds;
import com.jallator.shippingaddress.data.ValidationRules;
import com.google.android.material.textfield.TextInputEditText;

public class AddressEditView extends AddressTextInputLayout implements TextWatcher, AddressInput {
    /**
     * Typeface style used by applyNormalStyle until setTypefaceStyle records another; 0 is
     * Typeface.NORMAL.
     */
    private static final int DEF_TYPEFACE = 0;
    protected TextInputEditText editText;
    /**
     * Read from the optional styleable attribute; when true, isValid passes whatever the field
     * holds.
     */
    private boolean optional;
    /**
     * Hint colour captured in onFinishInflate before any styling, so applyNormalStyle can restore
     * it after an error.
     */
    private int defaultHintColor;
    /**
     * Plain hint text kept for both style methods, which re-apply it as HTML; an absent hint is
     * stored as an empty string.
     */
    private String hintText;
    private int typefaceStyle = DEF_TYPEFACE;

    public AddressEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, AppIds.StyleableIds.AddressEditView);
        // The attribute defaults to false, so a field is required unless the layout marks it
        // optional.
        optional = a.getBoolean(AppIds.StyleableIds.AddressEditView_optional, false);
        a.recycle();
    }

    @Override
    public String getData() {
        // Same value as getTrimmedData: the trimmed text, or an empty string when the view is not
        // VISIBLE.
        return getTrimmedData();
    }

    public void setData(String data) {
        setText(data);
    }

    /**
     * Sets the hint, when one is given, and the number of lines shown.
     */
    public void setup(CharSequence hint, int lines) {
        if (hint != null) {
            setHint(hint);
        }
        // Runs after the hint step; editText must already exist, so call this only once inflation
        // has finished.
        editText.setLines(lines);
    }

    @Override
    public boolean isValid() {
        // Optional fields pass even when empty or hidden.
        if (optional)
            return true;

        // Required fields fail when hidden (INVISIBLE or GONE) or blank; for example text "   "
        // trims to "" and fails.
        return getVisibility() == VISIBLE
                && !editText.getText().toString().trim().isEmpty();
    }

    public String getTrimmedData() {
        return getVisibility() == VISIBLE ? editText.getText().toString().trim() : "";
    }

    @Override
    public void setHint(CharSequence hint) {
        super.setHint(hint);
        // When the hint is null and the field exists, the field's own hint is kept for the style
        // methods; with no field yet, a null hint becomes an empty string.
        if (hint == null && editText != null) {
            hint = editText.getHint();
        }
        hintText = hint != null ? hint.toString() : "";
    }

    public void setMaxLength(int maxLength) {
        if (editText != null) {
            // Replaces the whole filter array, so the length filter from applyLengthLimit and any
            // other filter are dropped; does nothing before inflation.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            editText.setFilters(filterArray);
        }
    }

    @Override
    public void applyNormalStyle() {
        // Restores the colours and the style last recorded by setTypefaceStyle, undoing
        // applyErrorStyle.
        editText.setTextColor(getResources().getColor(AppIds.ColorIds.normalText));
        editText.setTypeface(null, typefaceStyle);
        editText.setHintTextColor(defaultHintColor);
        // The stored hint is parsed as HTML, so markup in it is rendered rather than shown.
        editText.setHint(Html.fromHtml(String.valueOf(hintText)));
    }

    @Override
    public void applyErrorStyle() {
        editText.setTextColor(getResources().getColor(AppIds.ColorIds.errorText));
        // Error state shows bold text and wraps the stored hint in bold tags with the error
        // colour.
        editText.setTypeface(null, Typeface.BOLD);
        editText.setHintTextColor(getResources().getColor(AppIds.ColorIds.errorText));
        editText.setHint(Html.fromHtml("<b>" + hintText + "</b>"));
    }

    public void setTypefaceStyle(Typeface typeface, int style) {
        editText.setTypeface(typeface, style);
        // Recording the style lets applyNormalStyle return to it after an error; the typeface
        // itself is not stored, and applyNormalStyle passes null for it.
        typefaceStyle = style;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any non-empty text clears the error style; clearing the field leaves the current style
        // unchanged.
        if (s.length() > 0) {
            applyNormalStyle();
        }
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setFilters(InputFilter[] filters) {
        editText.setFilters(filters);
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    @Override
    protected void onFinishInflate() {
        // The field is built in code rather than inflated, then added as a child before the parent
        // finishes inflating.
        editText = new TextInputEditText(getContext());
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        addView(editText);
        // Turns off the layout's own hint; the style methods set the hint on the field instead.
        setHintEnabled(false);

        // Captured now, before any style method changes it.
        defaultHintColor = editText.getCurrentHintTextColor();
        hintText = editText.getHint() != null ? editText.getHint().toString() : "";
        // The view listens to its own field, so subclasses that override the TextWatcher methods
        // get this field's changes too.
        editText.addTextChangedListener(this);

        super.onFinishInflate();

        // Runs last, after the parent's inflation, and appends to whatever filters the field has
        // by then.
        applyLengthLimit();
    }

    // Appends a length limit to the existing filters, based on the view's resource name
    private void applyLengthLimit() {
        // Requires the view to have an id with a resource entry; getResourceEntryName throws
        // Resources.NotFoundException otherwise.
        String resourceName = getResources().getResourceEntryName(getId());
        int length = -1;
        // Names are tested by substring in this order and the first match wins, so a name such as
        // "billing_city" gets the city limit and one containing "address12" would take the
        // address1 limit.
        if (resourceName.contains("address1")) {
            length = ValidationRules.getAddressFieldLimit(ValidationRules.AddressField.FieldAddr1);
        } else if (resourceName.contains("address2")) {
            length = ValidationRules.getAddressFieldLimit(ValidationRules.AddressField.FieldAddr2);
        } else if (resourceName.contains("address3")) {
            length = ValidationRules.getAddressFieldLimit(ValidationRules.AddressField.FieldAddr3);
        } else if (resourceName.contains("city")) {
            length = ValidationRules.getAddressFieldLimit(ValidationRules.AddressField.FieldCity);
        } else if (resourceName.contains("zipCode")) {
            length = ValidationRules.getAddressFieldLimit(ValidationRules.AddressField.FieldZip);
        }

        // -1 means no name matched, and the filters stay as they are.
        if (length >= 0) {
            InputFilter[] filters = editText.getFilters();
            if (filters != null) {
                // Appends instead of replacing, e.g. [AllCaps] becomes [AllCaps,
                // LengthFilter(limit)].
                InputFilter[] newFilters = new InputFilter[filters.length + 1];
                System.arraycopy(filters, 0, newFilters, 0, filters.length);
                newFilters[filters.length] = new InputFilter.LengthFilter(length);
                filters = newFilters;
            } else {
                filters = new InputFilter[1];
                filters[0] = new InputFilter.LengthFilter(length);
            }
            editText.setFilters(filters);
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable parcelable = super.onSaveInstanceState();
        SavedState ss = new SavedState(parcelable);
        // Text and visibility are stored after the parent's state; restoring visibility keeps a
        // hidden field hidden, so it still returns empty data.
        ss.text = editText.getText();
        ss.visibility = getVisibility();
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State not produced by this class is passed to the parent unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        // The parent's state is restored first, then the text and visibility.
        super.onRestoreInstanceState(ss.getSuperState());
        editText.setText(ss.text);
        setVisibility(ss.visibility);
    }

    /**
     * Carries the field text and visibility; writeToParcel and the Parcel constructor must keep
     * the same order: parent state, text, then visibility.
     */
    static class SavedState extends AbsSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.ClassLoaderCreator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return createState(source);
                    }

                    @Override
                    public SavedState createFromParcel(Parcel source, ClassLoader loader) {
                        return createState(source, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return createArray(size);
                    }

                    public SavedState createState(Parcel source, ClassLoader loader) {
                        return new SavedState(source, loader);
                    }

                    public SavedState createState(Parcel source) {
                        // The overload without a class loader passes null to the constructor.
                        return new SavedState(source, null);
                    }

                    public SavedState[] createArray(int size) {
                        return new SavedState[size];
                    }

                };
        CharSequence text;
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in, ClassLoader loader) {
            super(in, loader);
            text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            TextUtils.writeToParcel(text, out, flags);
            out.writeInt(visibility);
        }

    }

}
