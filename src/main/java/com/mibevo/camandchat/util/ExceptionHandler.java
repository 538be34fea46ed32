/*
 * Handles uncaught exceptions by writing the stack trace and build details into one text report.
 * It opens ErrorViewActivity with that text under the "error" extra and then ends the process. It
 * only takes effect on threads where it is installed as the uncaught exception handler.
 */
package com.mibevo.camandchat.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.mibevo.camandchat.view.ErrorViewActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * this exception handler will show u the error & cause of all the exceptions that
 * occurred in application, this includes exceptions from third party libraries too
 */

public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final String LINE_SEPARATOR;
    /**
     * Used to start the report activity. Because the launch sets FLAG_ACTIVITY_NEW_TASK, a
     * non-Activity context such as the application context works here.
     */
    private final Context mContext;

    public ExceptionHandler(Context mContext) {
        LINE_SEPARATOR = "\n";
        this.mContext = mContext;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        //  Get exception stack trace
        StringWriter outStr = new StringWriter();
        // printStackTrace writes the full trace, including any chained causes, into the in-memory
        // buffer.
        exception.printStackTrace(new PrintWriter(outStr));
        String exceptionSTR = outStr.toString();

        //  Get more device info.
        String bReleaseVersion = Build.VERSION.RELEASE;
        String bSDKVersion = Build.VERSION.SDK;
        String bbrand = Build.BRAND;
        String bdevice = Build.DEVICE;
        String bmodel = Build.MODEL;
        String bid = Build.ID;
        String bproduct = Build.PRODUCT;
        String bincremental = Build.VERSION.INCREMENTAL;

        //  show exception & stack trace on new activity
        Intent intent = new Intent(mContext, ErrorViewActivity.class);
        // This flag is required when starting an activity from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("error", "************ CAUSE OF ERROR ************"
                + LINE_SEPARATOR
                +LINE_SEPARATOR
                + exceptionSTR
                +LINE_SEPARATOR
                + "************ DEVICE INFORMATION ***********"
                + LINE_SEPARATOR
                + "Brand: "
                + bbrand
                + LINE_SEPARATOR
                + "Device: "
                + bdevice
                + LINE_SEPARATOR
                + "Model: "
                + bmodel
                + LINE_SEPARATOR
                + "Id: "
                + bid
                + LINE_SEPARATOR
                + "Product: "
                + bproduct
                + LINE_SEPARATOR
                +LINE_SEPARATOR
                + "************ FIRMWARE ************"
                + LINE_SEPARATOR
                + "SDK: "
                + bSDKVersion + LINE_SEPARATOR + "Release: "
                + bReleaseVersion
                + LINE_SEPARATOR
                + "Incremental: "
                + bincremental + LINE_SEPARATOR);
        mContext.startActivity(intent);

        // Ends the crashed process after the report launch has been requested. System.exit with
        // status 10 follows as a second stop.
        Process.killProcess(Process.myPid());
        System.exit(10);

    }
}
