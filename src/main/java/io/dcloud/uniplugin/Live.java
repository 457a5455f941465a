/*
 * Provides a viewer that only receives video: it joins a live-broadcasting channel in the audience
 * role and shows the first remote user's video in a single container. The JS method join stores
 * the channel, app id, token and uid, then checks three permissions, and
 * onRequestPermissionsResult resumes if a request was needed. Next it creates the RtcEngine, sets
 * the profile, role and video, and joins with the given uid. Engine callbacks, posted to the UI
 * thread, add the remote view when its first frame decodes and remove it when that user leaves.
 * Both callbacks fire onRemoteOnline or onRemoteOffline to the page.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.HashMap;
import java.util.Map;

public class Live extends UniComponent<View> {

    /**
     * Null until the first remote frame is decoded; set back to null when that uid goes offline or
     * the call ends.
     */
    private VideoCanvas mRemoteVideo; // 远端的纹理容器
    private RelativeLayout mRemoteContainer;// 远端的视频播放界面


    //从join方法传递下来
    private String _channel;
    private String _appId;
    private String _token;
    /**
     * Passed unchanged to joinChannel; 0 lets the engine assign the uid.
     */
    private int _uid;

    private static final String EVENT_REMOTE_ONLINE = "onRemoteOnline";
    private static final String EVENT_REMOTE_OFFLINE = "onRemoteOffline";

    /* 一些页面回调和监听 */
    private Context _context;
    private Activity _activity;
    private final static String TAG = Live.class.getSimpleName();

    /* 权限相关 */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * The order matters: onRequestPermissionsResult reads grantResults[0..2] in this order.
     */
    private static final String[] REQUESTED_PERMISSIONS = { // 指定要获取的权限
            Manifest.permission.RECORD_AUDIO,               // 录音权限
            Manifest.permission.CAMERA,                     // 相机权限
            Manifest.permission.WRITE_EXTERNAL_STORAGE      // 存储权限
    };

    /* 标识远端用户已经加入 */
    private boolean _remoteJoin = false;

    /* RTC 引擎对象 */
    private RtcEngine mRtcEngine;

    /**
     * Both callbacks post their work to the UI thread, because they add or remove views.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() { // 引擎含有回调事件对象

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // 远端视频解码第一帧回调与远端用户离线回调

            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //远程用户加入，在远程视频完成解码后才会调用此回调。
                    _remoteJoin = true;
                    setupRemoteVideo(uid); //初始化远程的对象
                    fireEvent(EVENT_REMOTE_ONLINE, makeParms(uid));
                }
            });

        }

        @Override
        public void onUserOffline(int uid, int reason) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _remoteJoin = false;
                    // The view is removed only when the leaving uid is the one shown, but the
                    // offline event below fires for every user who leaves.
                    onRemoteLeave(uid);
                    fireEvent(EVENT_REMOTE_OFFLINE, makeParms(uid));
                }
            });
        }
    };
    private boolean mCallEnd;


    /**
     * Does no setup of its own; the container is found in initComponentHostView and the engine is
     * created only by join.
     */
    public Live(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }


    @Override
    protected View initComponentHostView(@NonNull final Context context) {

        _context = context;
        // This cast requires the host context to be an Activity, used for permission requests and
        // UI-thread posting.
        _activity = (Activity)context;

        View view = View.inflate(context, R.layout.live, null);

        initUI(view);

        return view;
    }

    /**
     * Example: uid -1 gives protoUid -1 and realUid 4294967295, its unsigned 32-bit value.
     */
    private Map<String, Object> makeParms(int uid)
    {
        Map<String, Object> state = new HashMap<>();

        Map<String, Object> detail = new HashMap<>();
        detail.put("protoUid", uid);
        detail.put("realUid", uid & 0xffffffffL);

        state.put("detail", detail);

        return state;
    }

    private void onRemoteLeave(int uid) {
        // 远程大窗口 直接去掉就好了
        if (mRemoteVideo != null && mRemoteVideo.uid == uid) {
            removeFromParent(mRemoteVideo);
            mRemoteVideo = null;
        }
    }

    private void initUI(View view) {

        // 初始化界面容器 只包括远端的大窗口
        mRemoteContainer = view.findViewById(R.id.remote_video_view_container);
    }


    /**
     * Requests all three permissions whenever the given one is missing, and returns false.
     */
    private boolean checkSelfPermission(String permission, int requestCode) {
        // 检查是否已经明确授权这些权限
        if (ContextCompat.checkSelfPermission(_context, permission) != PackageManager.PERMISSION_GRANTED) { // selfPermission 不同意
            ActivityCompat.requestPermissions(_activity, REQUESTED_PERMISSIONS, requestCode);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 检查是否授予了全部所需权限，否则输出日志。
        if (requestCode == PERMISSION_REQ_ID) {
            // grantResults follow the order of REQUESTED_PERMISSIONS, and are empty when the request
            // was interrupted. All three must be granted; otherwise nothing joins and only a log
            // line is written.
            if (grantResults.length == REQUESTED_PERMISSIONS.length
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED// 全部同意
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED
                    && grantResults[2] == PackageManager.PERMISSION_GRANTED) {

                initEngineAndJoinChannel();
                return;
            }

            Log.d("",
                    "Need permissions " + Manifest.permission.RECORD_AUDIO + "/" + Manifest.permission.CAMERA + "/" + Manifest.permission.WRITE_EXTERNAL_STORAGE);

        }
    }

    /**
     * The engine must exist before the profile and role are set, and those are set before
     * startCall joins.
     */
    private void initEngineAndJoinChannel() {

        //接入RTC引擎初始化
        initializeEngine();
        if (mRtcEngine == null) { // creation failed and was logged
            return;
        }

        //设置RTC配置
        setupVideoConfig();

        //开始通话(加入频道)
        startCall();
    }

    private void initializeEngine() {
        try {
            // A failure is only logged; mRtcEngine keeps its previous value.
            mRtcEngine = RtcEngine.create(_context, _appId, mRtcEventHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void setupVideoConfig() {
        mRtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        // The audience role receives streams and does not publish, which is why no local view is
        // set up here.
        mRtcEngine.setClientRole(IRtcEngineEventHandler.ClientRole.CLIENT_ROLE_AUDIENCE);
        mRtcEngine.enableVideo(); // 开启视频功能
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration( // 设置视频编码配置
                VideoEncoderConfiguration.VD_840x480, // 视频尺寸
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,  // 帧间率 每秒15帧
                0, // 编码比特率 默认
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT// 默认竖屏
        ));
    }

    private void setupRemoteVideo(int uid) {

        // 如果远端视图已经存在
        if (mRemoteVideo != null) {
            return;
        }

        SurfaceView surface = RtcEngine.CreateRendererView(_context);	// 创建SurfaceView对象 作为设置远端视频时的view对象
        mRemoteContainer.addView(surface);	//加入远端view容器
        mRemoteVideo = new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid);// 创建远端视频视图
        mRtcEngine.setupRemoteVideo(mRemoteVideo);

    }

    private void joinChannel() {
        // A null or empty token is passed as null.
        if (TextUtils.isEmpty(_token)) {
            _token = null; // default, no token
        }

        mRtcEngine.joinChannel(_token, _channel, "ExtraOptionalData", _uid); // 如果不指定uid 会自动帮我们生成
    }

    // 切换前置和后置摄影头
    public void onSwitchCameraClicked(View view) {
        // Needs the engine that join creates.
        mRtcEngine.switchCamera();
    }

    // 通话按钮 变化mCallEnd
    public void onCallClicked(View view) {
        // Toggles the call state; startCall rejoins with the stored channel, token and uid.
        if (mCallEnd) {
            startCall();
            mCallEnd = false;
        } else {
            endCall();
            mCallEnd = true;
        }
    }

    // 开始通话
    private void startCall() {
        mCallEnd = false;
        // Needs mRtcEngine to exist. Unlike a call with a preview, no local view is created, so
        // this only joins.
        joinChannel();
    }

    // 结束通话
    private void endCall() {
        mCallEnd = true;
        // Removes the remote view first, so a rejoin gets a new one at the next first-frame
        // callback.
        removeFromParent(mRemoteVideo);
        mRemoteVideo = null;	// 恢复对象
        leaveChannel();
    }

    // 从父组件去掉当前
    private ViewGroup removeFromParent(VideoCanvas canvas) {
        // Returns the container the view was removed from, or null for a null canvas or a detached
        // view.
        if (canvas != null) {
            ViewParent parent = canvas.view.getParent();	// 获取父容器
            if (parent != null) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(canvas.view);	//父容器 删除
                return group;
            }
        }
        return null;
    }

    private void leaveChannel() {
        // Skipped when no engine was ever created, so hangUp before join only clears the view.
        if (mRtcEngine != null) { // none before join has made one
            mRtcEngine.leaveChannel();
        }
    }

    @Override
    public void onActivityResume() {
        Log.d(TAG, "onActivityResume");
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        Log.d(TAG, "onActivityPause");
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        Log.d(TAG, "onActivityDestroy");
        super.onActivityDestroy();
        // leaveChannel is skipped after endCall has already left; the static RtcEngine.destroy
        // then runs either way.
        if (!mCallEnd) {
            leaveChannel();
        }

        RtcEngine.destroy();
    }



    ///////////////////////////////////JS方法//////////////////////////////////////////////////////


    //是否发送本地语音
    @UniJSMethod
    public void enableSound(boolean isOn){

        if (mRtcEngine != null) { // none before join has made one
            mRtcEngine.muteLocalAudioStream(!isOn); // 参数含义与传入值相反
        }

    }

    //结束通话
    @UniJSMethod
    public void hangUp(boolean isOn){

        // isOn is ignored; this always ends the call.
        endCall();

    }

    //进入频道
    @UniJSMethod
    public void join(String channel,String appId,String token,int uid){

        _channel = channel;
        _appId = appId;
        _token = token;
        _uid = uid;

        // Short-circuit order: the first missing permission triggers the request and stops the
        // chain, and the join then resumes in onRequestPermissionsResult.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {

            initEngineAndJoinChannel();
        }
    }
}
