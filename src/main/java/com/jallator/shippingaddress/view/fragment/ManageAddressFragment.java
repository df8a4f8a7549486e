/*
 * Shows the user's saved shipping addresses as a list with one selected entry, and offers ship-to,
 * edit and delete only on that entry. The list comes from an observed AddressRepository LiveData.
 * Each change stores it in the addresses field and sets a new adapter, which reads that field and
 * the shared selectedAddress directly. The selection comes first from the view model, then from
 * the manager's lookup by user email, then from the first list entry. Each change to it is written
 * back to the view model. Navigation and deletion go through the inherited workflow.
 */
package com.jallator.shippingaddress.view.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;

import com.jallator.shippingaddress.AppIds;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.databinding.ManageAddressBinding;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.AddressRepository;
import com.jallator.shippingaddress.view.pages.Navigator;

import java.util.List;

public class ManageAddressFragment extends BaseAddressFragment {
    private ManageAddressBinding binding;
    private List<ShippingAddress> addresses;
    private ShippingAddress selectedAddress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manage page adds no toolbar menu items.
        setHasOptionsMenu(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = ManageAddressBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model's selection takes priority so that a selection made on another page is
        // kept; the email lookup is only a fallback.
        selectedAddress = viewModel.getSelectedAddress();
        if (selectedAddress == null) {
            selectedAddress = ShippingAddressManager.getInstance().findAddress(ShippingAddressUtils.getUserEmail());
        }
        // Observed with the view lifecycle owner, so callbacks stop once the view is destroyed and
        // never reach a binding that no longer exists.
        AddressRepository.getInstance().getAddresses().observe(getViewLifecycleOwner(), new Observer<List<ShippingAddress>>() {
            @Override
            public void onChanged(List<ShippingAddress> shippingAddresses) {
                updateAddresses(shippingAddresses);
            }

            public void updateAddresses(List<ShippingAddress> shippingAddresses) {
                addresses = shippingAddresses;
                // A selection without an id cannot be matched to a row, because bindAddress
                // compares ids, so it is replaced by the email lookup and then, if still null, by
                // the first address. With an empty list the selection can stay null; getItemCount
                // then returns 0, so no row is bound.
                if (selectedAddress == null || TextUtils.isEmpty(selectedAddress.id)) {
                    selectedAddress = ShippingAddressManager.getInstance().findAddress(ShippingAddressUtils.getUserEmail());
                }
                if (selectedAddress == null && shippingAddresses.size() > 0) {
                    selectedAddress = shippingAddresses.get(0);
                }
                // A new adapter is set on each change instead of notifying the old one; it reads
                // the addresses field when it binds.
                binding.addressList.setAdapter(new AddressAdapter());
            }
        });
        binding.addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workflow.navigate(Navigator.Page.ManagerPage_NewAddress);
            }
        });

    }

    /** Selects another address in place of the current one, then deletes the previously selected address. */
    private void deleteSelectedAddress() {
        // The old reference is kept because the loop overwrites selectedAddress. The first address
        // with a different id becomes the selection before the delete is issued. Example: with A,
        // B and C listed and B selected, A becomes selected and B is deleted. If no other address
        // exists, the selection is not changed; the delete button is hidden when the list has one
        // row.
        ShippingAddress shippingAddress = selectedAddress;
        for (ShippingAddress address : addresses) {
            if (!selectedAddress.id.equals(address.id)) {
                selectedAddress = address;
                viewModel.setSelectedAddress(selectedAddress);
                break;
            }
        }
        workflow.deleteAddress(shippingAddress);
    }

    /**
     * Adapter over the fragment's addresses field; it is also the click listener for every row and
     * button it binds, and onClick dispatches on view id.
     */
    class AddressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindAddress((AddressViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public AddressViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(AppIds.LayoutIds.item_manage_address, parent, false);
            return new AddressViewHolder(itemView);
        }

        /**
         * Rows are matched to the selection by id, not by reference, so a selection taken from the
         * view model still highlights the equal row in a newly delivered list. This needs
         * selectedAddress to be non-null whenever a row exists, which updateAddresses arranges.
         */
        public void bindAddress(@NonNull AddressViewHolder holder, int position) {
            ShippingAddress address = addresses.get(position);
            holder.nameText.setText(address.firstName + " " + address.lastName);
            holder.addressText.setText(address.toAddressString());

            boolean selected = address.id.equals(selectedAddress.id);
            if (selected) {
                holder.shipToButton.setVisibility(View.VISIBLE);
                holder.editButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
            } else {
                holder.shipToButton.setVisibility(View.GONE);
                holder.editButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            }
            // With a single row the delete button is hidden even though that row is selected, so
            // the last address cannot be deleted from here.
            if (getItemCount() == 1) {
                holder.deleteButton.setVisibility(View.GONE);
            }
            holder.selectedIcon.setSelected(selected);
            // The tag carries the row's address so that onClick can recover it without a position
            // lookup.
            holder.itemView.setTag(address);
            holder.itemView.setOnClickListener(this);
            holder.shipToButton.setOnClickListener(this);
            holder.editButton.setOnClickListener(this);
            holder.deleteButton.setOnClickListener(this);
        }

        @Override
        public int getItemCount() {
            return addresses == null ? 0 : addresses.size();
        }

        @Override
        public void onClick(View v) {
            // Ship-to, edit and delete act on the current selection, not on the tapped row's tag.
            // This holds because those buttons are visible only on the selected row.
            if (v.getId() == AppIds.ViewIds.ship_to_button) {
                workflow.navigate(Navigator.Page.ManagerPage_ShipToAddress);
            } else if (v.getId() == AppIds.ViewIds.edit_button) {
                workflow.navigate(Navigator.Page.ManagerPage_EditAddress);
            } else if (v.getId() == AppIds.ViewIds.delete_button) {
                // Deletion waits for confirmation; only the positive button calls
                // deleteSelectedAddress, and the negative button just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                AlertDialog dialog = builder.setMessage(AppIds.StringIds.delete_address_message).setPositiveButton(AppIds.StringIds.delete_address_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedAddress();
                    }
                }).setNegativeButton(AppIds.StringIds.delete_address_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
                dialog.show();
            } else {
                // Any other click is a row tap: the row's tag becomes the selection and is shared
                // through the view model. Every row is then rebound, so the buttons and the
                // selected icon move to the tapped row.
                selectedAddress = (ShippingAddress) v.getTag();
                viewModel.setSelectedAddress(selectedAddress);
                notifyDataSetChanged();
            }
        }

        /**
         * Looks up the child views once by id, so binding does not repeat findViewById.
         */
        class AddressViewHolder extends RecyclerView.ViewHolder {
            TextView nameText;
            TextView addressText;
            Button shipToButton;
            ImageView selectedIcon;
            Button editButton;
            Button deleteButton;

            public AddressViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(AppIds.ViewIds.name_text);
                addressText = itemView.findViewById(AppIds.ViewIds.address_text);
                shipToButton = itemView.findViewById(AppIds.ViewIds.ship_to_button);
                editButton = itemView.findViewById(AppIds.ViewIds.edit_button);
                deleteButton = itemView.findViewById(AppIds.ViewIds.delete_button);
                selectedIcon = itemView.findViewById(AppIds.ViewIds.selected_icon);
            }
        }
    }

}
