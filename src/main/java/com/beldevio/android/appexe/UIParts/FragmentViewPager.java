/*
 * Fragment whose view is a page built from a stored page definition and registered under that
 * definition's file name.
 */
package com.beldevio.android.appexe.UIParts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dd.plist.NSDictionary;

import com.beldevio.android.appexe.core.PageManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;

public class FragmentViewPager extends Fragment
{
    NSDictionary props;
    DataPageLayout page;

    /**
     * The definition and page are set on fields, not in an arguments Bundle, so they exist only on
     * instances made here.
     */
    public static FragmentViewPager newInstance(NSDictionary props, DataPageLayout page)
    {
        FragmentViewPager f=new FragmentViewPager();
        f.props =props;
        f.page =page;


        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A fragment the system recreates by itself has no page definition to build.
        if (props == null)
            return null;
        ViewGroup view = PageManager.getInstance().showPage(props,1,false,true, page.getPageName());
        // Lets other code find the built page by the definition's "filename" value, which must be
        // present.
        MobPageScrollView.pagesByFile.put(props.objectForKey("filename").toString(),(DataPageLayout)view);
        return view;
    }
}
