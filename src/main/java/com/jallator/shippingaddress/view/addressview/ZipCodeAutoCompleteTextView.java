/*
 * Postcode input that formats text as it is typed, checks length and format per country, and can
 * test the postcode against a list of blocked patterns. The country comes from setCountryCode or,
 * when none is set, from the device region. For the UK it also offers a dropdown of delivery
 * points: the adapter's filter looks the postcode up in AddressRepository on a worker thread,
 * publishResults stores the result in craftyData, and the adapter reads its count and rows from
 * that shared object. When a well-formed postcode has no delivery points, the registered
 * InvalidPostcodeListener is told.
 */
package com.jallator.shippingaddress.view.addressview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jallator.shippingaddress.AppIds;
import com.jallator.shippingaddress.validation.ZipCodeValidator;
import com.jallator.shippingaddress.data.ValidationRules;
import com.jallator.shippingaddress.entity.Crafty;
import com.jallator.shippingaddress.view.AddressRepository;
import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZipCodeAutoCompleteTextView extends AddressAutoCompleteTextView {
    /**
     * Latest lookup result: null when the last filter input was empty or malformed, an empty
     * Crafty when the lookup found nothing, otherwise the postcode with its delivery points.
     */
    private Crafty craftyData;
    private String countryCode;
    /**
     * When set, replaces the blocked patterns from ValidationRules, even if the list is empty.
     */
    private ArrayList<String> blockZips;
    private InvalidPostcodeListener invalidPostcodeListener;

    public ZipCodeAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoCompleteEnable(boolean enable) {
        if (!enable) {
            editText.setAdapter(null);
        } else {
            // Re-setting the same text on focus and click fires the text-change path again, which
            // re-runs the dropdown filter, and moves the cursor to the end.
            editText.setAdapter(new PostcodeAdapter(getContext(), AppIds.LayoutIds.deliveryPointItem));
            editText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Editable text = editText.getText();
                    editText.setText(text);
                    editText.setSelection(text.length());
                }
            });
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Editable text = editText.getText();
                    editText.setText(text);
                    editText.setSelection(text.length());
                }
            });
        }
    }

    public Crafty getCraftyData() {
        return craftyData;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setBlockZips(ArrayList<String> blockZips) {
        this.blockZips = blockZips;
    }

    @Override
    public void setHint(CharSequence hint) {
        super.setHint(hint);
        if (hint != null && editText!= null) {
            editText.setHint(hint);
        }
    }

    @Override
    public boolean isValid() {
        String zip = getTrimmedData();
        ZipCodeValidator validator = new ZipCodeValidator();
        // Falls back to the device region when setCountryCode was never called.
        String countryCode = this.countryCode != null ? this.countryCode : RegionUtils.getCountryCode();
        boolean isLengthValid = validator.isLengthValid(zip, countryCode);
        boolean isFormatValid = validator.matchesFormat(zip, countryCode);
        // Both validator checks run before the parent's check; all three must pass.
        return super.isValid() && isLengthValid && isFormatValid;
    }

    public boolean hasBlockedZip() {
        String zip = getTrimmedData();
        ArrayList<String> blockedZips = getBlockZips();
        // Each non-empty entry is compiled as a regular expression and must match the whole
        // trimmed postcode; e.g. pattern "BT.*" matches "BT1 1AA", while "BT" alone does not. A
        // null or empty list blocks nothing.
        if (blockedZips != null && blockedZips.size() > 0) {
            for (String blockedZip : blockedZips) {
                if (!TextUtils.isEmpty(blockedZip)) {
                    Pattern pattern = Pattern.compile(blockedZip);
                    Matcher matcher = pattern.matcher(zip);
                    if (matcher.matches())
                        return true;
                }
            }
        }
        return false;
    }

    private ArrayList<String> getBlockZips() {
        if (blockZips != null)
            return blockZips;

        return ValidationRules.getBlockZips();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        // The listener is removed while the text is rewritten, so setText here does not call this
        // method again; it is added back at the end.
        editText.removeTextChangedListener(this);
        // Uses only the country set by setCountryCode, not the region fallback: for "lu", any text
        // shorter than 3 characters is reset to the prefix "LU-" with the cursor after it, so
        // deleting into the prefix restores it.
        if ("lu".equals(countryCode) && s.length() < 3) {
            editText.setText("LU-");
            editText.setSelection(3);
        } else {
            ZipCodeValidator validator = new ZipCodeValidator();
            String inputText = s.toString();
            String countryCode = this.countryCode != null ? this.countryCode : RegionUtils.getCountryCode();
            String formattedText = validator.formatZip(inputText, countryCode);
            // Rewrites the field only when formatting changed the text, moving the cursor to the
            // end.
            if (!formattedText.equals(s.toString())) {
                editText.setText(formattedText);
                editText.setSelection(formattedText.length());
            }
        }
        editText.addTextChangedListener(this);
    }

    public void setUppercaseInput() {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        // Replaces every existing filter with AllCaps, so a length filter set earlier is dropped.
        editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
    }

    public void setNumericInput() {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // UK, Irish and Dutch postcodes get an uppercase text keyboard; every other region gets a
        // numeric one.
        if (RegionUtils.isUK() || RegionUtils.isIE() || RegionUtils.isNL()) {
            setUppercaseInput();
        } else {
            setNumericInput();
        }

        // The delivery-point dropdown is offered only for the UK region.
        setAutoCompleteEnable(RegionUtils.isUK());
    }

    public void setInvalidPostcodeListener(InvalidPostcodeListener invalidPostcodeListener) {
        this.invalidPostcodeListener = invalidPostcodeListener;
    }

    private class PostcodeAdapter extends ArrayAdapter implements Filterable {
        private PostcodeFilter filter = new PostcodeFilter();

        public class PostcodeFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                String countryCode = ZipCodeAutoCompleteTextView.this.countryCode != null ?
                        ZipCodeAutoCompleteTextView.this.countryCode : RegionUtils.getCountryCode();
                ZipCodeValidator validator = new ZipCodeValidator();

                String zip = validator.formatZip(constraint.toString(), countryCode);
                boolean isLengthValid = validator.isLengthValid(zip, countryCode);
                boolean isFormatValid = validator.matchesFormat(zip, countryCode);
                // The lookup happens only for non-empty input whose formatted postcode passes both
                // country checks.
                if (!TextUtils.isEmpty(constraint) && isLengthValid && isFormatValid) {
                    Crafty crafty = AddressRepository.getInstance().lookupCrafty(zip);
                    // A missing result, one without a town, or one without delivery points all
                    // yield an empty Crafty, which later signals an invalid postcode.
                    if (crafty != null && !TextUtils.isEmpty(crafty.town)) {
                        if (crafty.delivery_points.size() > 0) {
                            results.values = crafty;
                            results.count = crafty.delivery_points.size();
                        } else {
                            results.values = new Crafty();
                        }
                    } else {
                        results.values = new Crafty();
                    }
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the UI thread and replaces the shared craftyData that getCount and
                // getView read.
                if (results.values != null) {
                    craftyData = (Crafty) results.values;
                } else {
                    craftyData = null;
                }
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                    // Only an empty Crafty from a rejected lookup reaches the listener; null
                    // values, from empty or malformed input, do not.
                    if (results.values != null && invalidPostcodeListener != null) {
                        invalidPostcodeListener.onInvalidPostcode();
                    }
                }
            }
        }

        public PostcodeAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }

        @Override
        public Object getItem(int position) {
            // Every row returns the same postcode, so choosing any delivery point puts the
            // postcode itself in the field.
            return getPostcode(position);
        }

        public String getPostcode(int position) {
            return craftyData.postcode;
        }

        @Override
        public int getCount() {
            // The count comes from delivery_point_count in the lookup result, not from the
            // delivery_points list that getView indexes.
            return craftyData == null ? 0 : craftyData.delivery_point_count;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view;
            // Views inflated here tag themselves, so only those are reused; an untagged
            // convertView is replaced.
            if (convertView != null && convertView.getTag() != null) {
                view = convertView;
            } else {
                view = LayoutInflater.from(getContext()).inflate(AppIds.LayoutIds.deliveryPointItem, parent, false);
                view.setTag(view);
            }
            View lineSeparator = view.findViewById(AppIds.ViewIds.lineSeparator);
            // The separator is hidden above the first row only.
            if (position == 0) {
                lineSeparator.setVisibility(GONE);
            } else {
                lineSeparator.setVisibility(VISIBLE);
            }
            TextView textView = (TextView) view.findViewById(AppIds.ViewIds.deliveryPointText);
            textView.setText(formatDeliveryPoint(craftyData.delivery_points.get(position)));
            return view;
        }

        /**
         * Joins the non-empty parts: the department follows the organisation with a space, the
         * rest are comma-separated, and the town comes last; e.g. "Org", "Sales", "1 High St",
         * town "Leeds" gives "Org Sales, 1 High St, Leeds".
         */
        private String formatDeliveryPoint(Crafty.DeliverPoint deliverPoint) {
            String deliveryPoint = "";
            if (!TextUtils.isEmpty(deliverPoint.organisation_name)) {
                deliveryPoint += deliverPoint.organisation_name;
            }

            if (!TextUtils.isEmpty(deliverPoint.department_name)) {
                deliveryPoint += (TextUtils.isEmpty(deliveryPoint) ? "" : " ") + deliverPoint.department_name;
            }

            if (!TextUtils.isEmpty(deliverPoint.line_1)) {
                deliveryPoint += (TextUtils.isEmpty(deliveryPoint) ? "" : ", ") + deliverPoint.line_1;
            }

            if (!TextUtils.isEmpty(deliverPoint.line_2)) {
                deliveryPoint += (TextUtils.isEmpty(deliveryPoint) ? "" : ", ") + deliverPoint.line_2;
            }

            if (!TextUtils.isEmpty(craftyData.town)) {
                deliveryPoint += (TextUtils.isEmpty(deliveryPoint) ? "" : ", ") + craftyData.town;
            }

            return deliveryPoint;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return filter;
        }
    }

    /**
     * Called from publishResults when a well-formed postcode returns no delivery points.
     */
    public interface InvalidPostcodeListener {
        void onInvalidPostcode();
    }
}
