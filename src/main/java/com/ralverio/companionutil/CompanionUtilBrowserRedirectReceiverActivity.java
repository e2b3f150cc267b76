/*
 * Adds no behavior to its base redirect activity: onCreate only calls the superclass
 * implementation.
 */
package com.ralverio.companionutil;

import android.os.Bundle;

public class CompanionUtilBrowserRedirectReceiverActivity extends com.draratro.snei.np.android.sso.client.BrowserRedirectActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
