/*
 * Starts the app once against a stub server that is already running, and saves screenshots of the
 * login form and, when a user is given, of the messages screen. Unlike StubServerTestSupport it
 * neither launches the stub nor resets the app's static singletons, and it uses only that class's
 * waitFor.
 */
package com.solletia.mmessanger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

// Starts the app as Android would, against the stub server that runs on 127.0.0.1 (see README),
// and saves pictures of its screens under target/. Not part of the default test run:
// mvn test -Dtest=StartApp -Dport=5050 [-Duser=nurse -Dpassword=secret]
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The port defaults to 5050 when no -Dport is given.
        AppContext.getInstance().getAppTypeSharedPreferences().edit().putString("serverIp", "127.0.0.1")
                .putString("serverPort", System.getProperty("port", "5050")).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login screen is built from the intent MainActivity started, as the system would
        // launch it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The link shows only once the server has answered, so the form is complete before it is
        // drawn.
        StubServerTestSupport.waitFor(() -> login.findViewById(R.id.forgot_password).getVisibility() == View.VISIBLE);
        save(login, "login");
        if (System.getProperty("user") != null) {
            ((EditText) login.findViewById(R.id.email)).setText(System.getProperty("user"));
            ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password"));
            login.findViewById(R.id.sign_in_button).performClick();
            StubServerTestSupport.waitFor(login::isFinishing);
            // A fixed pause before the messages screen is opened; nothing is polled here.
            Thread.sleep(500);
            main.findViewById(R.id.messages_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            save(main, "messages");
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // A bitmap the size of the window; native graphics mode makes the draw below produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality of 100 has no effect; the path under target/ is
            // relative to the working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
