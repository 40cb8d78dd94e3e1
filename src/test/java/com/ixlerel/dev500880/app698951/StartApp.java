/*
 * Launches one activity of the app under Robolectric, runs the service intents it started, and
 * prints the visible non-empty texts of its view tree. Without the screen property the activity is
 * the manifest's launcher entry; with it, the named class in this package is used.
 * runStartedServices empties the started-service queue by calling each IntentService's
 * onHandleIntent on the test thread and idles the main looper after each, so posted work has run
 * before printTexts walks the views.
 */
package com.ixlerel.dev500880.app698951;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric and prints the texts its screen shows:
 * mvn -q test -Dtest=StartApp [-Dscreen=Website_1587762309_855f06ead1]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start () throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen");
        Class<? extends Activity> activityClass;
        if (screen == null) {
            // The launcher activity the manifest names.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // Takes the first match, so it needs at least one launcher activity in this package;
            // with none, get(0) throws.
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
            activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        } else {
            // The property gives a simple class name, which is resolved inside this test's own
            // package.
            activityClass = Class.forName(StartApp.class.getPackage().getName() + "." + screen).asSubclass(Activity.class);
        }
        // setup() runs the activity through create, start and resume, so its screen is laid out
        // before the texts are read.
        Activity activity = Robolectric.buildActivity(activityClass).setup().get();
        runStartedServices();
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * The host's part: each service intent the app started is handed to its IntentService, then the
     * main looper runs what was posted, until no service intent is left.
     */
    static void runStartedServices () throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // onHandleIntent is protected in IntentService, so it is reached through reflection.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Idling first runs work the activity posted, which may itself start services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Each service is created with its own intent and handles it at once; a service
            // started during handling is queued and picked up by the next loop pass.
            onHandleIntent.invoke(Robolectric.buildService(serviceClass, intent).create().get(), intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts (View view) {
        // A hidden view hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) return;
        // Prints in depth-first order, a parent's text before its children's.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
