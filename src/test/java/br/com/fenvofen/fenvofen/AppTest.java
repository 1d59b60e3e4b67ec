/*
 * Base for the app's Robolectric tests, which start the app as a user would. Before each test a
 * loopback BackendServer is started and the JVM's HTTP proxy is pointed at it, so the app's
 * plain-http requests reach it whatever host they name. AsyncTasks run inline, and the
 * FirebaseDatabase singleton's data and listeners are cleared by reflection. The helpers chain in
 * a fixed order — grantPermissions, startLogin, typeLogin, follow — which logIn wraps. run()
 * advances the main looper's clock and read() fetches a database value through a one-shot
 * listener.
 */
package br.com.fenvofen.fenvofen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;


import backend.BackendServer;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.LinkedHashMap;

/** Starts the app as a person would: from the launcher, with the backend replacement on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected BackendServer backend;
    protected Application app;
    /** Drives the activity that follow() started last. */
    protected ActivityController<? extends Activity> controller;

    @Before
    public void startBackend() throws Exception {
        // Port 0 leaves the choice of port to the server; getPort reports the one it took.
        backend = new BackendServer(0);
        // http.proxyHost and http.proxyPort route HttpURLConnection's http requests through the
        // given host, here the local backend.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        // AsyncTask work then runs on the calling thread, so replies are processed without waiting
        // on background threads.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        app = RuntimeEnvironment.getApplication();
        // A new process: an empty database that no earlier activity listens to.
        for (String state : new String[]{"root", "childListeners", "valueListeners"}) {
            Field field = FirebaseDatabase.class.getDeclaredField(state);
            field.setAccessible(true);
            field.set(FirebaseDatabase.getInstance(), state.equals("root") ? null : new LinkedHashMap<>());
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void grantPermissions() {
        // Without these grants Login asks for permissions instead of continuing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Lets the app's own clock run: animations end, posted work runs. */
    protected static void run(long millis) {
        // The main looper is paused under Robolectric; idleFor moves its clock forward and runs
        // everything that becomes due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The launcher's activity, past the splash. */
    protected Login startLogin() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails the test if the launcher entry is not Login.
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume.
        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();
        run(1000);
        return login;
    }

    protected void typeLogin(Login login, String email, String password) {
        ((EditText) login.findViewById(R.id.log_email)).setText(email);
        ((EditText) login.findViewById(R.id.log_pass)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        run(1000);
    }

    /** Starts the activity that the given one asked for, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the recorded intent, so a second call returns the next
        // one or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Only this activity gets a controller; activities followed earlier stay resumed and are
        // not driven further.
        controller = Robolectric.buildActivity((Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        run(500);
        return (T) controller.get();
    }

    /** The database's value at path, as a listener reads it. */
    protected static Object read(String path) {
        // A one-element array lets the anonymous listener hand its value back.
        final Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // run(0) delivers the listener's callback; if nothing arrived, or the path is empty, null
        // is returned.
        run(0);
        return value[0];
    }

    protected <T extends Activity> T logIn(String email, String password) throws ClassNotFoundException {
        grantPermissions();
        Login login = startLogin();
        typeLogin(login, email, password);
        return follow(login);
    }
}
