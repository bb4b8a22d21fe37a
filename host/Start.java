import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.ArrayList;
import java.util.HashMap;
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
        for (String[] kv : pairs("start.extras")) {
            String key = kv[0];
            String type = "";
            int colon = key.indexOf(':');
            if (colon >= 0) {
                type = key.substring(colon + 1);
                key = key.substring(0, colon);
            }
            switch (type) {
                case "int": intent.putExtra(key, Integer.parseInt(kv[1])); break;
                case "long": intent.putExtra(key, Long.parseLong(kv[1])); break;
                case "bool": intent.putExtra(key, Boolean.parseBoolean(kv[1])); break;
                default: intent.putExtra(key, kv[1]);
            }
        }
        return intent;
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
        System.out.println("== started " + ci.name + " (finishing: " + activity.isFinishing() + ")");
        String click = System.getProperty("start.click", "");
        if (!click.isEmpty() && !activity.isFinishing()) {
            save(activity, ci.name);
            printTexts(activity.getWindow().getDecorView(), "");
            int id = app.getResources().getIdentifier(click, "id", app.getPackageName());
            View view = activity.findViewById(id);
            if (view == null) {
                throw new IllegalArgumentException("No view with id " + click + " on the screen");
            }
            view.performClick();
            idle();
            System.out.println("== clicked " + click + " (finishing: " + activity.isFinishing() + ")");
        }
        if (!activity.isFinishing()) {
            printTexts(activity.getWindow().getDecorView(), "");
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

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + "[" + view.getClass().getSimpleName() + "] "
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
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
