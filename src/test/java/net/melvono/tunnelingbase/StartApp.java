package net.melvono.tunnelingbase;

import android.widget.Spinner;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): starts the API stand-in, launches the start screen as Android
 * would, waits for the server list and prints what the screen shows. It asserts nothing and is not
 * part of the test run.
 */
public class StartApp extends AppHost {
    @Test
    public void start() {
        startActivity screen = startScreen();
        // Prints what a user would see, so the start command shows the screen's state without
        // asserting it.
        Spinner services = screen.findViewById(R.id.spnServices);
        System.out.println("Services:  " + items(services));
        System.out.println("Selected:  " + services.getSelectedItem());
        System.out.println("Countries: " + items((Spinner) screen.findViewById(R.id.spnCountries)));
        // Only dialogs still showing are printed, since the shown list keeps dismissed ones.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                System.out.println("Dialog:    " + texts(dialog.getWindow().getDecorView()));
        // Only the latest toast is printed.
        if (ShadowToast.getLatestToast() != null)
            System.out.println("Toast:     " + ShadowToast.getTextOfLatestToast());
    }
}
