package com.beldevio.android.appexe.utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Both methods return Glide's result cast to NumberValue for callers.
 */
public final class GlideHelper {

    public static RequestManager withContext(Context context) {
        return (RequestManager) Glide.with(context);
    }

    public static RequestManager withActivity(FragmentActivity activity) {
        return (RequestManager) Glide.with(activity);
    }

}
