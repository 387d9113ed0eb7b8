/*
 * Runs the app's launcher activity under Robolectric, then binds CoreService in the same process
 * and registers a callback that prints every event and reply. It sends initCore and getVersion and
 * waits up to ten seconds before printing the state. The latch opens after two counts, which come
 * from events whose owner is RESIDENT or from replies.
 */
package com.renlavex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.renlavex.singbox_flutter.CoreService;
import com.renlavex.singbox_flutter.ICoreCallback;
import com.renlavex.singbox_flutter.ICoreService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric, its host here, and prints what comes back. It is no
 * test (it asserts nothing and its name keeps it out of the suite); the README's start command
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /** Starts the activity that the manifest's launcher intent resolves to. */
    static Activity launch(Context app) throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Only this package's manifest entries are searched. With no launcher activity,
        // resolveActivity gives null and the next line throws.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
        // setup drives the activity through create, start and resume, so it is visible when
        // returned.
        return Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
    }

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("started " + launch(app).getClass().getName());

        Intent bind = new Intent(app, CoreService.class);
        // In the same process, asInterface hands back the service's own Stub, so calls run
        // directly.
        ICoreService core = ICoreService.Stub.asInterface(
                Robolectric.buildService(CoreService.class, bind).create().get().onBind(bind));
        CountDownLatch answered = new CountDownLatch(2);
        ICoreCallback callback = new ICoreCallback.Stub() {
            @Override
            public void onEvent(String event) {
                System.out.println("event: " + event);
                if (event.contains("\"owner\":\"RESIDENT\"")) answered.countDown();
            }

            @Override
            public void onResult(long id, String bodyJson) {
                System.out.println("reply " + id + ": " + bodyJson);
                answered.countDown();
            }
        };
        core.registerCallback(callback);
        // Id 0 is the form TestClient uses for verbs that get no reply, so the getVersion reply
        // with id 1 is what onResult counts.
        core.invoke(callback, 0, "initCore", null, null);
        core.invoke(callback, 1, "getVersion", null, null);
        // The await result is ignored, so the state is printed even after a timeout.
        answered.await(10, TimeUnit.SECONDS);
        System.out.println("state: " + core.getState());
    }
}
