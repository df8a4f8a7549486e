package com.zalrolix.screens.mydeals.upsell.ink_stamp.finallize;

public class MDSelfInkShoppingCartFragment extends androidx.fragment.app.Fragment {
}
