/*
 * Drives the camera scanning screen: it shows the live preview, animates a scan line, lets the
 * user pick a scan mode, and routes each decoded result to a web page, the system viewer or a text
 * result screen. Camera2Manager owns the preview and torch, and ScanManager owns decoding. Every
 * callback (scan result, compatibility check, delayed restart) is posted to the single handler, so
 * result handling runs on the main thread. A scan result is accepted only while pendingResults is
 * empty; restartScan clears it and asks ScanManager to scan again. onResume opens the camera and
 * schedules that restart, and onPause cancels it and closes everything in reverse order.
 */
package com.priberio.sdk.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixletra.lib.camera.CameraManager;
import com.priberio.camera2.Camera2Manager;
import com.priberio.camera2.R;
import com.priberio.camera2.view.AutoFitTextureView;
import com.priberio.sdk.CodeType;
import com.priberio.sdk.ScanManager;
import com.priberio.sdk.ScanType;
import com.priberio.sdk.callback.IntegerCallback;
import com.priberio.sdk.callback.ScanCheckListener;
import com.priberio.sdk.callback.ScanListener;
import com.priberio.sdk.common.Constants;
import com.priberio.sdk.network.HttpDataAsynHelper;
import com.priberio.sdk.util.MyToastUtil;
import com.priberio.sdk.util.ViewUtils;
import com.priberio.sdk.util.log.Mylog;
import com.priberio.sdk.util.setting.SettingManager;

import java.util.ArrayList;
import java.util.Locale;

public class ScanningActivity extends Activity implements View.OnClickListener {

    private final String TAG = ScanningActivity.class.getSimpleName();
    private AutoFitTextureView textureView;
    private RelativeLayout flashButton, focusTimeButton, zoomButton;//闪光按钮,自动聚焦按钮,变焦按钮
    private ToggleButton queryButton;//查询模式按钮
    private ToggleButton checkCodeButton;//验码模式按钮
    private ToggleButton qrCodeButton;//只带二维码或者条码
    private TextView titleView;
    private ToggleButton helpButton, backButton;//帮助按钮,退出按钮
    private ImageView scanLine;//扫描动效
    private TranslateAnimation scanAnimation;//动效动画
    /**
     * One-shot gate for scan results: onScan ignores any result that arrives while this list is
     * non-empty, and restartScan empties it, so only one result is handled per scan round.
     */
    private ArrayList<Integer> pendingResults = new ArrayList<Integer>();
    /**
     * Both values are in milliseconds; animationDuration also sets the delay before the first
     * restartScan in onResume.
     */
    private final int animationDuration = 1500, stayDuration = 1500;//动画播放时长，停留时长
    /**
     * Both dialogs are built lazily on first show and reused, each wrapping the view inflated once
     * in initViews.
     */
    private AlertDialog codeCopyDialog = null;
    private View codeCopyDialogView = null;//扫码结果提示dialog
    private RelativeLayout codeCopyAcceptButton;
    private AlertDialog incompatibleDialog = null;
    private View incompatibleDialogView;//机型不兼容提示dialog
    private ImageButton closeIncompatibleButton;//弹出框中的关闭按钮
    private TextView goToHelpView;//go to help center
    /**
     * Created on first toggle and kept; onPause dismisses them if they are showing.
     */
    private PopupWindow focusTimePopup, zoomPopup;//焦距调整 ,变焦调整

