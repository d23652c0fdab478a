/*
 * Hosts three embedded child screens (my games, updates, app move) under a radio-button tab bar,
 * using the local activity manager of ActivityGroup. Checking a tab recolors the labels and swaps
 * the content frame to that tab's activity view. An int extra from a notification chooses the
 * first tab, both at creation and when a new intent arrives. Resume and pause register this
 * activity with the application and set the shared current context.
 */
package com.solletia.kuaiwan;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solletia.kuaiwan.constants.Config;
import com.solletia.kuaiwan.utils.LogUtil;

public class KuaiWanActivity extends ActivityGroup {

  private static final String STRING_MYGAME = "MYGAME_ACTIVITY";
  private static final String STRING_UPGRADE = "UPGRADE_ACTIVITY";
  private static final String STRING_APPMOVE = "APPMOVE_ACTIVITY";

  private RadioGroup tabGroup;

  private RadioButton tabMyGame;

  private RadioButton tabUpgrade;

  private RadioButton tabAppMove;

  private FrameLayout contentLayout;

  private static final int TAB_MYGAME = 0;
  private static final int TAB_UPGRADE = 1;
  private static final int TAB_APPMOVE = 2;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.tab_my_kuaiwan);

    initViews();
    setListeners();

    // Runs after setListeners so that checking a tab here fires the listener and actually loads
    // the tab's content.
    handlerFromNotifier(getIntent());
  }

  @Override
  protected void onResume() {
    super.onResume();
    KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
    application.addActivity(this);
    Config.currentContext = this;
  }

  @Override
  protected void onPause() {
    super.onPause();
    KuaiWanApplication application = (KuaiWanApplication) getApplicationContext();
    application.removeActivity(this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handlerFromNotifier(intent);
  }

  private void handlerFromNotifier(Intent intent) {
    // 118 selects the update tab; 117, a missing extra (0) or any other value selects the my-games
    // tab. RadioGroup reports only changes, so checking a tab that is already checked does not
    // reload it.
    int toActivity = intent.getIntExtra("notifier_to_flag", 0);
    LogUtil.e("KuaiWanActivity", "handlerFromNotifier,toActivity=" + toActivity);
    if (toActivity == 117) {
      tabMyGame.setChecked(true);
    } else if (toActivity == 118) {
      tabUpgrade.setChecked(true);
    } else {
      tabMyGame.setChecked(true);
    }
  }

  private void initViews() {
    tabGroup = (RadioGroup) findViewById(R.id.mykuaiwan_tabgroup);
    tabMyGame = (RadioButton) findViewById(R.id.tab_mykuaiwan_mygame);
    tabUpgrade = (RadioButton) findViewById(R.id.tab_mykuaiwan_upgrade);
    tabAppMove = (RadioButton) findViewById(R.id.tab_mykuaiwan_appmove);
    final int sdkVersion = Build.VERSION.SDK_INT;
    contentLayout = (FrameLayout) findViewById(R.id.mykuaiwan_content_layout);
  }

  private void setListeners() {

    tabGroup
        .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(RadioGroup group, int checkedId) {
            switchTabTextColor(checkedId);
            int index = 0;
            switch (checkedId) {
              case R.id.tab_mykuaiwan_mygame:
                index = TAB_MYGAME;
                break;
              case R.id.tab_mykuaiwan_upgrade:
                index = TAB_UPGRADE;
                break;
              case R.id.tab_mykuaiwan_appmove:
                index = TAB_APPMOVE;
                break;
              default:
                break;
            }
            showActivity(index);
          }
        });
  }

  /**
   * Exactly one label, the one whose id matches pagerId, gets the highlight color; the others are
   * set to black.
   */
  void switchTabTextColor(int pagerId) {
    if (pagerId == R.id.tab_mykuaiwan_mygame) {
      tabMyGame.setTextColor(getResources().getColor(R.color.tab_font_guide1));
    } else {
      tabMyGame.setTextColor(getResources().getColor(R.color.black));
    }

    if (pagerId == R.id.tab_mykuaiwan_upgrade) {
      tabUpgrade
          .setTextColor(getResources().getColor(R.color.tab_font_guide1));
    } else {
      tabUpgrade.setTextColor(getResources().getColor(R.color.black));
    }

    if (pagerId == R.id.tab_mykuaiwan_appmove) {
      tabAppMove
          .setTextColor(getResources().getColor(R.color.tab_font_guide1));
    } else {
      tabAppMove.setTextColor(getResources().getColor(R.color.black));
    }
  }

  /**
   * Pairs each tab index with an id for the local activity manager and an intent for that tab's
   * activity.
   */
  private void showActivity(int tab) {
    String strActivity = null;
    Intent intent = null;
    switch (tab) {
      case TAB_MYGAME:
        strActivity = STRING_MYGAME;
        intent = new Intent(this, MyGameActivity.class);
        break;
      case TAB_UPGRADE:
        strActivity = STRING_UPGRADE;
        intent = new Intent(this, GameUpdateActivity.class);
        break;
      case TAB_APPMOVE:
        strActivity = STRING_APPMOVE;
        intent = new Intent(this, GameMoveActivity.class);
        break;
      default:
        break;
    }
    showActivity(strActivity, intent);
  }

  private void showActivity(String str, Intent intent) {
    // With CLEAR_TOP, the local activity manager restarts the embedded activity for this id
    // instead of reusing the old instance.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The frame is emptied before adding the new view, so only the selected tab's screen is shown.
    contentLayout.removeAllViews();
    View view = getLocalActivityManager().startActivity(str, intent)
        .getDecorView();
    view.setFocusable(true);
    view.requestFocus();
    contentLayout.addView(view);
  }

  /**
   * Returns false without calling super, so this activity handles no key itself and skips the
   * default key handling of Activity.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }
}
