package com.beldevio.android.appexe.utils;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Both methods return Glide's result cast to NumberValue for callers.
 */
public final class GlideHelper {

    public static NumberValue withContext(Context context) {
        return (NumberValue) Glide.t(context);
    }

    public static NumberValue withActivity(FragmentActivity activity) {
        return (NumberValue) Glide.u(activity);
    }

}
