package com.beldevio.android.appexe.UIParts;

import androidx.recyclerview.widget.RecyclerView;

class MobTileList$1 extends RecyclerView.OnScrollListener {
    MobTileList tileList;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        final int visibleItemCount = tileList.layoutManager.getChildCount();
        final int totalItemCount = tileList.layoutManager.getItemCount();
        final int firstVisibleItemPosition = tileList.layoutManager.findFirstVisibleItemPosition();

        // in circular mode, duplicate the items once either end of the list is reached
        if (tileList.circular) {
            if (firstVisibleItemPosition == 0) {


                int size = tileList.items.size();
                tileList.items.addAll(0, tileList.items);
                tileList.adapter.notifyItemRangeInserted(0, size);
            } else if (firstVisibleItemPosition + visibleItemCount >= totalItemCount) {
                int size = tileList.items.size();
                tileList.items.addAll(tileList.items.size(), tileList.items);
                tileList.adapter.notifyItemRangeInserted(size, size);

            }
        }
    }
}
