/*
 * Runs the app end to end on a Robolectric host, the way a user would. It first sets up the host:
 * media clips get a fixed duration and a billing bind is answered by a locally built service. Then
 * it opens the launcher activity and, for each name in the click property, finds a view or list
 * row in the top window or its dialogs, clicks it and calls settle. settle keeps the run going by
 * advancing the main looper and then building, one per round, the services and activities the app
 * asked to start, so those starts are carried out rather than only recorded. The activities and
 * services fields hold what was built, and windows, find, click and writePng all read the same
 * activity stack and shown dialogs, ending with a printed view tree and a PNG of the screen.
 */
package run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.android.vending.billing.InAppBillingService;

/**
 * Starts the app as a user would, playing the host: opens the launcher activity of the manifest,
 * clicks the views named in -Dclick (id names or shown texts, comma separated), starts the services
 * and activities that the app asks for, advances time by -Dadvance milliseconds after each step,
 * prints the view tree of the screen and writes it to -Dpng. Run: mvn -q test -Dtest=AppRunner
 * -Dclick=... Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {
    /**
     * Every activity built, oldest first. Finished ones stay in the list, so code that needs the
     * current screen walks from the end and skips those that are finishing.
     */
    private final List<Activity> activities = new ArrayList<>();
    /**
     * One controller per service class, so a second start of the same class reaches the existing
     * instance instead of creating a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();

    /**
     * The host stubs are set before the first activity starts, so they are already in place for
     * whatever the launched code does.
     */
    @Test
    public void run() throws Exception {
        // The host's media player knows every clip, and the store's billing service answers binds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A bind with this intent gets the IBinder of a locally built InAppBillingService,
        // registered under that service's component name.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()),
                Robolectric.buildService(InAppBillingService.class, bind).create().get().onBind(bind));
        // An implicit intent: resolve matches it through the package manager and keeps the match
        // only if it is in the app's own package.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        startActivity(launcher);
        // Settling here runs the starts requested while the launcher was created, so the first
        // click sees the screen they led to.
        settle();
        // An unset property gives one empty name, which is skipped, and so does an empty entry as
        // in "a,,b". Names are not trimmed, so "a, b" looks for " b".
        for (String name : System.getProperty("click", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            View view = find(name);
            // Because of the short-circuit, clickListItem runs only when find returned null, and
            // it clicks the row itself. Only a view found by find is clicked below.
            boolean clicked = view != null || clickListItem(name);
            System.out.println("click " + name + (clicked ? "" : ": not found"));
            if (view != null) {
                click(view);
            }
            // Settles after every name, found or not, so the next lookup sees the screen that the
            // click led to.
            settle();
        }
        for (View root : windows()) {
            print(root, "");
        }
        writePng(System.getProperty("png", "target/screen.png"));
    }

    /** Starts what the app asked for and advances the clock, until nothing more is asked. */
    private void settle() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long advance = Long.parseLong(System.getProperty("advance", "1000"));
        // At most 20 rounds, each advancing the clock by advance ms (1000 by default). A run that
        // keeps starting things therefore ends after 20 simulated seconds, or 10 s with advance
        // set to 500.
        for (int round = 0; round < 20; round++) {
            try {
                // A failure while the looper runs is printed and the round goes on, so one
                // crashing callback does not end the whole run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advance));
            } catch (RuntimeException e) {
                System.out.println("failed: " + e); // e.g. a voice dialog with no speech engine on this host
            }
            // Both queues are read every round, and at most one service and one activity are
            // started per round. Further queued intents wait for later rounds.
            Intent service = app.getNextStartedService();
            Intent activity = app.getNextStartedActivity();
            if (service == null && activity == null) {
                return;
            }
            if (service != null) {
                startService(service);
            }
            if (activity != null) {
                startActivity(activity);
            }
        }
    }

    /** The app's class that the intent names or resolves to; null for other apps' components. */
    private Class<?> resolve(Intent intent, boolean service) throws ClassNotFoundException {
        String name = null;
        // An explicit component is taken as it is, even if it names another package. Class.forName
        // then throws ClassNotFoundException if that class is not on the test classpath.
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            // For an implicit intent, name stays null unless the resolved component belongs to
            // this app's package.
            ResolveInfo info = service ? pm.resolveService(intent, 0) : pm.resolveActivity(intent, 0);
            if (info != null && RuntimeEnvironment.getApplication().getPackageName().equals(
                    service ? info.serviceInfo.packageName : info.activityInfo.packageName)) {
                name = service ? info.serviceInfo.name : info.activityInfo.name;
            }
        }
        if (name == null) {
            System.out.println("outside the app: " + intent);
            return null;
        }
        return Class.forName(name);
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        Class<?> cls = resolve(intent, true);
        if (cls == null) {
            return;
        }
        System.out.println("service " + cls.getName() + " " + intent.getExtras());
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create runs onCreate only when the class is first seen.
            controller = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
            services.put(cls, controller);
        }
        // Each start delivers the intent with flags 0 and start id 1, so the start id does not
        // grow from one start to the next.
        controller.withIntent(intent).startCommand(0, 1);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) throws Exception {
        Class<?> cls = resolve(intent, false);
        if (cls == null) {
            return;
        }
        System.out.println("activity " + cls.getName() + " " + intent.getExtras());
        Activity started;
        try {
            // setup drives the activity through create, start, postCreate, resume and visible. A
            // crash in any of these is printed, and the activity is then left out of the stack.
            started = Robolectric.buildActivity((Class<? extends Activity>) cls, intent).setup().get();
        } catch (RuntimeException e) {
            System.out.println("activity " + cls.getName() + " failed: " + e);
            return;
        }
        // An activity that finished during setup is treated as one returning a result. Its code
        // and data go to the newest activity that is not finishing, with the starting intent
        // passed as the request. For example, a screen that calls finish in onCreate hands its
        // result to the screen below it.
        for (int i = activities.size() - 1; started.isFinishing() && i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                // hands a result back to the activity that asked for it
                shadowOf(activities.get(i)).receiveResult(intent, shadowOf(started).getResultCode(),
                        shadowOf(started).getResultIntent());
                break;
            }
        }
        // The activity is added even when it is finishing. windows and the result lookup above
        // both skip such entries.
        activities.add(started);
    }

    /** The top activity's window, then the dialogs shown over it. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        // Only the newest activity that is not finishing counts as the screen. If every activity
        // is finishing, only dialogs are returned.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                roots.add(activities.get(i).getWindow().getDecorView());
                break;
            }
        }
        // Dialogs follow in the order the shadow recorded them, and only those still showing are
        // included.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    private View find(String name) {
        List<View> roots = windows();
        // Roots are searched from the last one back, so a view in a dialog on top wins over one
        // with the same name in the activity below.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = find(roots.get(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private View find(View view, String name) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A view matches by its resource entry name, if its id is positive, or by its exact shown
        // text. The search is depth first, and the first match in child order wins.
        if (view.getId() > 0 && name.equals(idName(view))
                || view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks an enabled row of a list that shows the name, also a row scrolled out of sight. */
    private boolean clickListItem(String name) {
        List<View> lists = new ArrayList<>();
        for (View root : windows()) {
            collectLists(root, lists);
        }
        for (View view : lists) {
            AbsListView list = (AbsListView) view;
            // Every adapter position is checked, not only the children attached to the list. Each
            // row is built fresh by the adapter with no recycled view, so rows scrolled out of
            // sight are found too.
            for (int position = 0; position < list.getCount(); position++) {
                View row = list.getAdapter().getView(position, null, (ViewGroup) list);
                // Disabled positions are passed over even when their text matches.
                if (list.getAdapter().isEnabled(position) && find(row, name) != null) {
                    // The item click goes through the list, using the freshly built row rather
                    // than a child shown on screen.
                    list.performItemClick(row, position, list.getItemIdAtPosition(position));
                    return true;
                }
            }
        }
        return false;
    }

    private static void collectLists(View view, List<View> lists) {
        // A visible list is collected, and its children are not walked further.
        if (view instanceof AbsListView && view.getVisibility() == View.VISIBLE) {
            lists.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLists(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** A list row is clicked through its list; any other view through itself or a clickable parent. */
    private void click(View view) {
        // Walks up from the found view and checks each step in turn. If the step's parent is an
        // AdapterView, the step is clicked as an item at its position; otherwise, if the step is
        // clickable, it gets the click. For example, a plain TextView inside a ListView row ends
        // up clicking the row as an item.
        for (View v = view; v != null && v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
        // If no adapter parent and no clickable view is met up to the root, the view itself gets
        // performClick.
        view.performClick();
    }

    private static String idName(View view) {
        try {
            // Any lookup failure gives an empty name. run skips empty names, so this fallback
            // never matches in find.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }

    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            line.append(" #").append(idName(view));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        System.out.println(line);
        // Children of gone or invisible groups are not printed, just as find never reaches them.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private void writePng(String path) throws Exception {
        List<View> roots = windows();
        if (roots.isEmpty()) {
            return;
        }
        View screen = roots.get(0);
        // Width and height are kept at least 1, since createBitmap rejects a size of 0, as for a
        // decor view that was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (View dialog : roots.subList(1, roots.size())) {
            // Each dialog first dims everything drawn so far with black at alpha 96 of 255, then
            // is drawn centred. For a 1080 px wide screen and a 900 px wide dialog, the left
            // offset is (1080 - 900) / 2 = 90.
            canvas.drawColor(Color.argb(96, 0, 0, 0));
            // save and restore keep each translate to its own dialog, so offsets do not add up
            // across dialogs.
            canvas.save();
            canvas.translate((bitmap.getWidth() - dialog.getWidth()) / 2f, (bitmap.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + path);
    }
}
