package com.welvedor;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.welvedor.update.AutoUpdateManager;

public class MainActivity extends ReactActivity implements AutoUpdateManager.AfterUpdate{

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "Huar";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    new AutoUpdateManager(this).beginUpdate(this);
  }

  @Override
  public void toDoAfterUpdate() {
    Log.i("Huar Update", "autoUpdate is complete!");
  }
}
