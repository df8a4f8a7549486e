package com.zalrolix.screens;

/**
 * Base of the template pages that list the pages or templates of a product.
 */
public abstract class MDBaseTemplateFragment extends MDBaseFragment {
}
