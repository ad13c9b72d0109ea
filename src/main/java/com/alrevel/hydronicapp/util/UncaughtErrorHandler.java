package com.alrevel.hydronicapp.util;

import android.app.Activity;

/**
 * Handles uncaught errors thrown by any activity.
 */
public class UncaughtErrorHandler implements Thread.UncaughtExceptionHandler{
    /* Activity which we will be handling errors for */
    private final Activity mActivity;

    /* Activity class passed in by the caller; not used by the handler */
    private final Class<?> mActivityClass;

    public UncaughtErrorHandler(Activity activity, Class<?> activityClass) {
        mActivity = activity;
        mActivityClass = activityClass;
    }

    /**
     * Closes the given activity, then ends the whole process with exit status 2. The thread and
     * throwable are not used.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        mActivity.finish();
        System.exit(2);
    }
}
