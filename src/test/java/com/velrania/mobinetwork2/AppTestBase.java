/*
 * Base for the Robolectric tests. Before each test it uses reflection to clear static singletons,
 * cached Settings values and the sync flag, and it rebuilds the connectivity timer state so that
 * the next MainActivity start begins a fresh check. After each test the timer is cancelled.
 * Helpers start MainActivity, find its pager fragments, pump the main looper until a condition
 * holds, read the latest toast or dialog, fake a long-press menu item and reach private fields.
 * Every reflective field name must exist on its class, or setup fails with NoSuchFieldException.
 */
package com.velrania.mobinetwork2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrania.mobinetwork2.contact.ContactSync;
import com.velrania.mobinetwork2.dao.Contact;
import com.velrania.mobinetwork2.dao.DaoWrapper;
import com.velrania.mobinetwork2.settings.Settings;
import com.velrania.mobinetwork2.tools.Tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts each test on a fresh app: the statics that outlive a test in one JVM (the database, the
 * settings, the broadcast receivers of earlier screens) are reset, and the
 * connectivity check starts anew against the stub server when MainActivity starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The configuration that tests scan: no activation, event 42, token tok-42, display name Booth
     * 12, ONLINE "false". Tests build variants with String.replace on exact substrings, so the
     * spacing here matters.
     */
    protected static final String CONFIG = "{\"requireActivation\": false, \"eventId\": \"42\", \"accessToken\": \"tok-42\", \"userDisplayName\": \"Booth 12\", \"ONLINE\": \"false\"}";

    protected Application app;
    protected DaoWrapper dao;

    @Before
    public void resetStatics() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing these instances stops the next getInstance from handing back an object made for
        // an earlier test.
        setStatic(DaoWrapper.class, "instance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        // Each named Settings static is set to null before the test runs.
        for (String name : new String[]{"accessToken", "eventId", "userName", "eventIsOnline", "qrCodeCipheringKey", "qrCodeCipheringIv"}) {
            setStatic(Settings.class, name, null);
        }
        ContactSync.isPerformingSync = false;
        // Runs before DaoWrapper.getInstance, so the database wrapper is created after the timer
        // state is reset.
        restartConnectivityChecks();
        dao = DaoWrapper.getInstance(app);
    }

    /** Offline until the next connectivity check that Tools.startConnectivityCheckerTimer starts. */
    protected static void restartConnectivityChecks() throws Exception {
        // Cancelling the old Timer stops its thread from firing the previous task.
        Timer timer = (Timer) getStatic(Tools.class, "timer");
        if (timer != null) {
            timer.cancel();
        }
        setStatic(Tools.class, "timer", null);
        setStatic(Tools.class, "internetActive", false);
        TimerTask task = (TimerTask) getStatic(Tools.class, "timerTask");
        // A TimerTask cannot be scheduled twice (Timer throws IllegalStateException), so a new
        // instance of the same class is built through its no-argument constructor.
        Constructor<?> fresh = task.getClass().getDeclaredConstructor();
        fresh.setAccessible(true);
        setStatic(Tools.class, "timerTask", fresh.newInstance());
    }

    @After
    public void stopTimer() throws Exception {
        stopConnectivityChecks();
    }

    /** Stops the periodic check, offline; MainActivity then starts none. */
    protected static void stopConnectivityChecks() throws Exception {
        // When no timer exists yet, one is created only to be cancelled, so afterwards the field
        // always holds a cancelled Timer.
        Timer timer = (Timer) getStatic(Tools.class, "timer");
        if (timer == null) {
            timer = new Timer(true);
            setStatic(Tools.class, "timer", timer);
        }
        timer.cancel();
        setStatic(Tools.class, "internetActive", false);
    }

    protected MainActivity startMain() {
        // setup() runs create, start, postCreate, resume and visible on the activity.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // Returns the first fragment of the type that the manager holds; a page the pager has not
        // created yet leads to the AssertionError.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Runs the main looper until the condition holds; async HTTP answers arrive through it. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // Up to 900 rounds of idling plus a 50 ms sleep gives about 45 seconds before failing. The
        // condition is checked first, so one that already holds costs no wait.
        for (int i = 0; i < 900 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        assertTrue("condition not met in time", met);
    }

    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown; otherwise it reads the text view with id
        // R.id.text inside the toast's view.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Types the text into the latest TextInputAlertDialog and presses Ok. */
    protected static void answerDialog(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_input_editText)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item of a long-press menu, as chosen on a list's row. */
    protected static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // Only the position is used by the fragment's handler; the target view is null and
                // the id is 0.
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    protected static Contact contact(String uid, String identity, String email, String syncedDate) {
        // Only identity, email, uid and synced date are set; the other arguments are null, except
        // the final boolean, which is false.
        return new Contact(null, identity, null, email, null, null, uid, syncedDate, null, null, null, false);
    }

    /** How many receivers are registered for this local broadcast action. */
    protected int receivers(String action) throws Exception {
        // Reads LocalBroadcastManager's private mActions map; an action with no entry counts as 0.
        List<?> records = ((Map<String, List<?>>) field(LocalBroadcastManager.getInstance(app), "mActions")).get(action);
        return records == null ? 0 : records.size();
    }

    protected static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        // Walks up the superclasses until one declares the field. If no class does, getSuperclass
        // eventually returns null and the next lookup throws NullPointerException.
        while (true) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the class given, not its superclasses; the null owner
        // reads a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
