/*
 * Hosts the app as a full-screen X5 WebView pointed at CONSTANTS.BaseUrl and bridges the page to
 * native features. Page scripts call the imagelistner bridge, which posts codes to mHandler. The
 * handler then opens the share popup, opens the QR scanner, loads a URL or runs the launcher
 * check. The WebViewClient handles each navigation: it records currentUrl, opens the scanner for
 * qrscan pages, extracts an activity ID from detail pages and starts the update flow for .apk
 * links. Scanner results return through onActivityResult, which loads the scanned page, posts a
 * sign-in request built from the recorded activity ID and the scanned text, or both.
 */
package com.ralnevex.aidangjian;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import cn.sharesdk.framework.ShareSDK;

import com.ralnevex.aidangjian.utils.UpdateManager;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

import util.CONSTANTS;
import util.ModelContentNew;
import util.ShareUtil;
import util.X5WebUtils;

public class FullscreenActivity extends AppCompatActivity {


    private static final boolean AUTO_HIDE = true;

    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

    private static final int UI_ANIMATION_DELAY = 300;
    private View mContentView;
    private boolean mVisible;
    ModelContentNew modelContentNew = new ModelContentNew();
    /**
     * Used by both scanner launches (the qrscan.html branch and message 1) and matched in
     * onActivityResult to pick out scan results.
     */
    public int REQUEST_CODE = 5;
    public WebView browser;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        browser = findViewById(R.id.the_web);
        ShareSDK.initSDK(this);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        X5WebUtils.initX5WebView(this.browser,this);
        X5WebUtils.setUploadListener(this.browser,this);
        // The injected scripts in addButtonClickListener call window.imagelistner, so this name
        // must match them.
        browser.addJavascriptInterface(new JavascriptInterface(this), "imagelistner");
        // Only getValueById is annotated, so the page can store a string here but cannot read it
        // back through the bridge.
        browser.addJavascriptInterface(new InJavaScriptLocalObj(this), "local_obj");
        browser.setWebViewClient(client);
        String ua=browser.getSettings().getUserAgentString();
        // Appends a native_android marker to the User-Agent header of every request this web view
        // makes.
        browser.getSettings().setUserAgentString(ua+";native_android/1.4.3");
        browser.loadUrl(CONSTANTS.BaseUrl);
    }


    public class JavascriptInterface {

        private Context context;
        public JavascriptInterface(Context context) {
            this.context = context;
        }

        /**
         * WebView bridge methods do not run on the UI thread, so each one only posts a message
         * code to mHandler, which does the work on the main thread.
         */
        @android.webkit.JavascriptInterface
        public void getShare() {
            Message message = mHandler.obtainMessage();
            message.what = 0;
            mHandler.sendMessage(message);
        }

        @android.webkit.JavascriptInterface
        public void btnScan() {
            Message message = mHandler.obtainMessage();
            message.what = 1;
            mHandler.sendMessage(message);
        }

        @android.webkit.JavascriptInterface
        public void onBtnScanClicked() {
            Message message = mHandler.obtainMessage();
            message.what = 1;
            mHandler.sendMessage(message);
        }

        @android.webkit.JavascriptInterface
        public void checkUpdate() {
            Message message = mHandler.obtainMessage();
            message.what = 4;
            mHandler.sendMessage(message);
        }
    }

    public class InJavaScriptLocalObj {
        private Context context;
        private String value = "";
        public InJavaScriptLocalObj(Context context) {
            this.context = context;
        }
        public String getValue() {
            return value;
        }

        @android.webkit.JavascriptInterface
        public void getValueById(String value) {
            this.value = value;
        }
    }

    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            currentUrl = url;

            // Runs on every intercepted navigation, so the uninstall dialog can appear again on
            // each page while the old package is installed.
            fuckTheOldApp();

            if (url.indexOf("qrscan.html") > -1){
                Intent intent = new Intent(FullscreenActivity.this, CaptureActivity.class);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                if (url.indexOf("ActivityDetail.aspx") > -1) {
                    // Keeps every digit of the whole URL in order, e.g.
                    // ".../ActivityDetail.aspx?id=42" gives "42"; digits anywhere else in the URL
                    // are concatenated too.
                    theActivityID = Pattern.compile("[^0-9]").matcher(url).replaceAll("");
                }

                // URLs containing jsbridge are neither loaded nor handled here.
                if (url.indexOf("jsbridge") > -1) {
                } else {
                    view.loadUrl(url);
                }
            }
            // Checked after the branch above, so an .apk link is loaded (unless it matched qrscan
            // or jsbridge) and is also passed to checkUpdate.
            if (currentUrl.indexOf(".apk") > -1) {
                checkUpdate(currentUrl);
            }
            // Returning true stops the WebView from navigating on its own; only the explicit
            // view.loadUrl calls above load pages.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The script injection that follows needs JavaScript, so it is switched on before
            // addButtonClickListener runs.
            view.getSettings().setJavaScriptEnabled(true);
            addButtonClickListener();

            super.onPageFinished(view, url);
        }
    };

    public String currentUrl;
    /**
     * Built in a field initializer on the main thread, so it uses the main looper. Codes: 0 share,
     * 1 scan, 2 load the URL in msg.obj, 4 launcher check.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The share content is fixed and built from BaseUrl and constant text, not
                    // from the current page.
                    modelContentNew.setJumpURL(CONSTANTS.BaseUrl + "/webApp/Module/Lottery/XdsIndex.aspx");
                    modelContentNew.setTitle("听说没?党史学习|这样玩才最潮");
                    modelContentNew.setContent("19天的党史小课堂，带你回顾党的光辉岁月。");
                    modelContentNew.setLogo(CONSTANTS.BaseUrl + "/webApp/images/xdsshare.png");
                    ShareUtil.showPopupShare(null, FullscreenActivity.this, FullscreenActivity.this, modelContentNew);
                    break;
                case 1:
                    Intent intent = new Intent(FullscreenActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, REQUEST_CODE);
                    break;
                case 2:
                    String url = (String) msg.obj;
                    // obj is the scanned string posted from onActivityResult; the null check only
                    // guards the load.
                    if (msg.obj != null)
                        browser.loadUrl(url);
                    break;
                case 4:
                    // Falls through to default, which only breaks.
                    fuckTheOldApp();
                default:
                    break;
            }
        }
    };


    private void fuckTheOldApp() {
        // Asks the package manager for every activity handling MAIN/LAUNCHER. The dialog appears
        // on the first match with the fixed old package name, and break limits it to one dialog
        // per call.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        //获得所有能启动的APP的主界面
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < resolveInfoList.size(); i++) {
            // ResolveInfo当做应用程序组件的"信息包"来使用
            ResolveInfo resolveInfo = resolveInfoList.get(i);
            String packageName = resolveInfo.activityInfo.packageName;
            resolveInfo.activityInfo.loadLabel(getPackageManager());
            if (packageName.equals("io.dcloud.H58C1EA82")) {
                showNoProject();
                break;
            }
        }
    }

    /**
     * Runs the same scan as fuckTheOldApp and returns whether the old package was found; it also
     * shows the dialog on a match.
     */
    public Boolean checkExistApp() {
        Boolean results = false;
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        //获得所有能启动的APP的主界面
        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(mainIntent, 0);
        for (int i = 0; i < resolveInfoList.size(); i++) {
            // ResolveInfo当做应用程序组件的"信息包"来使用
            ResolveInfo resolveInfo = resolveInfoList.get(i);
            String packageName = resolveInfo.activityInfo.packageName;
            resolveInfo.activityInfo.loadLabel(getPackageManager());
            if (packageName.equals("io.dcloud.H58C1EA82")) {
                showNoProject();
                results = true;
                break;
            }
        }
        return results;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to X5WebUtils first so that page file-chooser uploads complete; scan
        // handling follows only for REQUEST_CODE.
        X5WebUtils.getFileChooseContent(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (null != data) {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    return;
                }
                // result_type 1 carries the decoded text in result_string; type 2 is ignored.
                if (bundle.getInt("result_type") == 1) {
                    String result = bundle.getString("result_string");
                    // Only scanned URLs within the site are loaded, through message 2.
                    if (isUnderBaseUrl(result)) {
                        Message message = mHandler.obtainMessage();
                        message.what = 2;
                        message.obj = result;
                        mHandler.sendMessage(message);
                    }
                    // Independent of the check above: a scan made on an activity detail page is
                    // sent as a sign-in, so one scan can both load a page and sign in.
                    if (currentUrl != null && currentUrl.indexOf("ActivityDetail.aspx") > -1) {
                        scanUrl = result;
                        if (scanUrl != null)
                            sendIdentifier();
                    }
                } else if (bundle.getInt("result_type") == 2) {
                }
            }
        }
    }

    public String scanUrl;

    /**
     * Accepts url only if it starts with BaseUrl at a boundary. With base "abc", the inputs "abc",
     * "abc/x", "abc?q" and "abc#f" pass, while "abcd" fails because the next character is 'd'. A
     * base ending in "/" already ends at a boundary, so any matching prefix passes. A null url or
     * a null or empty base gives false.
     */
    private boolean isUnderBaseUrl(String url) {
        String base = CONSTANTS.BaseUrl;
        if (url == null || base == null || base.isEmpty() || !url.startsWith(base)) {
            return false;
        }
        if (url.length() == base.length() || base.endsWith("/")) {
            return true;
        }
        char next = url.charAt(base.length());
        return next == '/' || next == '?' || next == '#';
    }

    /**
     * Set together with currentUrl when a detail page passes through shouldOverrideUrlLoading, and
     * sent by sendIdentifier as activityID.
     */
    public String theActivityID = "";
    private String getApplicationName(Context currentAPPContext) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = currentAPPContext.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(currentAPPContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (browser != null) {
            // Releases the web view when the activity ends.
            browser.destroy();
        }
    }
    private void addButtonClickListener() {
        // 给页面中的分享和扫码按钮绑定onclick，点击时调用本地接口
        browser.loadUrl("javascript:(function(){var ob=document.getElementById('sharedForApp');ob.onclick=function(){ window.imagelistner.getShare();};})()");
        browser.loadUrl("javascript:(function(){var ob=document.getElementById('shearForApp');ob.onclick=function(){ window.imagelistner.getShare();};})()");
        // Binds one handler on the upButton container, which reacts only when the clicked
        // element's id is btnScan.
        browser.loadUrl("javascript:(function(){var ob=document.getElementById('upButton');ob.onclick=function(event){ if(event.target.id=='btnScan'){window.imagelistner.btnScan();}};})()");
    }

    private void sendIdentifier() {
        // Form-posts the sign-in with action qrCodeSign, the activity ID taken from the detail
        // page URL and the raw scanned text.
        Map<String, String> params = new HashMap<>();
        params.put("action", "qrCodeSign");
        params.put("activityID", theActivityID);
        params.put("result", scanUrl);

        OkHttpUtils
                .post()
                .url(CONSTANTS.BaseUrl + "/webApp/Handler/Activity.ashx")
                .params(params).build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        // A network or HTTP failure shows the generic sign-in failure toast.
                        Toast.makeText(FullscreenActivity.this, "签到出现问题!", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject jsonO = new JSONObject(response);
                            // The server's Message text is shown as received. A JSON reply without
                            // Message shows nothing, and a non-JSON reply shows the generic
                            // failure toast.
                            if (jsonO.has("Message")) {
                                Toast.makeText(FullscreenActivity.this, "" + jsonO.getString("Message"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(FullscreenActivity.this, "签到出现问题!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void showNoProject(){
        AlertDialog.Builder builder = new AlertDialog.Builder(FullscreenActivity.this)
                .setMessage("已检测您的手机安装了爱党建老版本程序，为了更好的体验，系统将为您自动删除老版本程序，请点击确定进行操作！")
                .setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                Uri packageURI = Uri.fromParts("package", "io.dcloud.H58C1EA82", null);
                                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                                startActivity(uninstallIntent);
                            }
                        });
        // Not cancelable, so the only way out is the confirm button, which opens the system
        // uninstall screen for the old package.
        builder.setCancelable(false);
        builder.show();
    }

    public void checkUpdate(String currentUrl) {
        // The tapped .apk link serves as the update server URL; the file name prefix and package
        // name given to UpdateManager are fixed.
        UpdateManager manager = new UpdateManager(FullscreenActivity.this);
        manager.setServerUrl(currentUrl);
        manager.setApkFileName("android.idangjian.");
        manager.setPackageName("com.ralnevex.aidangjian");
        manager.checkUpdate(FullscreenActivity.this,currentUrl);
    }
}
