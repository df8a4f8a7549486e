/*
 * Runs a multi-page shipping-address flow inside one Navigation host. It picks the first page from
 * intent extras and the address manager, then moves between pages as a shared
 * ShippingAddressViewModel emits LiveData. Broadcasts carrying a contextTag let other screens
 * close this activity, jump it to the manage page or push in a changed address. Result events from
 * the view model drive a delayed progress dialog, toasts, message dialogs and the final hand-back
 * of the address to the workflow. The NavController is built on the first navigation, with that
 * page as the graph's start destination, and the start id is saved so a recreated activity
 * rebuilds the same graph.
 */
package com.jallator.shippingaddress.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavGraph;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.jallator.shippingaddress.AddressCache;
import com.jallator.shippingaddress.R;
import com.jallator.shippingaddress.ShippingAddressManager;
import com.jallator.shippingaddress.ShippingAddressUtils;
import com.jallator.shippingaddress.validation.AddressDecoder;
import com.jallator.shippingaddress.entity.AddressResult;
import com.jallator.shippingaddress.entity.ShippingAddress;
import com.jallator.shippingaddress.view.addressview.AddressDialogBuilder;
import com.jallator.shippingaddress.view.fragment.BaseAddressFragment;
import com.jallator.shippingaddress.view.fragment.ReviewAddressFragment;
import com.jallator.shippingaddress.view.pages.Navigator.Page;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.PermissionHelper;
import com.alnoro.wrenda.commonlibrary.tools.DeviceUtils;
import com.alnoro.wrenda.commonlibrary.view.ToastMaker;

public class ShippingAddressActivity extends BaseActivity {

    /**
     * Built in onCreate with no top-level destination ids and shared by
     * setupActionBarWithNavController and onSupportNavigateUp, so both use the same Up rules.
     */
    private AppBarConfiguration appBarConfiguration;
    /**
     * Stays null until navigateToFragment shows the first page or onCreate restores a saved graph.
     * reloadCurrentFragment and the type 3 result read it without a null check, so they rely on a
     * page already being shown.
     */
    private NavController navController;
    /**
     * Comes from ViewModelProvider(this), so it outlives configuration changes. It carries the
     * contextTag and dirty flag that the receiver and back handling compare against.
     */
    private ShippingAddressViewModel viewModel;

    private Toolbar toolbar;
    /**
     * The last message dialog opened for a type 2 result. dismissDialogs reads its title and text
     * back out on a configuration change.
     */
    private AlertDialog alertDialog;
    /**
     * The dialog opened for a type 3 result. dismissDialogs cancels it on a configuration change
     * and calls viewModel.showDone.
     */
    private AlertDialog secondaryDialog;

    /**
     * Message codes for messageHandler. progressDelayMillis is the 300 ms delay applied to both
     * show and hide.
     */
    private final int showProgressMessage = 0;
    private final int hideProgressMessage = 1;
    private final int progressDelayMillis = 300;
    private ProgressDialog progressDialog;

