package com.zalrolix.screens.mydeals.upsell.product;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import com.alnoro.jallator.workflow.pages.upsell.FPUpsellTemplateActivity;
import com.zalrolix.fpfr.R;
import com.zalrolix.screens.MDBaseFragment;
import com.zalrolix.screens.mydeals.upsell.page.MDUpsellTemplateActivity;

/**
 * The page that lists a product's templates; a picked one opens in the host's designer
 * (showUpsellFragment of the upsell template screen).
 */
public abstract class TemplateListFragment extends MDBaseFragment {

    /**
     * The ids of the product's templates, as their manager holds them.
     */
    protected abstract ArrayList<String> templateIds();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.md_template_list, container, false);
        ListView list = rootView.findViewById(R.id.template_list);
        final ArrayList<String> ids = templateIds();
        list.setAdapter(new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, ids));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (getActivity() instanceof FPUpsellTemplateActivity) {
                ((FPUpsellTemplateActivity) getActivity()).showUpsellFragment(ids.get(position));
            } else if (getActivity() instanceof MDUpsellTemplateActivity) {
                ((MDUpsellTemplateActivity) getActivity()).showUpsellFragment(ids.get(position));
            }
        });
        return rootView;
    }
}
