import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): Robolectric is the host that runs the app here. This boots the app
 * and starts the one component that -Dstart names, the way Android would, then prints what came
 * back and, for a screen, saves its picture under target/. A screen is created, then started,
 * resumed and made visible only if it is not finishing, as Android does.
 *
 * -Dstart=NAME          the component's class name (simple or full), as the manifest declares it;
 *                       with none, the launcher activity
 * -Dstart.action=A      the intent's action
 * -Dstart.data=URI      the intent's data; for a provider, the URI that is queried
 * -Dstart.extras=k=v;.. string extras; k:int=5, k:long=5 and k:bool=true give other types
 * -Dstart.insert=k=v;.. for a provider: a row inserted at start.data before the query
 * -Dstart.click=ID      for a screen: the view with this id name is clicked once it is shown
 * -Dstart.bind=S,..     the services that the screen binds: each is created and bindService hands
 *                       back its binder, as Android does; the app's other services are not running,
 *                       so a bind to one of them fails (Robolectric would connect a null binder)
 * -Dstart.prefs=k=v;..  the app's default preferences, typed as the extras, written before the start
 *                       (what the startup wizard leaves: the deck wants the policy agreed, emopar on)
 * -Dstart.grant=P,..    the runtime permissions that the user has granted (android.permission.P)
 * -Dstart.debuggable    runs the app as a debug build: with no release key here, the providers that
 *                       check their caller (SignatureWhitelist) trust the app's own calls only so
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    private static final String LAUNCHER =
            "jp.co.welrirel.android.emopar.preference.LauncherActivity";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        String name = System.getProperty("start", "");
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES
                        | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
        if (name.isEmpty()) {
            name = LAUNCHER;
        }
        if (System.getProperty("start.debuggable") != null) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        }
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (Map.Entry<String, Object> pref : typedPairs("start.prefs").entrySet()) {
            Object value = pref.getValue();
            if (value instanceof Boolean) {
                prefs.putBoolean(pref.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                prefs.putInt(pref.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                prefs.putLong(pref.getKey(), (Long) value);
            } else {
                prefs.putString(pref.getKey(), (String) value);
            }
        }
        prefs.commit();
        for (String permission : System.getProperty("start.grant", "").split(",")) {
            if (!permission.isEmpty()) {
                shadowOf(app).grantPermissions("android.permission." + permission);
            }
        }
        // This device has no Custom Tabs browser: binding to one fails, as on a phone without it
        // (Robolectric would otherwise connect every bind with a null component).
        shadowOf(app).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        // The gadget viewer is another app's service, not installed here: binding it fails, as on
        // a phone without that app (Robolectric would connect a null binder).
        shadowOf(app).declareActionUnbindable(
                "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");
        ComponentInfo ci;
        List<ComponentInfo> running = new ArrayList<>();
        for (String bind : System.getProperty("start.bind", "").split(",")) {
            if (!bind.isEmpty() && (ci = find(info.services, bind)) != null) {
                bindService(ci);
                running.add(ci);
            }
        }
        for (ComponentInfo service : info.services) {
            if (!running.contains(service)) {
                shadowOf(app).declareComponentUnbindable(new ComponentName(app, service.name));
            }
        }
        if ((ci = find(info.activities, name)) != null) {
            startActivity(ci);
        } else if ((ci = find(info.services, name)) != null) {
            startService(ci);
        } else if ((ci = find(info.receivers, name)) != null) {
            sendBroadcast(ci);
        } else if ((ci = find(info.providers, name)) != null) {
            queryProvider((ProviderInfo) ci);
        } else {
            throw new IllegalArgumentException("No component " + name + " in AndroidManifest.xml");
        }
    }

    @SuppressWarnings("unchecked")
    private void bindService(ComponentInfo ci) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(ci.name);
        ComponentName component = new ComponentName(app.getPackageName(), ci.name);
        IBinder binder = Robolectric.buildService(cls).create().get().onBind(new Intent().setComponent(component));
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
    }

    private static ComponentInfo find(ComponentInfo[] infos, String name) {
        if (infos == null) {
            return null;
        }
        for (ComponentInfo ci : infos) {
            if (ci.name.equals(name) || ci.name.endsWith("." + name)) {
                return ci;
            }
        }
        return null;
    }

    private Intent intent(ComponentInfo ci) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(app.getPackageName(), ci.name));
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        String data = System.getProperty("start.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        for (Map.Entry<String, Object> extra : typedPairs("start.extras").entrySet()) {
            intent.putExtra(extra.getKey(), (Serializable) extra.getValue());
        }
        return intent;
    }

    /** The pairs of a property typed as the extras: k=v a String, k:int=5, k:long=5, k:bool=true. */
    private static Map<String, Object> typedPairs(String property) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String[] kv : pairs(property)) {
            String[] key = kv[0].split(":", 2);
            switch (key.length > 1 ? key[1] : "") {
                case "int": map.put(key[0], Integer.parseInt(kv[1])); break;
                case "long": map.put(key[0], Long.parseLong(kv[1])); break;
                case "bool": map.put(key[0], Boolean.parseBoolean(kv[1])); break;
                default: map.put(key[0], kv[1]);
            }
        }
        return map;
    }

    private static List<String[]> pairs(String property) {
        List<String[]> list = new ArrayList<>();
        for (String item : System.getProperty(property, "").split(";")) {
            int eq = item.indexOf('=');
            if (eq > 0) {
                list.add(new String[] {item.substring(0, eq).trim(), item.substring(eq + 1)});
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private void startActivity(ComponentInfo ci) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(ci.name);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, intent(ci)).create();
        Activity activity = controller.get();
        // Android starts and resumes no activity that finished in onCreate (setup() would).
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible().topActivityResumed(true);
        }
        idle();
        settle(activity);
        System.out.println("== started " + ci.name + " (finishing: " + activity.isFinishing() + ")");
        String click = System.getProperty("start.click", "");
        if (!click.isEmpty() && !activity.isFinishing()) {
            save(activity, ci.name);
            System.out.print(texts(activity));
            int id = app.getResources().getIdentifier(click, "id", app.getPackageName());
            View view = activity.findViewById(id);
            if (view == null) {
                throw new IllegalArgumentException("No view with id " + click + " on the screen");
            }
            view.performClick();
            idle();
            settle(activity);
            System.out.println("== clicked " + click + " (finishing: " + activity.isFinishing() + ")");
        }
        if (!activity.isFinishing()) {
            System.out.print(texts(activity));
            save(activity, ci.name);
        }
        printStarted();
    }

    private void startService(ComponentInfo ci) throws Exception {
        Class<? extends android.app.Service> cls =
                Class.forName(ci.name).asSubclass(android.app.Service.class);
        Robolectric.buildService(cls, intent(ci)).create().startCommand(0, 1);
        idle();
        System.out.println("== started service " + ci.name);
        printStarted();
    }

    private void sendBroadcast(ComponentInfo ci) throws Exception {
        Intent intent = intent(ci);
        // Android hands a broadcast that names its component to that component alone; Robolectric
        // hands it to every registered receiver whose filter matches, so the others' filters are
        // emptied while it is sent (Robolectric picks the receivers when the broadcast is sent).
        Map<ShadowApplication.Wrapper, IntentFilter> others = new HashMap<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (!receiver.broadcastReceiver.getClass().getName().equals(ci.name)) {
                others.put(receiver, receiver.intentFilter);
                receiver.intentFilter = new IntentFilter();
            }
        }
        app.sendBroadcast(intent);
        for (Map.Entry<ShadowApplication.Wrapper, IntentFilter> other : others.entrySet()) {
            other.getKey().intentFilter = other.getValue();
        }
        idle();
        System.out.println("== " + ci.name + " received " + intent);
        printStarted();
    }

    private void queryProvider(ProviderInfo pi) {
        String data = System.getProperty("start.data", "");
        Uri uri = Uri.parse(data.isEmpty() ? "content://" + pi.authority : data);
        List<String[]> insert = pairs("start.insert");
        if (!insert.isEmpty()) {
            ContentValues values = new ContentValues();
            for (String[] kv : insert) {
                values.put(kv[0], kv[1]);
            }
            System.out.println("== inserted " + app.getContentResolver().insert(uri, values));
        }
        System.out.println("== query " + uri);
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            if (c == null) {
                System.out.println("(no cursor)");
                return;
            }
            System.out.println(String.join(" | ", c.getColumnNames()));
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.add(String.valueOf(c.getString(i)));
                }
                System.out.println(String.join(" | ", row));
            }
            System.out.println("(" + c.getCount() + " rows)");
        }
    }

    private void printStarted() {
        ShadowApplication shadow = shadowOf(app);
        Intent next;
        while ((next = shadow.getNextStartedActivity()) != null) {
            System.out.println("   started activity " + next);
        }
        while ((next = shadow.getNextStartedService()) != null) {
            System.out.println("   started service " + next);
        }
        for (Intent sent : shadow.getBroadcastIntents()) {
            System.out.println("   sent broadcast " + sent);
        }
    }

    /**
     * The texts that the screen shows, its lists laid out in full (a list lays out only the rows that
     * fit on the screen); the screen is laid out at its own size again after.
     */
    private static String texts(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        root.layout(0, 0, width, root.getMeasuredHeight());
        StringBuilder texts = new StringBuilder();
        addTexts(root, texts);
        layOut(activity);
        return texts.toString();
    }

    private static void addTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("[").append(view.getClass().getSimpleName()).append("] ")
                    .append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Waits for the screen's own background work (the deck builds its cards off the main thread):
     * until its texts stay the same for half a second, ten seconds at most. The main looper's clock
     * moves by the time waited, so the screen's delayed messages run as on a phone.
     */
    private static void settle(Activity activity) throws InterruptedException {
        String shown = texts(activity);
        for (int same = 0, i = 0; same < 5 && i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String now = texts(activity);
            same = now.equals(shown) ? same + 1 : 0;
            shown = now;
        }
    }

    private static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        return root;
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = layOut(activity);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + name.substring(name.lastIndexOf('.') + 1) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture " + file.getAbsolutePath());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
