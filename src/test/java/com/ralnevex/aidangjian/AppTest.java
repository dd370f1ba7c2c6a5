/*
 * Runs the app under Robolectric against a SiteServer that is started for each test on a free port
 * and serves a temporary folder. Each test points BaseUrl at that server, so app requests and
 * expected URLs share base. open builds FullscreenActivity and keeps its web view, and the helpers
 * stand in for the page's script calls, link taps, a QR scan and confirming a dialog. Work that
 * finishes on OkHttp threads is waited for with await.
 */
package com.ralnevex.aidangjian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.uuzuche.lib_zxing.activity.CaptureActivity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import site.SiteServer;
import util.CONSTANTS;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    private FullscreenActivity main;
    private android.webkit.WebView web;

    @Before
    public void startSite() throws Exception {
        server = SiteServer.start(0, folder.getRoot());
        // Port 0 lets the system choose a free port; BaseUrl is a shared static, so resetting it
        // here also undoes the change scanOnActivityPageSignsIn makes.
        base = CONSTANTS.BaseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopSite() {
        server.stop(0);
    }

    private ActivityController<FullscreenActivity> open(Intent intent) {
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        main = controller.get();
        // The shadow checks below need the platform WebView, so the view inside the app's browser
        // is cast to it.
        web = (android.webkit.WebView) main.browser.getView();
        return controller;
    }

    private FullscreenActivity.JavascriptInterface page() {
        return (FullscreenActivity.JavascriptInterface) shadowOf(web).getJavascriptInterface("imagelistner");
    }

    private void link(String url) {
        // Calls the client directly, as a tap on the link would; only what it then loads or starts
        // is checked.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of 50 ms, about 5 seconds. Each round idles the main looper so
        // that work the OkHttp callbacks posted there runs, and the final assert fails on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    // the page's scan button, then the scanner stand-in with the text typed in
    private void scan(String text) {
        page().btnScan();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) layout.getChildAt(0)).setText(text);
        layout.getChildAt(1).performClick();
        // Robolectric does not carry one activity's result back to another, so it is handed to
        // main here.
        shadowOf(main).receiveResult(started, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherShowsWelcomeThenMainScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralnevex.aidangjian");
        final ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, launch).setup().get();
        await(() -> ((ImageView) splash.findViewById(R.id.the_tv)).getDrawable() != null);
        // Advances the main looper's clock by 3 seconds so that delayed work the splash posted
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        open(next);
        assertEquals(base, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void mainScreenLoadsSite() {
        ActivityController<FullscreenActivity> controller = open(null);
        assertTrue(web.getSettings().getUserAgentString().endsWith(";native_android/1.4.3"));
        assertNotNull(page());
        assertTrue(shadowOf(web).getJavascriptInterface("local_obj") instanceof FullscreenActivity.InJavaScriptLocalObj);
        controller.destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void linksLoadInPlace() {
        open(null);
        link(base + "/news.html");
        assertEquals(base + "/news.html", shadowOf(web).getLastLoadedUrl());
        link("jsbridge://ready");
        assertEquals(base + "/news.html", shadowOf(web).getLastLoadedUrl());
        link(base + "/webApp/ActivityDetail.aspx?id=37");
        // The expected value is the port's digits followed by 37; for example, port 54321 gives
        // 5432137.
        assertEquals(server.getAddress().getPort() + "37", main.theActivityID);
        link(base + "/qrscan.html");
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // Scanner results come back under request code 5, apart from the file picker's 6.
        assertEquals(5, scanner.requestCode);
        shadowOf(web).getWebViewClient().onPageFinished(web, base);
        // After a page finishes, the app loads a script that refers to the upButton element.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("getElementById('upButton')"));
    }

    @Test
    public void shareOffersTheActivityPage() {
        open(null);
        page().getShare();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("听说没?党史学习|这样玩才最潮", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("19天的党史小课堂，带你回顾党的光辉岁月。 " + base + "/webApp/Module/Lottery/XdsIndex.aspx",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scanLoadsOnlySiteLinks() {
        open(null);
        scan(base + "/webApp/news.aspx?id=1");
        assertEquals(base + "/webApp/news.aspx?id=1", shadowOf(web).getLastLoadedUrl());
        // This text begins with base as a plain string but names a different address, so a prefix
        // match alone would accept it; it must not load, and the empty scan loads nothing either.
        scan(base + ".example.com/trap");
        scan("");
        assertEquals(base + "/webApp/news.aspx?id=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void scanOnActivityPageSignsIn() throws Exception {
        open(null);
        link(base + "/webApp/ActivityDetail.aspx?id=5");
        scan("member-9");
        // The server records each pair of activity and result, so the same member scanned again at
        // activity 5 gets the repeated message.
        await(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
        scan("member-9");
        await(() -> "您已签到过了".equals(ShadowToast.getTextOfLatestToast()));
        // Under /gone the sign-in POST hits a missing path and gets the plain-text 404 body, which
        // must end in the error toast.
        CONSTANTS.BaseUrl = base + "/gone";
        scan("member-9");
        await(() -> "签到出现问题!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void oldVersionIsRemoved() {
        open(null);
        assertFalse(main.checkExistApp());
        assertNull(ShadowDialog.getLatestDialog());
        // Registers a launchable activity for the old package so that checkExistApp finds it.
        ComponentName old = new ComponentName("io.dcloud.H58C1EA82", "io.dcloud.PandoraEntry");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(old);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(old, launcher);
        page().checkUpdate();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The removal prompt cannot be cancelled by back or outside taps; OK starts ACTION_DELETE
        // for the old package.
        assertFalse(shadowOf(dialog).isCancelable());
        clickOk();
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:io.dcloud.H58C1EA82", delete.getDataString());
        // Still true, since the delete is only requested and the fake package manager keeps the
        // entry.
        assertTrue(main.checkExistApp());
    }

    @Test
    public void apkLinkDownloadsAndInstalls() throws Exception {
        // Placed in the server folder, so the site serves it at /app.apk.
        Files.write(new File(folder.getRoot(), "app.apk").toPath(), "new version".getBytes());
        open(null);
        link(base + "/app.apk");
        clickOk();
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.ralnevex.aidangjian.fileprovider/apk/android.idangjian.apk", install.getDataString());
        // The bytes the server sent must land in the app's files folder under the name the install
        // URI points to.
        assertEquals("new version", new String(Files.readAllBytes(new File(main.getFilesDir(), "android.idangjian.apk").toPath())));
        // A missing APK answers with a 404, which the update code treats as a failed download.
        link(base + "/missing.apk");
        clickOk();
        await(() -> "下载新版本失败!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void uploadHandsPickedFileToPage() {
        open(null);
        // Starts as an empty array so that a later null from a cancel can be told apart from no
        // call at all.
        final Uri[][] given = {new Uri[0]};
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> given[0] = files, null);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/1");
        // A picked file comes back to the page as a one-element array.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, given[0]);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> given[0] = files, null);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(given[0]);
    }
}
