/*
 * Walks the app from its first screen the way a user's taps would, and prints every screen until
 * no new activity is started. Each pass runs the services started so far, waits, then prints all
 * visible text on the current screen and any newly shown alert. If the screen is the registration
 * form and -Dmobile is set, it fills in and submits the form. It then builds the next activity
 * from the intent the app last started. The loop relies on Robolectric's record of started
 * activities, so each intent is taken from the queue once.
 */
package com.bravalia.selanthi73;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start command (left out of the test run): launches the app under Robolectric as the
 * launcher would, against the stand-in server, and prints each screen it reaches until the app rests.
 * It does the host's part only; -Dmobile and -Dpincode, when given, are what the person types into
 * the registration form.
 */
public class AppStart extends ShopTestBase {

    @Test
    public void start() {
        // Downloadversion is the first screen built. setup() runs its create, start and resume
        // steps before anything is read.
        Activity screen = Robolectric.buildActivity(Downloadversion.class).setup().get();
        // Remembers the last alert printed, so an alert still showing on later passes is not
        // printed again.
        AlertDialog printedAlert = null;
        while (true) {
            // Runs before the screen is read, so text that the services fill in appears in what is
            // printed.
            runStartedServices();
            waitFor("the app to rest", () -> true);
            print(screen);
            AlertDialog alert = latestAlert();
            if (alert != null && alert.isShowing() && alert != printedAlert) {
                System.out.println("  alert: " + alertTitle() + " | " + alertMessage());
                printedAlert = alert;
            }
            // Only the registration screen is filled, and only when -Dmobile is given. The pincode
            // falls back to "" when -Dpincode is absent.
            if (screen instanceof RegisterCustomer && System.getProperty("mobile") != null) {
                ((TextView) screen.findViewById(R.id.register_mobile)).setText(System.getProperty("mobile"));
                ((TextView) screen.findViewById(R.id.register_pincode)).setText(System.getProperty("pincode", ""));
                // The click may start the next activity, and the check below picks that up on this
                // same pass.
                screen.findViewById(R.id.register_button).performClick();
            }
            // getNextStartedActivity removes the intent from the queue. An implicit intent, such
            // as one that dials, has no component, so it ends the walk just as no intent does.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null)
                break;
            // The intent is passed to the builder so the new screen sees its extras, just as it
            // would when started for real.
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
        }
        System.out.println("The app rests on " + screen.getClass().getSimpleName() + ".");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        // The intent names the class as a string. A name that does not resolve becomes an
        // unchecked exception and stops the run.
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The output line holds the screen's class name followed by " | text" for every visible
     * non-empty TextView, in layout order.
     */
    private static void print(Activity screen) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text);
        System.out.println("[" + screen.getClass().getSimpleName() + "]" + text);
    }

    /**
     * Depth first. An invisible view hides its whole subtree. Buttons and edit fields are
     * TextViews too, so their labels and typed text are printed.
     */
    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(" | ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), text);
    }
}
