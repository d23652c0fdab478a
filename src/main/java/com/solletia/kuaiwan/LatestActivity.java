/*
 * Game list page that loads the newest games, PAGE_SIZE per requested page.
 */
package com.solletia.kuaiwan;

import com.solletia.kuaiwan.flash.GameListBaseActivity;

/**
 * 最新游戏列表页面
 *
 */
public class LatestActivity extends GameListBaseActivity {
    @Override
    public void loadData(int pageNum){
        adapter.getNewGameList(pageNum, PAGE_SIZE);
    }
}
