/*
 * Runs an interview and then a live session from start to end, doing the runtime's part. It sets
 * props through their annotated setters, joins, plays remote users by calling the engine's
 * handler, and taps or calls component methods. After each step it prints what each window holds,
 * the small window's layout, any new page events and the engine's state. The interview starts with
 * permissions granted. The live session starts with them denied, so its join goes through the
 * permission request and the result callback.
 */
package io.dcloud.uniplugin;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.agora.rtc.RtcEngine;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: does the uni-app runtime's part for both components on a page of a phone 1080 pixels
 * wide, and prints after each step what a user would see and what the page got. Run it with
 * mvn -B test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HostExample {

    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private UniSDKInstance page;
    /**
     * Count of page events already printed; show advances it so that each event prints once.
     */
    private int eventsShown;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowApplication app = shadowOf(activity.getApplication());

        page = new UniSDKInstance(activity);
        Interview interview = new Interview(page, new AbsVContainer(), new AbsComponentData());
        View root = interview.getHostView();
        ViewGroup big = root.findViewById(R.id.remote_video_view_container);
        ViewGroup small = root.findViewById(R.id.local_video_view_container);
        // 200 and 300 units become 288 x 432 px on this 1080 px screen, since each unit scales by
        // 1.44.
        setProp(interview, "pWidth", 200);
        setProp(interview, "pHeight", 300);
        setProp(interview, "pTop", 40);
        setProp(interview, "pRight", 20);
        app.grantPermissions(PERMISSIONS);
        interview.join("interview-room", "example-app-id", "");
        show("Interview: join(\"interview-room\", \"example-app-id\", \"\")", big, small);

        // Calling the handler the component gave the engine plays uid 1000's first video frame
        // arriving.
        RtcEngine.current().handler.onFirstRemoteVideoDecoded(1000, 640, 480, 0);
        show("uid 1000's first frame arrives", big, small);
        small.performClick();
        show("the page taps the small window", big, small);
        RtcEngine.current().handler.onUserOffline(1000, 0);
        show("uid 1000 goes offline", big, small);
        interview.enableSound(false);
        show("enableSound(false)", big, small);
        interview.onSwitchCameraClicked(null);
        show("onSwitchCameraClicked", big, small);
        interview.hangUp(true);
        show("hangUp", big, small);
        interview.onActivityDestroy();
        show("onActivityDestroy", big, small);

        // Denied so that the live join has to ask for permissions rather than going straight to
        // the engine.
        app.denyPermissions(PERMISSIONS);
        // A fresh page and a reset cursor, so the live part prints only its own events, from index
        // 0.
        page = new UniSDKInstance(activity);
        eventsShown = 0;
        Live live = new Live(page, new AbsVContainer(), new AbsComponentData());
        ViewGroup view = live.getHostView().findViewById(R.id.remote_video_view_container);
        live.join("live-room", "example-app-id", "example-token", 42);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        show("Live: join(\"live-room\", \"example-app-id\", \"example-token\", 42) asks for "
                + String.join(", ", request.requestedPermissions), view, null);
        app.grantPermissions(PERMISSIONS);
        // The grant is made on the application first, then reported to the component as a
        // permission dialog would report it.
        live.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        show("the user grants them", view, null);
        RtcEngine.current().handler.onFirstRemoteVideoDecoded(7, 640, 480, 0);
        show("broadcaster uid 7's first frame arrives", view, null);
        RtcEngine.current().handler.onUserOffline(7, 0);
        show("uid 7 leaves", view, null);
    }

    /** Sets a prop the way the runtime does: through the setter that carries its name. */
    private static void setProp(Object component, String name, int value) throws Exception {
        // Every public method carrying the prop's name is invoked, and with none the call does
        // nothing; the int is boxed for invoke and unboxed again for an int parameter.
        for (Method method : component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(component, value);
            }
        }
    }

    private void show(String step, ViewGroup big, ViewGroup small) {
        RtcEngine engine = RtcEngine.current();
        System.out.println("\n== " + step);
        // A null small window marks the live component, whose single view is printed as "view".
        System.out.println("   " + (small == null ? "view" : "big window") + ": " + shown(big, engine));
        if (small != null) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) small.getLayoutParams();
            System.out.println("   small window: " + shown(small, engine) + ", "
                    + (small.getVisibility() == View.VISIBLE ? "visible" : "gone") + ", " + p.width + "x" + p.height
                    + " px, top " + p.topMargin + " px, right " + p.rightMargin + " px");
        }
        // Prints only the events fired since the last call.
        for (; eventsShown < page.getEvents().size(); eventsShown++) {
            Map.Entry<String, Map<String, Object>> event = page.getEvents().get(eventsShown);
            System.out.println("   event: " + event.getKey() + " " + event.getValue());
        }
        // After onActivityDestroy current() is null, which prints as none.
        System.out.println("   engine: " + (engine == null ? "none" : "channel " + engine.channel + ", token " + engine.token
                + ", uid " + engine.uid + ", muted " + engine.localAudioMuted + ", role " + engine.clientRole
                + ", profile " + engine.channelProfile + ", camera switches " + engine.cameraSwitches));
    }

    /** Which canvases a window shows; the engine is there whenever a window holds one. */
    private static String shown(ViewGroup window, RtcEngine engine) {
        List<String> names = new ArrayList<>();
        // Children that are neither canvas's view are skipped; with no children the engine is
        // never read, so this still runs once the engine is gone.
        for (int i = 0; i < window.getChildCount(); i++) {
            View child = window.getChildAt(i);
            if (engine.localCanvas != null && engine.localCanvas.view == child) {
                names.add("local camera");
            } else if (engine.remoteCanvas != null && engine.remoteCanvas.view == child) {
                names.add("uid " + engine.remoteCanvas.uid);
            }
        }
        return names.isEmpty() ? "empty" : String.join(" + ", names);
    }
}