    /**
     * Maps each Surface rotation constant to a degree value, filled once in the static block
     * below.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * The screen is kept on while scanning. The listener is registered before any scan can start,
     * so no result is missed. The compatibility check returns asynchronously and reaches the UI
     * through the handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.sdk_qr_scan);
        initViews();
        ScanManager.getInstance().registerScanListener(scanListener);
        startScanAnimation();
        checkModelCompatibility();
    }

    /**
     * The animation is created on the first call only; later calls reattach and restart the same
     * instance. It moves the line from half the parent height above its place to half below over
     * 1500 ms, then reverses, forever, so one full sweep down and back takes 3000 ms.
     */
    private void startScanAnimation() {
        if (null == scanAnimation) {
            //纵向相对父控件从-0.5移动到0.5
            scanAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_PARENT, -0.5f, Animation.RELATIVE_TO_PARENT, 0.5f);
            //将扫描线的外层框由隐藏设置为可见化
            scanLine.setVisibility(View.VISIBLE);
            //设置动画时长
            scanAnimation.setDuration(animationDuration);
            //设置动画循环次数
            scanAnimation.setRepeatCount(Animation.INFINITE);
            //设置动画播放的模式
            scanAnimation.setRepeatMode(Animation.REVERSE);
            scanAnimation.setInterpolator(new LinearInterpolator());
        }
        //设置动画效果
        scanLine.setAnimation(scanAnimation);
        //开始播放动画
        scanAnimation.startNow();
    }


    /**
     * The background thread is started before openCamera, which uses it. If the texture is not
     * ready yet, opening waits for onSurfaceTextureAvailable instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //开启后台线程
        Camera2Manager.getInstance().startBackgroundThread();
        if (textureView.isAvailable()) {
            Camera2Manager.getInstance().openCamera(this, textureView, textureView.getWidth(), textureView.getHeight());
            flashButton.setBackgroundResource(R.drawable.btn_scan_backgroud_press);
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
        // The first scan starts 1500 ms after resume through MSG_RESTART_SCAN; onPause removes
        // this message if the activity leaves before it fires.
        handler.sendEmptyMessageDelayed(MSG_RESTART_SCAN, animationDuration);
    }


    /**
     * Teardown runs in the reverse order of onResume: scanning stops, then the camera closes, then
     * its background thread stops. The torch and button look are reset so the next resume starts
     * with the light off.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeMessages(MSG_RESTART_SCAN);
        ScanManager.getInstance().stopScan();
        Camera2Manager.getInstance().closeCamera();
        Camera2Manager.getInstance().stopBackgroundThread();
        // Closing the result dialog here also calls restartScan, but only when the dialog was
        // actually showing.
        showCodeCopyDialog(false);
        setFlashLight(false);
        flashButton.setBackgroundResource(R.drawable.btn_scan_backgroud_normal);
        dismissFocusTimePopup();
        dismissZoomPopup();
    }

    /**
     * Pairs with the registration in onCreate, so ScanManager keeps no reference to this finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ScanManager.getInstance().unRegisterScanListener(scanListener);
    }

    /**
     * Dispatches every click registered in initViews, including the buttons inside the two dialog
     * views, by view id.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.camera_flash_btn) {
            // The button's selected flag mirrors the torch state set by setFlashLight, so it
            // decides whether this click turns the light on or off.
            if (flashButton.isSelected()) {
                setFlashLight(false);
                flashButton.setBackgroundResource(R.drawable.btn_scan_backgroud_normal);
            } else {
                setFlashLight(true);
                flashButton.setBackgroundResource(R.drawable.btn_scan_backgroud_press);
            }
        } else if (view.getId() == R.id.rl_focus_time_press) {
            // While selected, a click only resets the background; the selected flag is cleared by
            // the popup's dismiss listener when the popup closes.
            if (focusTimeButton.isSelected()) {
                focusTimeButton.setBackgroundResource(R.drawable.btn_scan_backgroud_normal);
            } else {
                toggleFocusTimePopup();
                focusTimeButton.setSelected(true);
                focusTimeButton.setBackgroundResource(R.drawable.btn_scan_backgroud_press);
            }
        } else if (view.getId() == R.id.rl_zooms_press) {
            if (zoomButton.isSelected()) {
                zoomButton.setBackgroundResource(R.drawable.btn_scan_backgroud_normal);
            } else {
                toggleZoomPopup();
                zoomButton.setSelected(true);
                zoomButton.setBackgroundResource(R.drawable.btn_scan_backgroud_press);
            }
        } else if (view.getId() == R.id.tbtn_query) {
            selectQueryMode();
        } else if (view.getId() == R.id.tbtn_check_code) {
            selectCheckCodeMode();
        } else if (view.getId() == R.id.tbtn_qr_code) {
            selectQrCodeMode();
        } else if (view.getId() == R.id.rl_help_btn) {
            openHelp();
        } else if (view.getId() == R.id.back_btn) {
            finish();
        } else if (view.getId() == R.id.btn_close_incompatible_view) {
            showIncompatibleDialog(false);
        } else if (view.getId() == R.id.code_copy_dialog_accpet_btn) {
            showCodeCopyDialog(false);
        } else if (view.getId() == R.id.btn_go_to_help) {
            openHelp();
        }
    }

    private void onPreviewSurfaceCreated() {
    }

    /**
     * Every view the click handler relies on is looked up and given this activity as its listener.
     * The dialog layouts are inflated here once without a parent, so later shows only wrap these
     * same views.
     */
    private void initViews() {
        flashButton = (RelativeLayout) findViewById(R.id.camera_flash_btn);
        focusTimeButton = (RelativeLayout) findViewById(R.id.rl_focus_time_press);
        zoomButton = (RelativeLayout) findViewById(R.id.rl_zooms_press);
        queryButton = (ToggleButton) findViewById(R.id.tbtn_query);
        qrCodeButton = (ToggleButton) findViewById(R.id.tbtn_qr_code);
        checkCodeButton = (ToggleButton) findViewById(R.id.tbtn_check_code);
        titleView = (TextView) findViewById(R.id.tv_title);
        helpButton = (ToggleButton) findViewById(R.id.rl_help_btn);
        backButton = (ToggleButton) findViewById(R.id.back_btn);
        scanLine = (ImageView) findViewById(R.id.test_capture_scan_line);
        textureView = (AutoFitTextureView) findViewById(R.id.capture_preview);

        codeCopyDialogView = LayoutInflater.from(this).inflate(R.layout.code_copy_dialog_view, null);
        if (null != codeCopyDialogView) {
            codeCopyAcceptButton = (RelativeLayout) codeCopyDialogView.findViewById(R.id.code_copy_dialog_accpet_btn);
            codeCopyAcceptButton.setOnClickListener(this);
        }
        incompatibleDialogView = LayoutInflater.from(this).inflate(R.layout.incompatible_dialog_view, null);
        if (null != incompatibleDialogView) {
            closeIncompatibleButton = (ImageButton) incompatibleDialogView.findViewById(R.id.btn_close_incompatible_view);
            goToHelpView = (TextView) incompatibleDialogView.findViewById(R.id.btn_go_to_help);
            closeIncompatibleButton.setOnClickListener(this);
            goToHelpView.setOnClickListener(this);
        }
        flashButton.setOnClickListener(this);
        focusTimeButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        queryButton.setOnClickListener(this);
        qrCodeButton.setOnClickListener(this);
        checkCodeButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    /**
     * Keeps flashButton's selected flag in step with the torch: true only after openLight, false
     * after offLight or when no camera manager instance exists.
     */
    private void setFlashLight(boolean on) {
        if (null == Camera2Manager.getInstance()) {
            flashButton.setSelected(false);
            return;
        }
        if (on) {
            if (null != Camera2Manager.getInstance()) {
                Camera2Manager.getInstance().openLight();
                flashButton.setSelected(true);
            }
        } else {
            if (null != Camera2Manager.getInstance()) {
                Camera2Manager.getInstance().offLight();
                flashButton.setSelected(false);
            }
        }
    }

    /**
     * Query mode: the PRIBERIO_CODE code type with the SCAN_CODE scan type. The three mode toggles
     * are kept mutually exclusive, and the title follows the mode.
     */
    private void selectQueryMode() {
        if (null != ScanManager.getInstance()) {
            ScanManager.getInstance().setCodeType(CodeType.PRIBERIO_CODE.value);
            ScanManager.getInstance().setScanType(ScanType.SCAN_CODE.value);
        }
        queryButton.setChecked(true);
        qrCodeButton.setChecked(false);
        checkCodeButton.setChecked(false);
        titleView.setText(getString(R.string.string_scan));
    }

    /**
     * Check-code mode keeps the PRIBERIO_CODE code type but switches the scan type to CHECK_CODE.
     */
    private void selectCheckCodeMode() {
        queryButton.setChecked(false);
        qrCodeButton.setChecked(false);
        checkCodeButton.setChecked(true);
        titleView.setText(getString(R.string.string_check_code));
        if (null != ScanManager.getInstance()) {
            ScanManager.getInstance().setCodeType(CodeType.PRIBERIO_CODE.value);
            ScanManager.getInstance().setScanType(ScanType.CHECK_CODE.value);
        }
    }

    /**
     * QR or barcode mode pairs the QR_CODE code type with the SCAN_CODE scan type.
     */
    private void selectQrCodeMode() {
        if (null != ScanManager.getInstance()) {
            ScanManager.getInstance().setCodeType(CodeType.QR_CODE.value);
            ScanManager.getInstance().setScanType(ScanType.SCAN_CODE.value);
        }
        titleView.setText(getString(R.string.string_barcode_and_qrcode));
        queryButton.setChecked(false);
        qrCodeButton.setChecked(true);
        checkCodeButton.setChecked(false);
    }

    /**
     * A non-empty URL opens in the in-app WebViewActivity. A null or empty result starts the next
     * scan round instead, so the screen never stalls on an empty answer.
     */
    private void openScanResult(String url) {
        if (null != url && url.length() != 0) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("web_url", url);
            startActivity(intent);
        } else {
            restartScan();
        }
    }

    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    /**
     * The only place the result gate is reopened, so it must run before a new scan can deliver a
     * result.
     */
    private void restartScan() {
        if (pendingResults.size() > 0) {
            pendingResults.clear();
        }
        ScanManager.getInstance().startScan();
    }

    /**
     * The request is sent with the device brand, model and OS type from Constants. Only the exact
     * reply "1" triggers the incompatibility dialog; any other reply and any error leave the
     * screen as it is.
     */
    private void checkModelCompatibility() {
        HttpDataAsynHelper.checkModelCompatibility(Constants.brand, Constants.model, Constants.ostype, new HttpDataAsynHelper.Callback() {
            @Override
            public void onResult(String datas) {
                // The callback is not assumed to run on the main thread, so the dialog is raised
                // by posting to the handler rather than shown here.
                if (null != datas && datas.length() > 0 && datas.equals("1"))
                    handler.sendEmptyMessage(MSG_SHOW_INCOMPATIBLE);
            }

            @Override
            public void onSuccess(Bundle bundle) {
            }

            @Override
            public void onError(final Exception e) {
            }
        });
    }

    /**
     * Picks a destination by the result's shape. Text beginning with "http" is treated as a link,
     * any other non-empty text goes to QrcodeResultActivity, and empty or null input restarts
     * scanning.
     */
    private void handleQrCodeResult(String address) {
        Mylog.e(TAG, "扫描到的二维码地址：" + address);
        if (null != address && address.length() != 0) {
            if (address.startsWith("http")) {
                String prefix = address.contains("?") ? (address + "&") : (address + "?");
                String vendorUrl =
                        prefix + "lon=" + Constants.longitude + "&lat=" + Constants.latitude
                                + "&model=" + Constants.model
                                + "&imei=" + Constants.imei
                                + "&osversion=" + Constants.osVersion;
                Mylog.e(TAG, "扫描到的二维码地址2：" + vendorUrl);

                // Only links whose host is the vendor host receive the location and device
                // parameters and open in the in-app WebView; every other link is handed unchanged
                // to the system ACTION_VIEW handler.
                if (isVendorHost(address)) {
                    Intent intent = new Intent(this, WebViewActivity.class);
                    intent.putExtra("web_url", vendorUrl);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(address));
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(this, QrcodeResultActivity.class);
                intent.putExtra("result", address);
                startActivity(intent);
            }
        } else {
            restartScan();
        }
    }

    /**
     * Matches the host exactly or as any subdomain of it. A parsed address with no host returns
     * false, so it is sent to the external viewer.
     */
    private static boolean isVendorHost(String address) {
        String host = Uri.parse(address).getHost();
        if (null == host) {
            return false;
        }
        host = host.toLowerCase(Locale.US);
        return host.equals("codevendor.example") || host.endsWith(".codevendor.example");
    }

    /**
     * Showing happens only when Constants.DECODE_TYPE equals the PRIBERIO_CODE value, and it turns
     * the torch off. Hiding also restarts scanning, but only if the dialog was visible, so
     * repeated hide calls never start extra scans.
     */
    private void showCodeCopyDialog(boolean show) {
        if (show) {
            if (Constants.DECODE_TYPE == CodeType.PRIBERIO_CODE.value) {
                if (null == codeCopyDialog) {
                    codeCopyDialog = new AlertDialog.Builder(this)
                            .setView(codeCopyDialogView).setCancelable(false).create();
                }
                if (null != codeCopyDialog) {
                    codeCopyDialog.show();

                    Window window = codeCopyDialog.getWindow();
                    Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
                    WindowManager.LayoutParams params = window.getAttributes(); // 获取对话框当前的参数值
                    // The size is set after show(), when the window exists. On a 1080×1920 display
                    // this gives a height of 768 px and a width of 864 px.
                    params.height = (int) (d.getHeight() * 0.4); // 高度设置为屏幕的0.4
                    params.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
                    window.setAttributes(params);
                }
                setFlashLight(false);
            }
        } else {
            if (null != codeCopyDialog && codeCopyDialog.isShowing()) {
                codeCopyDialog.dismiss();
                restartScan();
            }
        }
    }

    /**
     * Same lazy build and sizing as the result dialog, but taller at 0.7 of the screen height
     * (1344 px on a 1920 px-high screen). Hiding it does not restart scanning.
     */
    private void showIncompatibleDialog(boolean show) {
        if (show) {
            if (null == incompatibleDialog) {
                incompatibleDialog = new AlertDialog.Builder(this)
                        .setView(incompatibleDialogView).setCancelable(false).create();
            }
            if (null != incompatibleDialog) {
                incompatibleDialog.show();

                Window window = incompatibleDialog.getWindow();
                Display d = getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
                WindowManager.LayoutParams params = window.getAttributes(); // 获取对话框当前的参数值
                params.height = (int) (d.getHeight() * 0.7); // 高度设置为屏幕的0.7
                params.width = (int) (d.getWidth() * 0.8); // 宽度设置为屏幕的0.8
                window.setAttributes(params);
            }
            setFlashLight(false);
        } else {
            if (null != incompatibleDialog && incompatibleDialog.isShowing()) {
                incompatibleDialog.dismiss();
            }
        }
    }

    /**
     * The popup is built once with a callback that converts the slider value into an autofocus
     * interval. The camera receives the interval and SettingManager stores it at the same time, so
     * the chosen value persists.
     */
    private void toggleFocusTimePopup() {
        if (null == focusTimePopup) {
            focusTimePopup = ViewUtils.createFocusTimePopup(this, new IntegerCallback() {
                @Override
                public void onValue(int data) {
                    // A value above zero maps to 1 + 0.1·data seconds: data 5 gives 1.5 s, so 1500
                    // ms is stored. A value of zero or below gives 0 ms.
                    float f = data > 0 ? (float) (1 + 0.1 * data) : 0;
                    long time = (long) (f * 1000);
                    Camera2Manager.getInstance().changeAutoFocusIntervalms(time);
                    SettingManager.getInstance().setFocusTimeData((int) time, ScanningActivity.this);
                }
            });
            // The dismiss listener is the single place the button's selected flag and background
            // are reset, whether the popup closes by toggle, by outside touch or from onPause.
            focusTimePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    focusTimeButton.setSelected(false);
                    focusTimeButton.setBackgroundResource(R.drawable.btn_scan_backgroud_normal);
                }
            });
        }
        if (focusTimePopup.isShowing()) {
            focusTimePopup.dismiss();
        } else {
            ViewUtils.showPopup(this, focusTimeButton, focusTimePopup);
        }
    }

    private void dismissFocusTimePopup() {
        if (null != focusTimePopup && focusTimePopup.isShowing()) {
            focusTimePopup.dismiss();
        }
    }

    /**
     * Same structure as the focus-time popup: built once, with the dismiss listener resetting
     * zoomButton.
     */
    private void toggleZoomPopup() {
        if (null == zoomPopup) {
            zoomPopup = ViewUtils.createZoomPopup(this, new IntegerCallback() {
                @Override
                public void onValue(int data) {
                }
            });
            zoomPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    zoomButton.setSelected(false);
                    zoomButton.setBackgroundResource(R.drawable.btn_scan_backgroud_normal);
                }
            });
        }
        if (zoomPopup.isShowing()) {
            zoomPopup.dismiss();
        } else {
            ViewUtils.showPopup(this, zoomButton, zoomPopup);
        }
    }

    private void dismissZoomPopup() {
        if (null != zoomPopup && zoomPopup.isShowing()) {
            zoomPopup.dismiss();
        }
    }

    /**
     * These message codes share the handler's switch with the scan result types 0, 1, -1 and
     * 10001–10006, so any new code must avoid those values.
     */
    private final static int MSG_RESTART_SCAN = 119;
    private final static int MSG_SHOW_INCOMPATIBLE = 120;
    private final static int MSG_SHOW_CODE_COPY = 10007;

    /**
     * Opens the CameraManager driver on the holder when the surface is created and destroys the
     * manager when the surface goes away.
     */
    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            onPreviewSurfaceCreated();
            CameraManager.getInstance().openDriver(holder);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (null != CameraManager.getInstance()) {
                CameraManager.getInstance().destroy();
            }
        }
    };

    //扫码结果回调
    private ScanListener scanListener = new ScanListener() {
        // Results can arrive repeatedly while decoding continues. The first result closes the
        // gate, and later ones return early until restartScan reopens it.
        @Override
        public void onScan(int type, String result) {

            Mylog.e(TAG, "codeType:" + type + "data:" + result);

            if (pendingResults.size() > 0) {
                return;
            } else {
                pendingResults.add(1);
            }
            // The result type becomes the message code, so the handler's switch routes it: 0 for a
            // result URL, 1 for QR text, and other values for the error cases.
            Message msg = handler.obtainMessage();
            msg.what = type;
            msg.obj = result;
            handler.sendMessage(msg);
        }
    };
    /**
     * Forwards check information to the handler, using the data_tv view id as the message code.
     */
    private ScanCheckListener scanCheckListener = new ScanCheckListener() {
        @Override
        public void onCheck(String checkInfo) {
            Message msg = handler.obtainMessage();
            msg.what = R.id.data_tv;
            msg.obj = checkInfo;
            handler.sendMessage(msg);
        }
    };
    //进度条回调
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Posts the new progress as arg1, with the seek bar's view id as the message code.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            Message msg = handler.obtainMessage();
            msg.what = seekBar.getId();
            msg.arg1 = progress;
            handler.sendMessage(msg);
        }
    };
    /**
     * Created on the main thread while the activity is constructed, so every message handled here
     * runs on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Result type 0 carries a URL and goes to openScanResult, which restarts scanning
                // if the URL is empty.
                case 0:
                    openScanResult(msg.obj.toString());
                    break;
                // Every error code shows a toast with its label and immediately starts a new scan
                // round, so an error never leaves the gate closed.
                case -1:
                    MyToastUtil.getInstance().show(ScanningActivity.this, " FAIL");
                    restartScan();
                    break;
                case 10001:
                    MyToastUtil.getInstance().show(ScanningActivity.this, " SCAN_MODE_ERROR");
                    restartScan();
                    break;
                case 10002:
                    MyToastUtil.getInstance().show(ScanningActivity.this, " NO_NETWORK_EXCEPTION");
                    restartScan();
                    break;
                case 10003:
                    MyToastUtil.getInstance().show(ScanningActivity.this, " SDK_KEY_ERROR");
                    restartScan();
                    break;
                case 10004:
                    MyToastUtil.getInstance().show(ScanningActivity.this, " LOCATION_ERROR");
                    restartScan();
                    break;
                case 10005:
                    MyToastUtil.getInstance().show(ScanningActivity.this, " SCAN_MODE_EXCEPTION");
                    restartScan();
                    break;
                case 10006:
                    MyToastUtil.getInstance().show(ScanningActivity.this, " SCAN_RESULT_EXCEPTION");
                    restartScan();
                    break;
                // Result type 1 carries raw QR or barcode text, which handleQrCodeResult routes by
                // its content.
                case 1:
                    handleQrCodeResult(msg.obj.toString());
                    break;
                case MSG_RESTART_SCAN:
                    restartScan();
                    break;
                // Scanning is started directly here while the dialog is shown, without clearing
                // the result gate.
                case MSG_SHOW_INCOMPATIBLE:
                    showIncompatibleDialog(true);
                    ScanManager.getInstance().startScan();
                    break;
                case MSG_SHOW_CODE_COPY:
                    showCodeCopyDialog(true);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the camera once the texture is ready, but only after the CAMERA permission has been
     * granted. Size changes update the preview transform.
     */
    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // Without permission the camera is not opened in this callback; the request is
            // started, and the surface stays unused.
            if (ContextCompat.checkSelfPermission(ScanningActivity.this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermission();
                return;
            }
            Camera2Manager.getInstance().openCamera(ScanningActivity.this, textureView, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            Camera2Manager.getInstance().configureTransform(ScanningActivity.this, textureView, width, height);
        }

        // Returning true lets the TextureView release the SurfaceTexture itself.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }

    };

    /**
     * Rationale dialog: OK repeats the runtime request with request code 1, and Cancel closes the
     * scanning screen.
     */
    public Dialog createPermissionDialog() {
        return new AlertDialog.Builder(this)
                .setMessage(R.string.request_permission)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                .create();
    }

    /**
     * Runtime requests exist only from API 23 onward. The rationale dialog is shown first when the
     * system says the user should get an explanation; otherwise the request is made directly.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                createPermissionDialog().show();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
            }
        }
    }
}
