/*
 * Form page for an address that carries an inmate number, with an optional second step of
 * checkpoints the user must tick. Submit reads the form into the view model's current address and
 * runs the base class checks. When those let the address through, onAddressError shows the
 * checkpoint step if the facility data has switch_setting 1; otherwise it stores the address and
 * moves to the next page. The checkpoint step's continue button stays disabled until the adapter
 * sees every box ticked, and back first returns from step two to step one. Facility data from
 * CorrectionalFacilityStore also supplies the banner, title and checkpoint list.
 */
package com.jallator.shippingaddress.view.fragment;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.data.CorrectionalFacilityStore;
import com.jallator.shippingaddress.databinding.InmateAddressBinding;
import com.jallator.shippingaddress.entity.CorrectionalFacility;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.pages.Navigator;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InmateAddressFragment extends BaseAddressFragment implements View.OnClickListener, Observer {

    /**
     * Set in onCreateView; every other method here assumes it is non-null.
     */
    private InmateAddressBinding binding;
    /**
     * The address the form reads into and submits; replaced by each address the view model emits.
     */
    private ShippingAddress shippingAddress;
    /**
     * 1 while the address form shows, 2 on the checkpoint list; stays 0 when no facility data was
     * found, because setUpForm then returns before setStep.
     */
    private int currentStep;
    /**
     * Read once when the fragment is built; setUpForm reads the store again into a local of the
     * same name.
     */
    private final CorrectionalFacility correctionalFacility = CorrectionalFacilityStore.getCorrectionalFacilityData();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This page uses its own buttons, so the options menu the base class enables is turned
        // off.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Starts from the view model's current address, so the buttons have an object to write
        // into before any emission arrives.
        shippingAddress = viewModel.getCurrentAddress();
        viewModel.getAddressLiveData().observe(getViewLifecycleOwner(), this);
        binding = InmateAddressBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Strips the characters the pattern rejects, such as spaces and punctuation, from each
     * inserted chunk, while keeping letters and digits.
     */
    public static class AlphanumericInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String name = source.toString();
            Pattern pattern = Pattern.compile("[^A-Za-z0-9-#]");
            Matcher matcher = pattern.matcher(name);
            // Returning null keeps the typed text as it is; returning the stripped string replaces
            // it. Example: typing "ab c!" inserts "abc".
            if (matcher.find()) {
                return matcher.replaceAll("");
            } else {
                return null;
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The inmate field starts in its error state, and continue stays disabled until the
        // checkpoint adapter enables it.
        binding.inmateNumber.setup(null, 1);
        binding.inmateNumber.showError();
        binding.continueButton.setEnabled(false);
        binding.continueButton.setOnClickListener(this);
        binding.submitButton.setOnClickListener(this);
        // Tied to the view lifecycle, so it is removed along with the view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // From the checkpoints, back goes to the address step; the new adapter clears
                // every tick, so continue is disabled again.
                if (currentStep == 2) {
                    setStep(1);
                    binding.checkPointList.setAdapter(new CheckPointAdapter(correctionalFacility.check_points));
                    binding.continueButton.setEnabled(false);
                } else {
                    // Disabling this callback first lets the repeated back press reach the next
                    // handler instead of coming back here.
                    setEnabled(false);
                    requireActivity().onBackPressed();
                }
            }
        });
        setUpForm();
    }

    @Override
    public void onChanged(Object object) {
        bindAddress((ShippingAddress) object);
    }

    /**
     * Fills every form field, the inmate number included, and makes the emitted object the one
     * later reads write into.
     */
    public void bindAddress(ShippingAddress address) {
        shippingAddress = address;
        binding.firstName.setText(address.firstName);
        binding.lastName.setText(address.lastName);
        binding.inmateNumber.setText(address.inmate);
        binding.address1.setText(address.address1);
        binding.address2.setText(address.address2);
        binding.city.setText(address.city);
        binding.state.setData(address.state);
        binding.zipCode.setText(address.zipCode);
    }

    @Override
    public void onClick(View v) {
        if (v == binding.submitButton) {
            // Form values are written into the address before the base class validates the form
            // view and runs the remote checks.
            readAddressFromForm(shippingAddress);
            submitAddress(binding.getRoot(), shippingAddress);
        } else if (v == binding.continueButton) {
            // Continue is only shown on the checkpoint step, reached after submit has read the
            // other fields, so only the inmate number is read again here.
            shippingAddress.inmate = binding.inmateNumber.getData();
            viewModel.setAddress(shippingAddress);
            workflow.navigate(Navigator.Page.InmatePage_Next);
        }
    }

    @Override
    protected void onFirstNameBadWord() {
        super.onFirstNameBadWord();
        // The flagged name is cleared and marked, in addition to the progress hide done by the
        // base class.
        binding.firstName.setText("");
        binding.firstName.showError();
    }

    @Override
    protected void onLastNameBadWord() {
        super.onLastNameBadWord();
        binding.lastName.setText("");
        binding.lastName.showError();
    }

    @Override
    protected void onAddressError() {
        super.onAddressError();
        // The base chain calls this when the address may go on. With switch_setting 1 the user
        // must tick the checkpoints first; any other value, or no facility data, goes straight to
        // the next page with the inmate number read from the form.
        if (correctionalFacility != null && correctionalFacility.switch_setting == 1) {
            setStep(2);
        } else {
            shippingAddress.inmate = binding.inmateNumber.getData();
            viewModel.setAddress(shippingAddress);
            workflow.navigate(Navigator.Page.InmatePage_Next);
        }
    }

    public void readAddressFromForm(ShippingAddress address) {
        address.firstName = binding.firstName.getData();
        address.lastName = binding.lastName.getData();
        address.address1 = binding.address1.getData();
        address.address2 = binding.address2.getData();
        address.state = binding.state.getData();
        address.zipCode = binding.zipCode.getData();
        address.city = binding.city.getData();
    }

    private void setUpForm() {
        // Filters run in array order: disallowed characters are stripped first, then AllCaps
        // upper-cases what remains.
        binding.inmateNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        binding.inmateNumber.setFilters(new InputFilter[]{new AlphanumericInputFilter(), new InputFilter.AllCaps()});
        CorrectionalFacility correctionalFacility = CorrectionalFacilityStore.getCorrectionalFacilityData();
        // Without facility data, the banner keeps its layout state, no checkpoint adapter is set
        // and setStep is never called.
        if (correctionalFacility == null) return;
        // The banner is shown only when it has text; its colours are parsed from the hex strings
        // in the facility data.
        if (correctionalFacility.banner != null && !TextUtils.isEmpty(correctionalFacility.banner.content)) {
            binding.bannerText.setBackgroundColor(DeviceUtils.colorWithHexString(correctionalFacility.banner.background_color));
            binding.bannerText.setTextColor(DeviceUtils.colorWithHexString(correctionalFacility.banner.color));
            binding.bannerText.setText(correctionalFacility.banner.content);
            binding.bannerText.setVisibility(View.VISIBLE);
        }
        if (correctionalFacility.title != null) {
            binding.titleText.setText(correctionalFacility.title);
        }
        binding.checkPointList.setAdapter(new CheckPointAdapter(correctionalFacility.check_points));
        setStep(1);
    }

    private void setStep(int step) {
        currentStep = step;
        // A step other than 1 or 2 is stored but changes neither layout nor message.
        if (step == 1) {
            binding.addressLayout.setVisibility(View.VISIBLE);
            binding.checkPointsLayout.setVisibility(View.GONE);
            viewModel.setMessage(getString(R.string.inmate_address_message));
        } else if (step == 2) {
            binding.addressLayout.setVisibility(View.GONE);
            binding.checkPointsLayout.setVisibility(View.VISIBLE);
            viewModel.setMessage(getString(R.string.inmate_check_points_message));
        }
    }

    public class CheckPointAdapter extends RecyclerView.Adapter implements CompoundButton.OnCheckedChangeListener {

        private List<String> checkPoints;
        /**
         * One entry per checkpoint, keyed by its position as a string and starting unticked, so
         * continue needs every position ticked.
         */
        private HashMap<String, Boolean> checkedStates = new HashMap<>();

        public CheckPointAdapter(List<String> items) {
            this.checkPoints = items;
            for (int i = 0; i < items.size(); i++) {
                this.checkedStates.put(String.valueOf(i), false);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        public CheckPointViewHolder inflateItem(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(InmateAddressFragment.this.getContext()).inflate(R.layout.item_check_point, parent, false);
            return new CheckPointViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItem((CheckPointViewHolder) holder, position);
        }

        public void bindItem(final CheckPointViewHolder holder, int position) {
            String text = this.checkPoints.get(position);
            holder.checkBox.setText(text);
            // The listener is removed before setChecked, so restoring a recycled box's state does
            // not fire onCheckedChanged and write to the wrong position; the tag then names the
            // position for the listener.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setTag(String.valueOf(position));
            // Boolean.TRUE.equals treats a missing entry as unticked.
            holder.checkBox.setChecked(Boolean.TRUE.equals(checkedStates.get(String.valueOf(position))));
            holder.checkBox.setOnCheckedChangeListener(this);
        }

        @Override
        public int getItemCount() {
            // A null list shows no rows.
            return this.checkPoints == null ? 0 : this.checkPoints.size();
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String tag = (String) buttonView.getTag();
            if (!TextUtils.isEmpty(tag)) {
                checkedStates.put(tag, isChecked);
                boolean all = true;
                // Continue is enabled only when every stored value is true. Example: with three
                // checkpoints and positions 0 and 1 ticked it stays disabled; ticking 2 enables
                // it.
                for (Boolean value : checkedStates.values()) {
                    if (!value) {
                        all = false;
                        break;
                    }
                }
                // Unticking any box disables it again on the next change.
                binding.continueButton.setEnabled(all);
            }
        }

        public class CheckPointViewHolder extends RecyclerView.ViewHolder {

            public AppCompatCheckBox checkBox;

            public CheckPointViewHolder(View itemView) {
                super(itemView);
                checkBox = itemView.findViewById(R.id.check_box);
            }

        }

    }

}
