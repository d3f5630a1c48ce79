package com.beldevio.android.appexe.UIParts;

import android.widget.AbsListView;

class MobTileList$14 implements AbsListView.OnScrollListener {
    MobTileList tileList;

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if (tileList.scrolling && (firstVisibleItem + visibleItemCount) == totalItemCount && tileList.offset >= 30) {
            tileList.scrolling = false;
            if (tileList.canLoadMore)
                tileList.loadMoreRemote(tileList.offset);
        } else {
            tileList.scrolling = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            tileList.scrolling = true;
        }

    }
}
