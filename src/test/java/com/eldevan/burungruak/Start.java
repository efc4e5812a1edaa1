/*
 * Prints the launcher screen of the app as text: the visible, non-empty TextViews of the
 * activity's decor view, then those of any dialog still showing, then the latest toast.
 */
package com.eldevan.burungruak;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, hosted by Robolectric: launches the launcher activity that the manifest
 * names, lets it run its start-up and prints what the screen shows. Run by the README's start
 * command; the test run skips it (its name is no test's).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // The launch intent comes from the package manager, so whichever activity the manifest
        // marks as launcher is the one started.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through creation, start and resume before it is inspected.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        host.settle();
        System.out.println("== " + screen.getSimpleName());
        print(activity.getWindow().getDecorView());
        // A dialog that was shown and then dismissed is skipped, because the dialog printer checks
        // isShowing().
        print(ShadowDialog.getLatestDialog());
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void print(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView());
        }
    }

    static void print(View view) {
        // Prints only text that is shown and not empty, so hidden labels and blank fields add no
        // lines.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Walks the children depth-first in index order, so text is printed in layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
