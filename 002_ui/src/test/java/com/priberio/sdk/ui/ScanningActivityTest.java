package com.priberio.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixletra.lib.thread.ThreadManager;
import com.priberio.camera2.R;
import com.priberio.camera2.view.AutoFitTextureView;
import com.priberio.sdk.ScanManager;
import com.priberio.sdk.ScanTestSupport;
import com.priberio.sdk.common.Constants;
import com.priberio.stubs.VendorServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/**
 * ScanningActivity launched as an integrating app starts it, against the vendor-server
 * replacement on this machine, and the screens it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanningActivityTest {
    private VendorServer server;
    private ActivityController<ScanningActivity> controller;
    private ScanningActivity activity;

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        ScanTestSupport.resetSdk();
        server.stop();
    }

    /** Launches the screen against a server that knows these incompatible models, and lets its model check come back. */
    private void launch(String... incompatibleModels) throws Exception {
        server = new VendorServer(0, Arrays.asList(incompatibleModels));
        Constants.serverUrl = server.getUrl();
        controller = Robolectric.buildActivity(ScanningActivity.class).setup();
        activity = controller.get();
        ThreadManager.getInstance().getExecutor().submit(() -> { }).get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A result as the SDK's decode thread hands it to the listeners. */
    private static void fire(int type, String result) {
        ScanManager.getInstance().fireListeners(type, result);
        idle();
    }

    /** Back from a screen it opened: onResume restarts the scan after the scan-line animation. */
    private void returnToScreen() {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        return intent;
    }

    @Test
    public void opensWithItsLayoutAnimationAndScanListener() throws Exception {
        launch();

        assertTrue(activity.findViewById(R.id.capture_preview) instanceof AutoFitTextureView);
        View scanLine = activity.findViewById(R.id.test_capture_scan_line);
        assertEquals(View.VISIBLE, scanLine.getVisibility());
        assertNotNull(scanLine.getAnimation());
        assertNull(ShadowDialog.getLatestDialog());

        fire(1, "Batch 7, best before 2027");
        Intent intent = nextStarted();
        assertEquals(QrcodeResultActivity.class.getName(), intent.getComponent().getClassName());
        Activity result = Robolectric.buildActivity(QrcodeResultActivity.class, intent).setup().get();
        assertEquals("Batch 7, best before 2027", text(result, R.id.tv_text));
    }

    @Test
    public void modeButtonsSetTheTypesTogglesAndTitle() throws Exception {
        launch();

        click(R.id.tbtn_check_code);
        assertEquals("0 1", Constants.DECODE_TYPE + " " + Constants.SCANCODE_TYPE);
        assertEquals(activity.getString(R.string.string_check_code), text(activity, R.id.tv_title));
        assertFalse(((Checkable) activity.findViewById(R.id.tbtn_query)).isChecked());

        click(R.id.tbtn_qr_code);
        assertEquals("1 0", Constants.DECODE_TYPE + " " + Constants.SCANCODE_TYPE);
        assertEquals(activity.getString(R.string.string_barcode_and_qrcode), text(activity, R.id.tv_title));
        assertTrue(((Checkable) activity.findViewById(R.id.tbtn_qr_code)).isChecked());

        click(R.id.tbtn_query);
        assertEquals("0 0", Constants.DECODE_TYPE + " " + Constants.SCANCODE_TYPE);
        assertEquals(activity.getString(R.string.string_scan), text(activity, R.id.tv_title));
        assertFalse(((Checkable) activity.findViewById(R.id.tbtn_qr_code)).isChecked());
    }

    @Test
    public void popupsSetTheFocusTimeAndClosePausingWithTheFlash() throws Exception {
        launch();

        click(R.id.rl_focus_time_press);
        PopupWindow focusTime = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((SeekBar) focusTime.getContentView()).setProgress(20);
        assertEquals(3000, Constants.AUTOFOCUS_INTERVAL_MS);
        assertEquals(3000, activity.getSharedPreferences("priberio_sdk_settings", Context.MODE_PRIVATE).getInt("focus_time", 0));
        click(R.id.rl_zooms_press);
        PopupWindow zoom = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(focusTime.isShowing() && zoom.isShowing());
        click(R.id.camera_flash_btn);
        assertTrue(activity.findViewById(R.id.camera_flash_btn).isSelected());
        ScanManager.getInstance().startScan();

        controller.pause();
        assertFalse(focusTime.isShowing() || zoom.isShowing());
        assertFalse(activity.findViewById(R.id.rl_zooms_press).isSelected());
        assertFalse(activity.findViewById(R.id.camera_flash_btn).isSelected());
        assertFalse(ScanManager.getInstance().isScanning());
        controller.resume();
    }

    @Test
    public void incompatibleModelShowsTheDialogThatLeadsToHelp() throws Exception {
        launch(Constants.brand + "/" + Constants.model + "/" + Constants.ostype);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_go_to_help).performClick();
        assertEquals(HelpActivity.class.getName(), nextStarted().getComponent().getClassName());
        dialog.findViewById(R.id.btn_close_incompatible_view).performClick();
        assertFalse(dialog.isShowing());

        click(R.id.rl_help_btn);
        Activity help = Robolectric.buildActivity(HelpActivity.class, nextStarted()).setup().get();
        assertEquals(help.getString(R.string.help_text), text(help, R.id.tv_text));
        help.findViewById(R.id.back_btn).performClick();
        assertTrue(help.isFinishing());
        click(R.id.back_btn);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addressesOpenTheirScreens() throws Exception {
        launch();

        fire(0, server.getUrl() + "/product/1");
        assertEquals(server.getUrl() + "/product/1", nextStarted().getStringExtra("web_url"));
        returnToScreen();

        fire(1, "https://www.codevendor.example/p?id=9");
        Intent vendorPage = nextStarted();
        assertEquals(WebViewActivity.class.getName(), vendorPage.getComponent().getClassName());
        assertEquals("https://www.codevendor.example/p?id=9&lon=0.0&lat=0.0&model=" + Constants.model
                + "&imei=&osversion=" + Constants.osVersion, vendorPage.getStringExtra("web_url"));
        returnToScreen();

        fire(1, "https://shop.example/item");
        Intent other = nextStarted();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals("https://shop.example/item", other.getDataString());
    }

    @Test
    public void emptyResultsAndErrorsRestartTheScan() throws Exception {
        launch();

        int[] results = {0, -1, 10001, 10002, 10003, 10004, 10005, 10006};
        for (int result : results) {
            ScanManager.getInstance().stopScan();
            fire(result, "");
            assertTrue(ScanManager.getInstance().isScanning());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(results.length - 1, ShadowToast.shownToastCount());
        assertEquals(" SCAN_RESULT_EXCEPTION", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copiedCodeShowsTheDialogWhoseButtonRestartsTheScan() throws Exception {
        launch();
        ScanManager.getInstance().stopScan();

        fire(10007, "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.code_copy_dialog_accpet_btn).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(ScanManager.getInstance().isScanning());
        fire(10001, "");
        assertEquals(" SCAN_MODE_ERROR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCameraPermissionTheSurfaceAsksForIt() throws Exception {
        launch();
        AutoFitTextureView preview = (AutoFitTextureView) activity.findViewById(R.id.capture_preview);

        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 720, 1280);

        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void webViewLoadsItsAddressTitlesByModeAndGoesBack() throws Exception {
        launch();
        fire(0, "shop.example/p/1");
        Intent intent = nextStarted();
        Activity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("http://shop.example/p/1", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(page.getString(R.string.string_product_info), text(page, R.id.tv_title));
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());

        Constants.DECODE_TYPE = 1;
        page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals(page.getString(R.string.string_qrcode), text(page, R.id.tv_title));
    }
}
