/*
 * Base class for the app's Robolectric tests. It runs the stub server as a separate Java process
 * for each test class, returns the app to a first-start state before every test, and offers
 * helpers to start the app, sign in and poll. The stub's port and its logged lines are static and
 * shared by all tests of a class, while main and login hold the current test's activities.
 */
package com.solletia.mmessanger;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.EditText;

import com.solletia.service.tcp.TCPConnectionManager;
import com.solletia.util.DbUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

// the app started as Android starts it, against the stubs/ server on a free port of 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTestSupport {

    static Process stub;
    static int port;
    // what the stub server printed: "user: line" for each line that it received
    protected static final List<String> received = new CopyOnWriteArrayList<>();

    MainActivity main;
    LoginActivity login;

    @BeforeClass
    public static void startStub() throws Exception {
        // Runs the stub source file directly with the running JVM's java launcher. Port argument 0
        // lets the stub pick a free port, and its stderr is merged into the output read below.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/NurseCallServer.java", "0", "stubs/accounts.txt").redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(stub.getInputStream()));
        // The first output line must be "listening on N"; anything else makes parseInt throw, and
        // the whole class fails.
        port = Integer.parseInt(output.readLine().replace("listening on ", ""));
        // Later lines are collected on a background thread, which is why received is a
        // copy-on-write list that tests can read while it grows.
        new Thread(() -> output.lines().forEach(received::add)).start();
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    @Before
    public void resetApp() throws Exception {
        // a process starts with these empty; Robolectric keeps them from test to test
        for (Class<?> type : new Class<?>[]{TCPConnectionManager.class, DbUtil.class, ServiceSMAP.class}) {
            // Each field whose type is its own class is nulled so that the next getter builds a
            // new instance. A null target works only for static fields.
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ServiceSMAP.setLoginState(ServiceSMAP.LoginState.LOGGED_OUT);
        shadowOf(AppContext.getInstance().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(AppContext.getInstance().getPackageName(), true);
        prefs().edit().putString("serverIp", "127.0.0.1").putString("serverPort", String.valueOf(port)).commit();
    }

    @After
    public void disconnect() {
        TCPConnectionManager.getTcpManager().disconnect();
        // Closing the helper releases the database before the next test nulls the instance.
        DbUtil.getDbUtil().close();
    }

    static SharedPreferences prefs() {
        return AppContext.getInstance().getAppTypeSharedPreferences();
    }

    // MainActivity, then the screen that it opens
    LoginActivity startApp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The intent MainActivity started is taken to be the login screen's.
        Intent next = shadowOf(main).getNextStartedActivity();
        login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        return login;
    }

    void signIn(String userName, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(userName);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
    }

    // signs in from the app's start and waits for the user's data
    protected void signInAndLoad(String userName, BooleanSupplier loaded) throws InterruptedException {
        startApp();
        signIn(userName, "secret");
        // Both must hold: the login screen has finished and the caller's data check passes.
        waitFor(() -> login.isFinishing() && loaded.getAsBoolean());
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 tries 50 ms apart, about 10 seconds, idling the main looper each time so
        // posted callbacks can change the condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more, so a timeout fails the test with an assertion error.
        assertTrue(condition.getAsBoolean());
    }
}
