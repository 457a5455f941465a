/*
 * Drives the Interview and Live components under Robolectric and plays the remote side by calling
 * the engine's kept handler directly. After each action a test reads back the public fields where
 * the engine keeps what a component asked of it, which views sit in the component's windows, and
 * which events reached the page. Each test starts with no engine and a fresh activity and page. It
 * builds its component through interview(), joinedInterview() or live(), which also store the
 * component's windows in fields for the assertions.
 */
package io.dcloud.uniplugin;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;

/** Both components on a page of a 1080 pixels wide screen, so 750-based units scale by 1.44. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ComponentsTest {

    /**
     * The three permissions a component is expected to request together; assertRequestedAll
     * compares against exactly this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Activity activity;
    private ShadowApplication app;
    private UniSDKInstance page;
    /**
     * Set by interview() or live() from the most recently built component's view, so a test that
     * builds two components inspects only the second one's windows.
     */
    private ViewGroup big;
    private ViewGroup small;

    @Before
    public void setUp() {
        // The engine lives in a static field that outlives a test; clearing it first keeps
        // assertNull(engine()) from seeing an earlier test's engine.
        RtcEngine.destroy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        app = shadowOf(activity.getApplication());
        // A new page per test, so the indices given to assertEvent count from this test's first
        // event.
        page = new UniSDKInstance(activity);
    }

    private Interview interview() {
        Interview c = new Interview(page, new AbsVContainer(), new AbsComponentData());
        View root = c.getHostView();
        big = root.findViewById(R.id.remote_video_view_container);
        small = root.findViewById(R.id.local_video_view_container);
        // Props in 750-based units; on this 1080 px screen each scales by 1.44, as the first test
        // checks.
        c.setPWidth(200);
        c.setPHeight(300);
        c.setPTop(40);
        c.setPRight(20);
        return c;
    }

    private Interview joinedInterview() {
        // Granting all permissions up front lets join go straight to the engine without a
        // permission request.
        app.grantPermissions(PERMISSIONS);
        Interview c = interview();
        c.join("room", "app-id", "");
        return c;
    }

    private Live live() {
        Live c = new Live(page, new AbsVContainer(), new AbsComponentData());
        big = c.getHostView().findViewById(R.id.remote_video_view_container);
        return c;
    }

    private static RtcEngine engine() {
        return RtcEngine.current();
    }

    /**
     * The handler the component passed to RtcEngine.create; calling it plays what a remote user
     * does in the channel.
     */
    private static IRtcEngineEventHandler remote() {
        return engine().handler;
    }

    private void assertEvent(int index, String type, int protoUid, long realUid) {
        Map.Entry<String, Map<String, Object>> event = page.getEvents().get(index);
        assertEquals(type, event.getKey());
        // Map.equals compares boxed values, so protoUid must arrive as an Integer and realUid as a
        // Long; 7 and 7L would not match.
        assertEquals(Map.of("protoUid", protoUid, "realUid", realUid), event.getValue().get("detail"));
    }

    private static void assertShows(ViewGroup window, VideoCanvas canvas) {
        // Exactly one child is required, so a window still holding the old video beside the new
        // one fails.
        assertEquals(1, window.getChildCount());
        assertSame(canvas.view, window.getChildAt(0));
    }

    private static void assertRequestedAll(PermissionsRequest request) {
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void interviewJoinConfiguresEngineShowsLocalVideoAndPlacesSmallWindow() {
        joinedInterview();
        assertEquals("app-id", engine().appId);
        assertTrue(engine().videoEnabled);
        VideoEncoderConfiguration config = engine().encoderConfiguration;
        // The interview is expected to ask for 840x480 at 15 fps in fixed portrait.
        assertEquals(840, config.dimensions.width);
        assertEquals(480, config.dimensions.height);
        assertEquals(15, config.frameRate);
        assertEquals(VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT, config.orientationMode);
        assertEquals(0, engine().localCanvas.uid);
        assertShows(big, engine().localCanvas);
        assertEquals("room", engine().channel);
        // Joined with an empty token, the engine is expected to get null rather than the empty
        // string.
        assertNull(engine().token);
        assertEquals(0, engine().uid);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) small.getLayoutParams();
        // 200 × 1.44 = 288 and 300 × 1.44 = 432.
        assertEquals(288, params.width);
        assertEquals(432, params.height);
        // 40 × 1.44 = 57.6 and 20 × 1.44 = 28.8 are expected as 57 and 28, so the fraction is
        // dropped, not rounded.
        assertEquals(57, params.topMargin);
        assertEquals(28, params.rightMargin);
    }

    @Test
    public void interviewAsksForAllPermissionsAndJoinsOnlyWhenAllAreGranted() {
        // Only two of the three are granted, yet the request is expected to list all three.
        app.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Interview c = interview();
        c.join("room", "app-id", "");
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertRequestedAll(request);
        assertNull(engine());

        // One denied entry keeps the engine unmade, as does the empty result that Android reports
        // when a request is interrupted.
        c.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});
        assertNull(engine());
        c.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertNull(engine());

        c.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("room", engine().channel);
        assertShows(big, engine().localCanvas);
    }

    @Test
    public void interviewRemoteFirstFrameFillsBigWindowOnceAndFiresOnline() {
        joinedInterview();
        VideoCanvas local = engine().localCanvas;
        // The first remote frame is expected to move local video into the small window and put the
        // remote video in the big one.
        remote().onFirstRemoteVideoDecoded(-1, 640, 480, 0);
        VideoCanvas shown = engine().remoteCanvas;
        assertEquals(-1, shown.uid);
        assertShows(big, shown);
        assertShows(small, local);
        assertEquals(View.VISIBLE, small.getVisibility());
        // realUid reads uid -1 as an unsigned 32-bit value: 2^32 - 1 = 4294967295.
        assertEvent(0, "onRemoteOnline", -1, 4294967295L);

        // A second remote user must not replace the one already shown.
        remote().onFirstRemoteVideoDecoded(2000, 640, 480, 0);
        assertSame(shown, engine().remoteCanvas);
        assertShows(big, shown);
        assertShows(small, local);
    }

    @Test
    public void interviewTapOnSmallWindowSwapsOnlyOnceRemoteIsShown() {
        joinedInterview();
        VideoCanvas local = engine().localCanvas;
        // With no remote shown, the small window is empty and a tap leaves local video in the big
        // window.
        small.performClick();
        assertShows(big, local);
        assertEquals(0, small.getChildCount());

        remote().onFirstRemoteVideoDecoded(1000, 640, 480, 0);
        // After the first frame the big window holds the remote and the small one local, so the
        // tap swaps them to local big, remote small.
        small.performClick();
        assertShows(big, local);
        assertShows(small, engine().remoteCanvas);
    }

    @Test
    public void interviewRemoteLeavingRestoresLocalVideoButOtherUidsLeaveItShown() {
        joinedInterview();
        VideoCanvas local = engine().localCanvas;
        remote().onFirstRemoteVideoDecoded(1000, 640, 480, 0);
        VideoCanvas gone = engine().remoteCanvas;
        // The shown uid leaving puts local video back in the big window, detaches the remote view
        // and hides the small window; its offline event follows the online one at index 1.
        remote().onUserOffline(1000, 0);
        assertShows(big, local);
        assertNull(gone.view.getParent());
        assertEquals(View.GONE, small.getVisibility());
        assertEvent(1, "onRemoteOffline", 1000, 1000L);

        remote().onFirstRemoteVideoDecoded(2000, 640, 480, 0);
        VideoCanvas stays = engine().remoteCanvas;
        // Uid 3000 arrives while 2000 is shown, so its leaving must not touch either window.
        remote().onFirstRemoteVideoDecoded(3000, 640, 480, 0);
        remote().onUserOffline(3000, 0);
        assertShows(big, stays);
        assertShows(small, local);
        assertEquals(View.VISIBLE, small.getVisibility());
        // The tap still swaps, so the departure of a uid that was never shown keeps the swap
        // working.
        small.performClick();
        assertShows(big, local);
    }

    @Test
    public void interviewEnableSoundMutesAndUnmutesLocalAudio() {
        Interview c = joinedInterview();
        c.enableSound(false);
        assertTrue(engine().localAudioMuted);
        c.enableSound(true);
        assertFalse(engine().localAudioMuted);
    }

    @Test
    public void interviewHangUpRemovesBothVideosAndLeaves() {
        Interview c = joinedInterview();
        remote().onFirstRemoteVideoDecoded(1000, 640, 480, 0);
        // Hanging up detaches both views and leaves the channel but keeps the engine, which is
        // read right after.
        c.hangUp(true);
        assertNull(engine().localCanvas.view.getParent());
        assertNull(engine().remoteCanvas.view.getParent());
        assertNull(engine().channel);

        // After the rejoin no remote is shown, so the tap must do nothing; hangUp is expected to
        // clear that state.
        c.join("room", "app-id", "");
        small.performClick();
        assertShows(big, engine().localCanvas);
    }

    @Test
    public void interviewCallButtonEndsThenRestartsTheCall() {
        Interview c = joinedInterview();
        VideoCanvas first = engine().localCanvas;
        c.onCallClicked(null);
        assertNull(first.view.getParent());
        assertNull(engine().channel);

        // The second press rejoins with a new local canvas rather than reattaching the detached
        // one.
        c.onCallClicked(null);
        assertNotSame(first, engine().localCanvas);
        assertShows(big, engine().localCanvas);
        assertEquals("room", engine().channel);
        c.onCallClicked(null);
        assertNull(engine().channel);
    }

    @Test
    public void interviewSwitchCameraSwitchesTheCamera() {
        joinedInterview().onSwitchCameraClicked(null);
        assertEquals(1, engine().cameraSwitches);
    }

    @Test
    public void interviewActivityDestroyLeavesAndReleasesEngine() {
        // A component that never joined has no engine; these calls are expected to return without
        // throwing.
        Interview idle = interview();
        idle.enableSound(false);
        idle.hangUp(true);
        idle.onActivityDestroy();

        Interview c = joinedInterview();
        RtcEngine used = engine();
        c.onActivityDestroy();
        // Read through the saved reference, since current() is null once the engine is destroyed.
        assertNull(used.channel);
        assertNull(engine());
    }

    @Test
    public void liveJoinsAsAudienceOnlyAfterPermissionsAreGranted() {
        Live c = live();
        c.join("show", "app-id", "token", 42);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertRequestedAll(request);
        assertNull(engine());

        c.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
        // Live joins as audience in the broadcasting profile, with video on but no local canvas.
        assertEquals(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING, engine().channelProfile);
        assertEquals(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE, engine().clientRole);
        assertTrue(engine().videoEnabled);
        assertEquals(840, engine().encoderConfiguration.dimensions.width);
        assertNull(engine().localCanvas);
        assertEquals("show", engine().channel);
        assertEquals("token", engine().token);
        // The token and uid 42 given to join are expected to reach joinChannel unchanged.
        assertEquals(42, engine().uid);
    }

    @Test
    public void liveShowsFirstBroadcasterUntilThatUidLeaves() {
        app.grantPermissions(PERMISSIONS);
        live().join("show", "app-id", "", 0);
        remote().onFirstRemoteVideoDecoded(7, 640, 480, 0);
        VideoCanvas shown = engine().remoteCanvas;
        assertEquals(7, shown.uid);
        assertShows(big, shown);
        assertEvent(0, "onRemoteOnline", 7, 7L);

        // Uid 8's arrival and leaving fire events too, though it is never shown, which puts uid
        // 7's leaving at index 3.
        remote().onFirstRemoteVideoDecoded(8, 640, 480, 0);
        assertSame(shown, engine().remoteCanvas);
        assertShows(big, shown);

        remote().onUserOffline(8, 0);
        assertShows(big, shown);
        remote().onUserOffline(7, 0);
        assertEquals(0, big.getChildCount());
        assertEvent(3, "onRemoteOffline", 7, 7L);
    }

    @Test
    public void liveCallControls() {
        app.grantPermissions(PERMISSIONS);
        Live refused = live();
        // An empty app id makes RtcEngine.create throw, so no engine exists; the calls that follow
        // are expected not to throw.
        refused.join("show", "", "", 0);
        assertNull(engine());
        refused.enableSound(false);
        refused.hangUp(true);
        refused.onActivityDestroy();

        Live c = live();
        c.join("show", "app-id", "", 0);
        remote().onFirstRemoteVideoDecoded(7, 640, 480, 0);
        c.hangUp(true);
        assertEquals(0, big.getChildCount());
        assertNull(engine().channel);

        c.join("show", "app-id", "", 0);
        remote().onFirstRemoteVideoDecoded(7, 640, 480, 0);
        c.onCallClicked(null);
        assertEquals(0, big.getChildCount());
        assertNull(engine().channel);
        // After the rejoin the view stays empty until a new first frame arrives.
        c.onCallClicked(null);
        assertEquals("show", engine().channel);
        assertEquals(0, big.getChildCount());

        c.enableSound(false);
        assertTrue(engine().localAudioMuted);
        c.onSwitchCameraClicked(null);
        assertEquals(1, engine().cameraSwitches);

        RtcEngine used = engine();
        c.onActivityDestroy();
        assertNull(used.channel);
        assertNull(engine());
    }
}
