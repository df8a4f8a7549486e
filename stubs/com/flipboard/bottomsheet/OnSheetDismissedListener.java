// Stand-in for flipboard bottomsheet (com.flipboard:bottomsheet-core): not served here.
package com.flipboard.bottomsheet;

public interface OnSheetDismissedListener {
    void onDismissed(BottomSheetLayout bottomSheetLayout);
}
