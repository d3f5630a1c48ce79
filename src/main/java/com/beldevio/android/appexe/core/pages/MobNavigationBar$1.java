package com.beldevio.android.appexe.core.pages;

import android.view.View;

import com.beldevio.android.appexe.core.PageManager;

/**
 * Any view using this listener closes the current page on click.
 */
class MobNavigationBar$1 implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        PageManager.getInstance().closePage();
    }
}