    /**
     * Filters by contextTag in two directions. finish_activity and goto_manage_address act only
     * when the tag matches this flow, while update_address acts only when it differs. For example,
     * an address saved by a flow tagged "B" updates a flow tagged "A", but "A" ignores its own
     * update.
     */
    private final BroadcastReceiver contextReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String contextTag = intent.getStringExtra("contextTag");
            if (action.equals("finish_activity") && viewModel.contextTag.equals(contextTag)) {
                finish();
            } else if (action.equals("goto_manage_address") && viewModel.contextTag.equals(contextTag)) {
                // Jumping to the manage page happens only from the review page; on any other page
                // the broadcast does nothing.
                if (getCurrentFragment() instanceof ReviewAddressFragment) {
                    navigateToFragment(R.id.manage_address_fragment);
                }
            } else if (action.equals("update_address") && !viewModel.contextTag.equals(contextTag)) {
                String addressId = intent.getStringExtra("addressId");
                // Loads the changed address by id from AddressRepository and makes it the view
                // model's address.
                ShippingAddress address = AddressRepository.getInstance().getAddress(addressId);
                viewModel.setAddress(address);
            }
        }
    };

    /**
     * Bound to the main looper, so the delayed show and hide messages touch the dialog on the UI
     * thread.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == showProgressMessage) {
                showProgressDialog();
            } else if (msg.what == hideProgressMessage) {
                dismissProgressDialog();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before the superclass onCreate so the manager holds the saved user name, email and
        // orientation setting again before any other setup reads them.
        restoreSavedState(savedInstanceState);
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("finish_activity");
        intentFilter.addAction("goto_manage_address");
        intentFilter.addAction("update_address");
        registerReceiver(contextReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        setContentView(R.layout.activity_shipping_address);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        updateToolbarLayout();
        appBarConfiguration = new AppBarConfiguration.Builder().build();

        viewModel = new ViewModelProvider(this).get(ShippingAddressViewModel.class);
        // contextTag ties this flow to broadcasts and AddressCache entries. dirty comes from the
        // needCheckCancelAddress extra, default false, and onBackPressed reads it.
        viewModel.contextTag = getIntent().getStringExtra("contextTag");
        viewModel.dirty = getIntent().getBooleanExtra("needCheckCancelAddress", false);

        // Each new index is taken as a destination id and passed straight to navigateToFragment.
        viewModel.getIndex().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer index) {
                indexChanged(index);
            }

            public void indexChanged(Integer index) {
                navigateToFragment(index);
            }
        });
        // A null count pops one entry. Any other value is taken as a destination id and popped
        // back to, leaving that destination on the stack.
        viewModel.getCount().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                countChanged(count);
            }

            public void countChanged(Integer count) {
                if (navController != null) {
                    if (count == null) {
                        navController.popBackStack();
                    } else {
                        navController.popBackStack(count, false);
                    }
                }
            }
        });
        // Each new message becomes the toolbar title, overriding the label that navigateToFragment
        // set.
        viewModel.getMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String title) {
                messageChanged(title);
            }

            public void messageChanged(String title) {
                toolbar.setTitle(title);
            }
        });
        viewModel.getEvents().observe(this, new Observer<AddressResult>() {
            @Override
            public void onChanged(AddressResult event) {
                eventChanged(event);
            }

            public void eventChanged(AddressResult event) {
                handleAddressResult(event);
            }
        });

        viewModel.getStep().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer step) {
                stepChanged(step);
            }

            // Step 1 picks an address from the contacts, step 2 reloads the current page.
            public void stepChanged(Integer step) {
                if (1 == step.intValue()) {
                    String[] permissions = new String[]{Manifest.permission.READ_CONTACTS};
                    if (PermissionHelper.getInstance().hasPermissions(
                            ShippingAddressActivity.this, permissions)) {
                        pickContact();
                    } else {

                        // Uses request code 2000, the same code as the contact picker.
                        // onRequestPermissionsResult opens the picker once every requested
                        // permission is granted.
                        PermissionHelper.getInstance().requestPermissions(ShippingAddressActivity.this, permissions,
                                2000, true);
                    }
                } else if (2 == step.intValue()) {
                    reloadCurrentFragment();
                }
            }
        });

        // A fresh launch chooses its first page in initFragment. A recreated activity skips that
        // choice and rebuilds the graph with the start page saved in onSaveInstanceState, leaving
        // the restored back stack to the NavController.
        if (savedInstanceState == null) {
            initFragment();
        } else {
            navController = Navigation.findNavController(ShippingAddressActivity.this, R.id.nav_host_fragment);
            NavGraph graph = navController.getNavInflater().inflate(ShippingAddressUtils.getWorkflow().getNavGraphId());
            graph.setStartDestination(savedInstanceState.getInt("saveInstance_startFragment"));
            navController.setGraph(graph);
            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        }
    }

    /**
     * Fixes the toolbar to the toolbar_height dimension and sets the orientation policy. With
     * horizontal support, any orientation is allowed and landscape goes fullscreen; without it,
     * the screen is locked to portrait. onConfigurationChanged calls it again so the fullscreen
     * flag follows each rotation.
     */
    private void updateToolbarLayout() {
        if (toolbar != null) {
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
            toolbar.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.toolbar_height));
            toolbar.setLayoutParams(params);
        }
        if (ShippingAddressUtils.supportHorizontal()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (DeviceUtils.isScreenLandscape(this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Pops every entry above the graph's start destination and keeps the start page itself,
     * because inclusive is false. The flow therefore returns to its first page, not to whichever
     * page is on top.
     */
    private void reloadCurrentFragment() {
        int currentId = navController.getGraph().getStartDestination();
        navController.popBackStack(currentId, false);
    }

    /**
     * Intent flags are checked in order: editAddress, then newAddress, then verifyAddress, and the
     * first true one wins. An intent with both editAddress and newAddress opens the edit page.
     * With none of them set, the page depends on whether an address is found for the user's email.
     */
    private void initFragment() {
        if (getIntent().getBooleanExtra("editAddress", false)) {
            String addressId = getIntent().getStringExtra("addressId");
            ShippingAddress address = ShippingAddressManager.getInstance().getAddress(addressId);
            viewModel.setAddress(address);
            navigateToFragment(R.id.edit_address_fragment);
        } else if (getIntent().getBooleanExtra("newAddress", false)) {
            navigateToFragment(R.id.new_address_fragment);
        } else if (getIntent().getBooleanExtra("verifyAddress", false)) {
            String addressId = getIntent().getStringExtra("addressId");
            ShippingAddress address = ShippingAddressManager.getInstance().getAddress(addressId);
            viewModel.setAddress(address);
            navigateToFragment(R.id.verify_address_fragment);
        } else {
            String email = ShippingAddressUtils.getUserEmail();
            ShippingAddress address = ShippingAddressManager.getInstance().findAddress(email);
            if (address != null) {
                viewModel.setAddress(address);
                // With selectAddress, the manage page is shown first. A usable addressId then
                // replaces the found address in the view model. Without an addressId, the
                // new-address page is pushed on top of the manage page.
                if (getIntent().getBooleanExtra("selectAddress", false)) {
                    navigateToFragment(R.id.manage_address_fragment);

                    String addressId = getIntent().getStringExtra("addressId");
                    if (addressId != null) {
                        ShippingAddress selectedAddress = ShippingAddressManager.getInstance().getAddress(addressId);
                        // An address whose hidden field is "Y", or one the manager cannot find,
                        // falls back to the address found by email.
                        if (selectedAddress != null && !"Y".equals(selectedAddress.hidden)) {
                            viewModel.setAddress(selectedAddress);
                        } else {
                            viewModel.setAddress(address);
                        }
                    } else {
                        navigateToFragment(R.id.new_address_fragment);
                    }
                } else {
                    navigateToFragment(R.id.review_address_fragment);
                }
            } else {
                // With nothing in the repository, there is nothing to load. The last edited
                // address from AddressCache opens the edit page; otherwise the new-address page
                // opens.
                if (!AddressRepository.getInstance().hasAddresses()) {
                    if (AddressCache.getLastEditAddress() != null) {
                        viewModel.setAddress(AddressCache.getLastEditAddress());
                        navigateToFragment(R.id.edit_address_fragment);
                    } else {
                        navigateToFragment(R.id.new_address_fragment);
                    }
                } else {
                    // Progress stays requested until onDone. navController is still null during
                    // the load, so back during this time takes the start-page path in
                    // onBackPressed.
                    viewModel.showProgress();
                    AddressRepository.getInstance().loadAddresses(
                            new AddressRepository.Callback() {
                                @Override
                                public void onDone() {
                                    viewModel.hideProgress();
                                    // The email lookup runs again after the load, because the
                                    // first lookup ran before the repository had loaded its
                                    // addresses.
                                    ShippingAddress address = ShippingAddressManager.getInstance().findAddress(email);
                                    if (address != null) {
                                        viewModel.setAddress(address);
                                        navigateToFragment(R.id.review_address_fragment);
                                    } else if (AddressCache.getLastEditAddress() != null) {
                                        viewModel.setAddress(AddressCache.getLastEditAddress());
                                        navigateToFragment(R.id.edit_address_fragment);
                                    } else {
                                        navigateToFragment(R.id.new_address_fragment);
                                    }
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Runs only when the activity handles the change itself instead of being recreated. That is
     * why the toolbar, orientation flags and open dialogs are refreshed here by hand.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateToolbarLayout();
        dismissDialogs();
    }

    /**
     * An open message dialog is cancelled and its title and text are passed to
     * viewModel.showMessageDialog. If either text view is missing, the dialog is left open. The
     * secondary dialog is checked only when no message dialog is showing.
     */
    private void dismissDialogs() {
        if (alertDialog != null && alertDialog.isShowing()) {
            TextView title = alertDialog.findViewById(R.id.dialog_title);
            TextView message = alertDialog.findViewById(android.R.id.message);
            if (title != null && message != null) {
                String titleText = title.getText().toString();
                String messageText = message.getText().toString();
                alertDialog.cancel();
                viewModel.showMessageDialog(titleText, messageText);
            }
        } else if (secondaryDialog != null && secondaryDialog.isShowing()) {
            secondaryDialog.cancel();
            viewModel.showDone();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binds the view model to the workflow again on every resume, so the workflow reaches this
        // activity's current view model after it returns to the foreground.
        ShippingAddressUtils.getWorkflow().bindViewModel(viewModel);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start logs the address screen as shown with the Unknown source, and onStop logs it
        // as hidden.
        AmplitudeTracker.addressScreenDisplayed(AddressCache.AddressSource.Unknown.name());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AmplitudeTracker.addressScreenHidden();
    }

    /**
     * Only at the start destination, or before the first page is shown, does back report the
     * current address to the workflow and release the cache for this contextTag. When the flow is
     * dirty and prison verification is pending, the workflow handles back and the activity stays
     * open.
     */
    @Override
    public void onBackPressed() {
        DeviceUtils.hideSoftKeyboard(this);
        // A null controller means no page has been shown yet, for example while addresses are
        // loading. That case is treated the same as being on the start page.
        NavDestination destination = navController != null ? navController.getCurrentDestination() : null;
        if (navController == null
                || (destination != null && destination.getId() == navController.getGraph().getStartDestination())) {
            AmplitudeTracker.addressSelectionScreenBackButtonTapped();

            if (viewModel.dirty && AddressCache.isNeedPrisonVerify(viewModel.contextTag)) {
                ShippingAddressUtils.getWorkflow().handleAction(Page.StartPage_ClickBackVerifyPrisonAddress);
                return;
            } else {
                ShippingAddressUtils.getWorkflow().onAddressResult(viewModel.getCurrentAddress());
                AddressCache.release(viewModel.contextTag);
            }
        }
        // Away from the start page this only pops the navigation back stack. At the start page,
        // after the address is reported, it closes the activity.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes through onBackPressed so it gets the same start-page
        // reporting. Returning true stops AppCompatActivity from also calling onSupportNavigateUp
        // for the same tap.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }

    /**
     * The first call inflates the workflow's graph with fragmentId as its start destination. Right
     * after setGraph, the current destination already equals fragmentId, so that first call does
     * not navigate again.
     */
    private void navigateToFragment(int fragmentId) {
        if (navController == null) {
            navController = Navigation.findNavController(ShippingAddressActivity.this, R.id.nav_host_fragment);
            NavGraph graph = navController.getNavInflater().inflate(ShippingAddressUtils.getWorkflow().getNavGraphId());
            graph.setStartDestination(fragmentId);
            navController.setGraph(graph);

            NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        }

        // The title comes from the target node's label in the graph. A target id missing from the
        // graph leaves the title unchanged.
        NavDestination destination = navController.getGraph().findNode(fragmentId);
        NavDestination currentDestination = navController.getCurrentDestination();
        if (destination != null) {
            String title = String.valueOf(destination.getLabel());
            toolbar.setTitle(title);
        }

        if (currentDestination == null) {
            return;
        }

        // A different page is pushed with enter and pop-exit animations. Asking for the page
        // already shown refreshes it instead of stacking a duplicate.
        if (currentDestination.getId() != fragmentId) {
            NavOptions navOptions = new NavOptions.Builder()
                    .setEnterAnim(R.anim.enter_anim)
                    .setPopExitAnim(R.anim.exit_anim).build();
            navController.navigate(fragmentId, null, navOptions);
        } else {
            BaseAddressFragment baseAddressFragment = getCurrentFragment();
            if (baseAddressFragment != null) {
                baseAddressFragment.refresh();
            }
        }
    }

    /**
     * The picker opens only if some installed app can handle ACTION_PICK on contacts; otherwise
     * the request is dropped without notice.
     */
    private void pickContact() {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 2000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result of the contact pick, with data, is used. Cancelling the picker
        // leaves the saved address unchanged.
        if (requestCode == 2000 && resultCode == RESULT_OK && data != null) {
            Uri contactData = data.getData();
            // Turns the picked contact into an address for the country currently selected in the
            // view model, then stores it as the view model's saved address.
            ShippingAddress address = AddressDecoder.decode(this, contactData, viewModel.getSelectedCountry());
            viewModel.setSavedAddress(address);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Whatever the requestCode, the picker opens when every result is granted; a denial leaves
        // the flow where it was.
        if (PermissionHelper.getInstance().isAllGranted(grantResults)) {
            pickContact();
        }
    }

    private void showProgressDialog() {
        // Needed because the show message arrives 300 ms after it is queued, by which time the
        // activity may already be gone.
        if (isDestroyed()) {
            return;
        }

        // One dialog is created once and reused, is not cancelable, and uses the loading message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.progress_dialog_style);
            progressDialog.setMessage(getString(R.string.loading_message));
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Routes view model events by type code. 0 shows or hides progress, 1 shows a toast, and 2
     * opens a message dialog. 3 returns to the manage page and opens the address dialog. 4 either
     * finishes the flow or returns to the start page.
     */
    private void handleAddressResult(AddressResult result) {
        switch (result.getType()) {
            case 0:
                if (result.isActive()) {
                    // Show and hide are both delayed 300 ms, and each cancels the opposite pending
                    // message. If work finishes within 300 ms, the queued show is removed and no
                    // dialog flashes. If a new show arrives within 300 ms of a hide, the hide is
                    // dropped and the dialog stays up.
                    messageHandler.sendEmptyMessageDelayed(showProgressMessage, progressDelayMillis);
                    messageHandler.removeMessages(hideProgressMessage);
                } else {
                    messageHandler.sendEmptyMessageDelayed(hideProgressMessage, progressDelayMillis);
                    messageHandler.removeMessages(showProgressMessage);
                }
                break;
            case 1:
                ToastMaker.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                String title = result.getTitle();
                String message = result.getMessage();
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.progress_dialog_style);
                builder.setTitle(title);
                builder.setPositiveButton(R.string.ok_button, null);
                builder.setMessage(message);
                alertDialog = builder.create();
                alertDialog.show();
                break;
            case 3:
                // Pops back to the manage page, keeping it on the stack, before the dialog for
                // this contextTag opens over it.
                navController.popBackStack(R.id.manage_address_fragment, false);
                secondaryDialog = new AddressDialogBuilder(this, viewModel.contextTag).show();
                break;
            case 4:
                // An active type 4 finishes the flow. It reports the address, releases the cache
                // and calls super.onBackPressed directly, skipping this class's start-page and
                // prison-verification checks.
                if (result.isActive()) {
                    ShippingAddressUtils.getWorkflow().onAddressResult(viewModel.getCurrentAddress());
                    AddressCache.release(viewModel.contextTag);
                    DeviceUtils.hideSoftKeyboard(this);
                    super.onBackPressed();
                } else {
                    // An inactive type 4 returns to the start page and records the current address
                    // in AddressCache under this flow's contextTag.
                    reloadCurrentFragment();
                    AddressCache.onAddressGot(viewModel.contextTag, viewModel.getCurrentAddress());
                }
                break;
        }
    }

    /**
     * The nav host's primary navigation fragment is the page now on screen. Null comes back when
     * the host is missing or that page is not a BaseAddressFragment.
     */
    private BaseAddressFragment getCurrentFragment() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        if (fragment != null && (fragment.getChildFragmentManager().getPrimaryNavigationFragment() instanceof BaseAddressFragment)) {
            return (BaseAddressFragment) fragment.getChildFragmentManager().getPrimaryNavigationFragment();
        }
        return null;
    }

    /**
     * User info and the orientation setting are saved so restoreSavedState can rebuild them in the
     * manager. The start page defaults to the manage page when no graph was built yet.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SaveInstance_firstName", ShippingAddressUtils.getUserFirstName());
        outState.putString("saveInstance_lastName", ShippingAddressUtils.getUserLastName());
        outState.putString("saveInstance_email", ShippingAddressUtils.getUserEmail());
        outState.putBoolean("saveInstance_supportHorizontal", ShippingAddressUtils.supportHorizontal());

        int startFragment = R.id.manage_address_fragment;
        if (navController != null) {
            startFragment = navController.getGraph().getStartDestination();
        }
        outState.putInt("saveInstance_startFragment", startFragment);
    }

    /**
     * Builds user info from the saved keys and sets it on the manager. A missing orientation
     * setting defaults to supporting horizontal.
     */
    private void restoreSavedState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ShippingAddressUtils.ShippingAddressBuilder builder = new ShippingAddressUtils.ShippingAddressBuilder();

            String firstName = savedInstanceState.getString("SaveInstance_firstName");
            String lastName = savedInstanceState.getString("saveInstance_lastName");
            String email = savedInstanceState.getString("saveInstance_email");
            boolean supportHorizontal = savedInstanceState.getBoolean("saveInstance_supportHorizontal", true);

            builder.setUserInfo(firstName, lastName, email);
            builder.setSupportHorizontal(supportHorizontal);

            ShippingAddressManager.getInstance().setUserInfo(builder.build());
        }
    }

    /**
     * Every call overwrites the configuration locale with AppConfig's country locale. Strings and
     * dimensions read through this activity therefore follow that country, not the device
     * language.
     */
    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(AppConfig.getCountry().getLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return resources;
    }

    // Releases the dialog, the pending address load, the receiver and queued progress messages.
    @Override
    protected void onReleaseResources() {
        dismissProgressDialog();
        AddressRepository.getInstance().cancel();
        unregisterReceiver(contextReceiver);
        messageHandler.removeMessages(hideProgressMessage);
        messageHandler.removeMessages(showProgressMessage);
    }
}
