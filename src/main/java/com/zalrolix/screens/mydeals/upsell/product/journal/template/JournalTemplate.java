package com.zalrolix.screens.mydeals.upsell.product.journal.template;

public class JournalTemplate {
}
