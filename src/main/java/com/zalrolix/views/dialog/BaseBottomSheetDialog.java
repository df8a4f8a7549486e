/*
 * Abstract bottom sheet fragment that frames subclass content in a shared layout with a title,
 * close and back buttons, and a footer. onCreateView inflates the frame and wires the buttons and
 * title through bindViews. It then adds the view returned by createContent to the content
 * container. The back button calls onConfirm, while the close button only dismisses.
 */
package com.zalrolix.views.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zalrolix.mydeaslib.MyDealsResources;

public abstract class BaseBottomSheetDialog extends BottomSheetDialogFragment {

    private ImageView closeButton;
    private ImageView backButton;
    private TextView titleView;
    private TextView footerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(MyDealsResources.LayoutRes.dialog_base_bottom_sheet, parent, false);

        bindViews(view);

        ViewGroup contentContainer = view.findViewById(MyDealsResources.IdRes.bottom_sheet_content);
        View content = createContent();
        // When createContent returns null, for example because the activity is finishing, the
        // content container stays empty.
        if (content != null) {
            contentContainer.addView(content);
        }

        return view;
    }

    private void bindViews(View view) {
        closeButton = view.findViewById(MyDealsResources.IdRes.bottom_sheet_close);
        backButton = view.findViewById(MyDealsResources.IdRes.bottom_sheet_back);
        titleView = view.findViewById(MyDealsResources.IdRes.bottom_sheet_title);
        footerView = view.findViewById(MyDealsResources.IdRes.bottom_sheet_footer);

        closeButton.setOnClickListener(this::onCloseClicked);
        backButton.setOnClickListener(this::onBackClicked);

        // getTitle is read once, when the view is created.
        titleView.setText(getTitle());
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onBackClicked(View view) {
        // The back button acts as the confirm action, and each subclass decides whether confirming
        // dismisses the sheet.
        onConfirm();
    }

    public void setFooterVisibility(int visibility) {
        // Works only after onCreateView has bound the views; before that, footerView is null.
        footerView.setVisibility(visibility);
    }

    abstract protected String getTitle();

    abstract protected View createContent();

    abstract protected void onConfirm();
}
