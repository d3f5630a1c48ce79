/*
 * Connects the image view of three specific pages to the local tables local_damage_detail and
 * local_paper_data, with rows keyed by the page's case id and page id. The constructor resolves
 * the view once. Every other database method re-reads PageUtils.getCurrentPage(), so a current
 * page must exist at call time, even though the constructor tolerates none. On any other page
 * imageView stays null, so the image calls do nothing, but the database deletes and queries still
 * run.
 */
package com.beldevio.android.appexe.localdbredirector;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;
import com.google.gson.Gson;

import com.beldevio.android.appexe.UIParts.MobImageView;
import com.beldevio.android.appexe.UIParts.keyboard.DrawingData;
import com.beldevio.android.appexe.core.LocalDbManager;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.pages.DataPageLayout;

public class DamageImageController {
    private MobImageView imageView;

    public DamageImageController(){
        //get a reference to the image view
        DataPageLayout currentPage = PageUtils.getCurrentPage();
        // Only these three page names get an image view, and it is looked up by the name Image_0.
        if(currentPage != null && (currentPage.getPageName().equalsIgnoreCase("page_43929") || currentPage.getPageName().equalsIgnoreCase("page_43931") || currentPage.getPageName().equalsIgnoreCase("page_43875"))){
            try {
                imageView = (MobImageView) PageUtils.findViewInPage("Image_0",currentPage);
            } catch (Exception e) {
                e.printStackTrace();
                imageView = null;
            }
        }
    }

    public void reset(){

    }

    /**
     * Refreshes the image's redirector, then deletes every damage row for this case and page.
     */
    public void saveDamage(){
        if(imageView != null) {
            imageView.refreshRedirector();
        }
        // The case id comes from evaluating the [caseid] expression against the page data.
        // sqlEscapeString quotes both values, so they enter the WHERE clause as string literals.
        String formID = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), "[caseid]", new NSDictionary());
        String pageID = PageUtils.getCurrentPage().getPageID();
        LocalDbManager.getInstance().delete("local_damage_detail", "caseid="+DatabaseUtils.sqlEscapeString(formID)+" AND pageid="+DatabaseUtils.sqlEscapeString(pageID));
    }

    public void pauseImage(){
        if(imageView != null) {
            imageView.pauseRedirector();
        }
    }

    public void saveDamageAndCount(){
        if(imageView != null) {
            imageView.resetRedirector();
        }
        String formID = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), "[caseid]", new NSDictionary());
        String pageID = PageUtils.getCurrentPage().getPageID();
        // Unlike saveDamage, this deletes only the rows whose num is '1'.
        LocalDbManager.getInstance().delete("local_damage_detail", "caseid="+DatabaseUtils.sqlEscapeString(formID)+" AND pageid="+DatabaseUtils.sqlEscapeString(pageID) + " AND num='1'");
    }

    public void resumeImage(){
        if(imageView != null) {
            imageView.hideRedirector();
        }
    }

    public void loadDamage(){
        String formID = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), "[caseid]", new NSDictionary());
        String pageID = PageUtils.getCurrentPage().getPageID();
        // Rows are matched on x0070, the key SignatureView.saveLabel fills with the page id.
        Cursor c = LocalDbManager.getInstance().query("local_damage_detail",null,"caseid="+DatabaseUtils.sqlEscapeString(formID)+"AND x0070="+DatabaseUtils.sqlEscapeString(pageID),null,null,null,null);
        if(c != null && c.getCount() > 0){
            c.moveToFirst();
            NSArray array = new NSArray();
            do {
                NSDictionary object = new NSDictionary();
                // Columns are read by position: 2 as num, 6 as x0060 and 7 as x0070. The caseid
                // placed in the output is taken from formID.
                String caseid = c.getString(0);
                int num = c.getInt(2);
                String x0060 = c.getString(6);
                String x0070 = c.getString(7);

                object.put("caseid", new NSString(formID));
                object.put("num", new NSString(String.valueOf(num)));
                object.put("x0060", new NSString(x0060));
                object.put("x0070", new NSString(x0070));

                // Each row copies the array into a new one that is one element longer, with this
                // dictionary appended.
                array = new NSArray(org.apache.commons.lang3.ArrayUtils.add(array.getArray(), object));
            } while(c.moveToNext());
            c.close();

            if(imageView != null) {
                // The dictionaries carry num and x0060, the keys SignatureView.loadStrokes reads.
                imageView.setRedirectorCallback(array);
            }
        } else if(c != null) {
            c.close();
        }
    }

    public void loadPaper(){
        String formID = PageUtils.resolveExpression(PageUtils.getCurrentPage().getPageData(), "[caseid]", new NSDictionary());
        String pageID = PageUtils.getCurrentPage().getPageID();
        Cursor c = LocalDbManager.getInstance().query("local_paper_data"
                , null
                , "formid="+DatabaseUtils.sqlEscapeString(formID)+" AND pageid="+DatabaseUtils.sqlEscapeString(pageID)
                , null
                , null
                , null
                , null);
        if(c != null && c.getCount() > 0){
            c.moveToFirst();
            // Only the first row is read; its column 6 holds the stroke JSON that is parsed into
            // DrawingData.
            String string0 = c.getString(6);
            Gson gson = new Gson();
            DrawingData strokeData = gson.fromJson(string0, DrawingData.class);

            if(imageView != null) {
                imageView.setKeyboardListener(strokeData);
            }
        }
        // The cursor is closed both when rows were found and when it was empty.
        if(c != null) {
            c.close();
        }
    }

    public void refreshImage() {
        if(imageView != null) {
            imageView.linkView(imageView);
        }
    }
}
