/*
 * Fills the shared game-list screen with hot games, fetching each requested page.
 */
package com.solletia.kuaiwan;

import com.solletia.kuaiwan.flash.GameListBaseActivity;

/**
 * 热门推荐
 * 
 */
public class HotestActivity extends GameListBaseActivity {
  @Override
  public void loadData(int pageNum) {
    adapter.getHotGameList(pageNum, PAGE_SIZE);
  }
}
