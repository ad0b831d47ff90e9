/*
 * Finds the launcher activity through the package manager's launch intent and builds it through
 * its full lifecycle with that intent. It then prints the activity's title and a text outline of
 * its visible views. If the latest dialog is still showing after setup, that dialog's window is
 * printed the same way.
 */
package com.ralmenex.smartscreenoffon;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as the launcher does, in Robolectric, and prints what its screen shows. Not a
 * test: run it with mvn -q test -Dtest=StartApp (README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns null when no launcher activity is declared, in which case the next line throws.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // This unchecked cast is why the method suppresses warnings.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + launcher.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView with empty text matches none of the branches, so it prints nothing. Switches
        // and check boxes get " [on]" or " [off]" after their text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + state);
        } else if (view instanceof ImageView) {
            System.out.println(indent + "ImageView" + (view.getContentDescription() != null ? ": " + view.getContentDescription() : ""));
        } else if (view instanceof ViewGroup) {
            // Children keep the parent's indent, so the output is a flat list of leaves rather
            // than a nested tree.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
