package androidx.fragment.app;

/**
 * Dialog fragment base of the app's alert dialogs. showDialog adds the dialog with
 * commitAllowingStateLoss, so a dialog requested after the host saved its state (for example
 * from a late network callback) is still shown instead of throwing IllegalStateException.
 */
public class BaseDialogFragment extends DialogFragment {

    public void showDialog(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
