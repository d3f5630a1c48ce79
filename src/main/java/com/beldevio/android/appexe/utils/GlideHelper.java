package com.beldevio.android.appexe.utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Both methods return Glide's request manager for the given context or activity.
 */
public final class GlideHelper {

    public static RequestManager withContext(Context context) {
        return Glide.with(context);
    }

    public static RequestManager withActivity(FragmentActivity activity) {
        return Glide.with(activity);
    }

}
