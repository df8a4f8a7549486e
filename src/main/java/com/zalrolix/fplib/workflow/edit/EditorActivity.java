/*
 * Concrete FBYActivity whose onLayoutReady hook does nothing.
 */
package com.zalrolix.fplib.workflow.edit;

import com.zalrolix.fplib.FBYActivity;

public class EditorActivity extends FBYActivity {

  @Override protected void onLayoutReady() {
  }
}
