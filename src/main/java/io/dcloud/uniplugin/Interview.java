/*
 * Provides a two-party video call view whose large container and small floating container hold the
 * local preview and the first remote user's video. The JS method join stores the channel, app id
 * and token, then sizes the small window from the pWidth, pHeight, pTop and pRight props, scaled
 * by screen width over 750. It then checks three permissions, and onRequestPermissionsResult
 * resumes if a request was needed. Next it creates the RtcEngine, configures video, puts the local
 * preview in the large container and joins. Engine callbacks, posted to the UI thread, rearrange
 * the two views and fire onRemoteOnline or onRemoteOffline. Taps on the small window swap the
 * views only while a remote user is shown.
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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.util.HashMap;
import java.util.Map;

public class Interview extends UniComponent<View> {

    /**
     * Null until the first remote video frame is decoded; set back to null when that uid goes
     * offline or the call ends.
     */
    private VideoCanvas mRemoteVideo; // 远端的纹理容器
    /**
     * Created on each startCall and set to null by endCall, so each later use needs a new
     * startCall first.
     */
    private VideoCanvas mLocalVideo;  // 本地的纹理容器
    private RelativeLayout mLocalContainer; // 本地的视频播放界面
    private RelativeLayout mRemoteContainer;// 远端的视频播放界面

    //从组件属性和join方法传递下来
    private String _channel;
    private String _appId;
    private String _token;
    /**
     * These four values are in units of 750 per screen width, and unitPx converts them to pixels;
     * they take effect only at the next join.
     */
    private int _width;
    private int _height;
    private int _top;
    private int _right;

    private static final String EVENT_REMOTE_ONLINE = "onRemoteOnline";
    private static final String EVENT_REMOTE_OFFLINE = "onRemoteOffline";

    /* 一些页面回调和监听 */
    private Context _context;
    private Activity _activity;
    private final static String TAG = Interview.class.getSimpleName();

    /* 权限相关 */
    private static final int PERMISSION_REQ_ID = 22;
    /**
     * The order matters: join checks these by index, and onRequestPermissionsResult reads
     * grantResults[0..2] in the same order.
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
     * Both callbacks post their work to the UI thread, because it adds, removes and moves views.
     */
    private final IRtcEngineEventHandler mRtcEventHandler = new IRtcEngineEventHandler() { // 引擎含有回调事件对象

        @Override
        public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
            // 远端视频解码第一帧回调与远端用户离线回调

            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //远程用户加入，在远程视频完成解码后才会调用此回调。
                    // Set before setupRemoteVideo, so taps on the small window can swap views from
                    // this point on.
                    _remoteJoin = true;
                    setupRemoteVideo(uid); //初始化远程的对象
                    // The event payload is built by makeParms, so the page gets the uid both as
                    // the signed int and as its unsigned value.
                    fireEvent(EVENT_REMOTE_ONLINE, makeParms(uid));
                }
            });

        }

        @Override
        public void onUserOffline(int uid, int reason) {
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A user other than the shown one leaving changes nothing. Otherwise the flag
                    // is cleared first, so the small window stops reacting to taps before the
                    // views are rearranged.
                    if (mRemoteVideo == null || mRemoteVideo.uid == uid) {
                        _remoteJoin = false;
                        onRemoteLeave(uid);
                    }
                    fireEvent(EVENT_REMOTE_OFFLINE, makeParms(uid));
                }
            });
        }
    };
    /**
     * endCall sets this flag and startCall clears it. While it is false, onActivityDestroy leaves
     * the channel.
     */
    private boolean mCallEnd;


    /**
     * Does no setup of its own; views are built in initComponentHostView and the engine only by
     * join.
     */
    public Interview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }


    @Override
    protected View initComponentHostView(@NonNull final Context context) {

        _context = context;
        // This cast requires the host context to be an Activity, since the scale, the permission
        // requests and the UI-thread posting all go through it.
        _activity = (Activity)context;

        View view = View.inflate(context, R.layout.interview, null);

        //根据基准750原始值，重新更新宽高
        initUnitScale();

        //初始化UI
        initUI(view);

        return view;
    }


    /**
     * Wraps the uid under "detail". realUid masks the int to an unsigned 32-bit long, so a uid of
     * -1 gives protoUid -1 and realUid 4294967295.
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

        // 切换到仅有自己 如果是小窗口 切换到大窗口
        if (mRemoteVideo != null && mRemoteContainer.indexOfChild(mRemoteVideo.view) > -1) {
            switchView(mLocalVideo);
        }

        // 远程大窗口 直接去掉就好了
        if (mRemoteVideo != null && mRemoteVideo.uid == uid) {
            removeFromParent(mRemoteVideo);
            mRemoteVideo = null;
        }

        // 小窗口容器隐藏
        mLocalContainer.setVisibility(View.GONE);

    }

    private void initUI(View view) {

        // 初始化界面容器 大窗口和小窗口
        mLocalContainer = view.findViewById(R.id.local_video_view_container);
        mRemoteContainer = view.findViewById(R.id.remote_video_view_container);
        // The listener is on the small container, so only taps on the floating window trigger a
        // swap.
        mLocalContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //当远端的用户没有加入之前，不允许切换
                if(!_remoteJoin)
                {
                    return;
                }

                onLocalContainerClick();
            }
        });
    }


    /**
     * If the given permission is missing, this requests all three at once and returns false.
     * Because join chains the checks with &&, at most one request is made per call.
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
     * The order is required: the engine must exist before it is configured, and the video settings
     * are applied before the channel is joined.
     */
    private void initEngineAndJoinChannel() {

        //接入RTC引擎初始化
        initializeEngine();
        if (mRtcEngine == null) { // creation failed and was logged
            return;
        }

        //设置RTC配置
        setupVideoConfig();

        //开始通话(设置本地视频 、 加入频道)
        startCall();
    }

    private void initializeEngine() {
        try {
            // If creation throws, the exception is only logged and mRtcEngine keeps its previous
            // value.
            mRtcEngine = RtcEngine.create(_context, _appId, mRtcEventHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void setupVideoConfig() {
        mRtcEngine.enableVideo();	// 开启视频功能
        mRtcEngine.setVideoEncoderConfiguration(new VideoEncoderConfiguration( // 设置视频编码配置
                VideoEncoderConfiguration.VD_840x480, // 视频尺寸
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,  // 帧间率 每秒15帧
                0, // 编码比特率 默认
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT// 默认竖屏
        ));
    }

    // 设置本地视频
    private void setupLocalVideo() {
        SurfaceView surface = RtcEngine.CreateRendererView(_context);	// 创建SurfaceView对象，作为设置本地视频采集和捕获时的View
        surface.setZOrderMediaOverlay(true);	// 设置是否将视图放置在单独的窗口并放置在顶部
        // The local preview starts in the large container; setupRemoteVideo moves it into the
        // small one once a remote user appears.
        mRemoteContainer.addView(surface);	// 加入到远端容器视图 默认是添加到2D坐标原始位置 然后需要自己进行调整
        // uid 0 in a VideoCanvas marks the local user.
        mLocalVideo = new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, 0);//创建本地视频视图
        mRtcEngine.setupLocalVideo(mLocalVideo); // 设置本地视图模式 该渲染将根据原始图像比例显示视频，同时填充整个视图，图像可能被裁剪。
    }

    // 设置远端视频
    private void setupRemoteVideo(int uid) {

        // 如果大窗口是自己 切换到小窗口
        if (mRemoteContainer.indexOfChild(mLocalVideo.view) > -1) {
            // When the first remote frame arrives, the local view is moved out of the large
            // container into the small one, making room for the remote view.
            switchView(mLocalVideo);
        }

        // 如果远端视图已经存在
        if (mRemoteVideo != null) {
            // Only the first remote user gets a view; a later one's first frame only runs the
            // switch above.
            return;
        }

        SurfaceView surface = RtcEngine.CreateRendererView(_context);	// 创建SurfaceView对象 作为设置远端视频时的view对象
        surface.setZOrderMediaOverlay(mRemoteContainer == mLocalContainer);	// 设置是否将视图放置在单独的窗口中 设置之后 那么图层就区分出来
        mRemoteContainer.addView(surface);	//加入远端view容器
        mRemoteVideo = new VideoCanvas(surface, VideoCanvas.RENDER_MODE_HIDDEN, uid);// 创建远端视频视图
        // Binds the remote uid's stream to the new surface, which is now the only child of the
        // large container.
        mRtcEngine.setupRemoteVideo(mRemoteVideo);

        // 显示小窗口容器
        mLocalContainer.setVisibility(View.VISIBLE);

    }

    private void joinChannel() {
        // A null or empty token is passed as null.
        if (TextUtils.isEmpty(_token)) {
            _token = null; // default, no token
        }

        mRtcEngine.joinChannel(_token, _channel, "ExtraOptionalData", 0); // 如果不指定uid 会自动帮我们生成
    }

    // 切换前置和后置摄影头
    public void onSwitchCameraClicked(View view) {
        mRtcEngine.switchCamera();
    }

    // 通话按钮 变化mCallEnd
    public void onCallClicked(View view) {
        // Toggles between the two states. startCall and endCall also set mCallEnd themselves.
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
        // Needs mRtcEngine to exist, and adds a new local surface on each call.
        setupLocalVideo(); // 设置
        joinChannel();
    }

    // 结束通话
    private void endCall() {
        mCallEnd = true;
        // Clearing the flag stops the click listener from calling switchView on the canvases
        // nulled below.
        _remoteJoin = false; // the remote view goes, so taps no longer swap
        removeFromParent(mLocalVideo);
        mLocalVideo = null;	// 恢复对象
        removeFromParent(mRemoteVideo);
        mRemoteVideo = null;	// 恢复对象
        // leaveChannel checks for a null engine, so hangUp before any join only clears the views.
        leaveChannel();
    }

    // 从父组件去掉当前
    private ViewGroup removeFromParent(VideoCanvas canvas) {
        // Returns the container the view was removed from, which switchView uses to pick the
        // direction. Returns null for a null canvas or a view with no parent.
        if (canvas != null) {
            ViewParent parent = canvas.view.getParent();	// 获取父容器
            if (parent != null) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(canvas.view);	//父容器 删除 onLocalContainerClick的时候 需要它
                return group;
            }
        }
        return null;
    }

    private void leaveChannel() {
        if (mRtcEngine != null) { // none before join has made one
            mRtcEngine.leaveChannel();
        }
    }

    // 切换两个界面  如果 远端大窗口 变成小窗口 相反也是如此
    private void switchView(VideoCanvas canvas) {
        // Example: with the local view in the large container, parent is mRemoteContainer, so it
        // is put on top as a media overlay and added to the small one. With a null canvas or a
        // detached view, parent is null and nothing is added.
        ViewGroup parent = removeFromParent(canvas); // 先去掉
        if (parent == mLocalContainer) { // 如果是从小窗转大窗才需要发生视图层级的变化
            if (canvas.view instanceof SurfaceView) {
                ((SurfaceView) canvas.view).setZOrderMediaOverlay(false);
            }
            mRemoteContainer.addView(canvas.view);

        } else if (parent == mRemoteContainer) {  // 同样需要设置
            if (canvas.view instanceof SurfaceView) {
                ((SurfaceView) canvas.view).setZOrderMediaOverlay(true);
            }
            mLocalContainer.addView(canvas.view);
        }
    }

    // 本地视图点击时
    public void onLocalContainerClick() {
        // Each view moves to the other container. With local small and remote large, local goes to
        // the large one and then remote goes to the small one, with the overlay flags keeping the
        // small window drawn on top.
        switchView(mLocalVideo);
        switchView(mRemoteVideo);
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



    ///////////////////////////////////组件属性与JS方法//////////////////////////////////////////////////////

    /// 宽度
    @UniComponentProp(name = "pWidth")
    public void setPWidth(int width){
        _width = width;

    }

    /// 高度
    @UniComponentProp(name = "pHeight")
    public void setPHeight(int height){
        _height = height;

    }

    /// 顶部
    @UniComponentProp(name = "pTop")
    public void setPTop(int top){
        _top = top;
    }

    /// 右边
    @UniComponentProp(name = "pRight")
    public void setPRight(int right){
        _right = right;
    }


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
    public void join(String channel,String appId,String token){

        _channel = channel;
        _appId = appId;
        _token = token;

        //在这里更新小窗口位置，使用最新的属性值
        updateLocalRegion();

        // Short-circuit order: the first missing permission triggers the request and stops the
        // chain, and the join then resumes in onRequestPermissionsResult.
        if (checkSelfPermission(REQUESTED_PERMISSIONS[0], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[1], PERMISSION_REQ_ID) &&
                checkSelfPermission(REQUESTED_PERMISSIONS[2], PERMISSION_REQ_ID)) {

            initEngineAndJoinChannel();
        }
    }


    public void updateLocalRegion(){

        //拿到容器实例化以后的对象
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mLocalContainer.getLayoutParams();

        layoutParams.width = unitPx(_width);
        layoutParams.height = unitPx(_height);
        layoutParams.topMargin = unitPx(_top);
        layoutParams.rightMargin = unitPx(_right);

        //更新小容器的位置
        mLocalContainer.setLayoutParams(layoutParams);
    }


    //////////////////////////重新计算宽高//////////////////////////////////////////////////////////

    //uni-app 在微信小程序 rpx的算法
    //微信小程序， 根据手机的宽度，根据750作为基准，计算 得到实际映射值
    //实际参数 * 实际设备宽度 / 750;
    private static double unitScale = 1.0;
    private int unitPx(int px){
        // Truncates toward zero: 375 × 1.44 gives 540, and 1 × 0.5 gives 0.
        return (int)(px * unitScale);
    }

    private void initUnitScale(){

        // unitScale is static, so each new component recomputes it for all instances from the
        // current screen width.
        DisplayMetrics dm = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics(dm);// 获取手机的宽度
        // It is stored as a double before dividing, so 1080 / 750 gives 1.44 and not the integer
        // 1.
        unitScale = dm.widthPixels;
        unitScale /= 750;//微信小程序 默认是基于750的基准值计算
    }

}
