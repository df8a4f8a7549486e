package com.zalrolix.screens.mydeals.upsell.product.journal.model;

public class JournalCaption {
}
