package com.zalrolix.screens.mydeals.upsell.product.journal.mc;

public class McNotebookParam {
}
