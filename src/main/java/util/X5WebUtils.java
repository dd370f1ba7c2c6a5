/*
 * Starts the X5 web engine, enables script and DOM storage on a web view, and routes the page's
 * file-upload requests through a system file picker. The chrome client set by setUploadListener
 * keeps the page's callback in a static field and starts the picker with request code 6. The host
 * activity must pass its result to getFileChooseContent, which answers the stored callback and
 * clears it. A new request of the same kind made before that answer replaces the waiting callback.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class X5WebUtils {

    public static final int FILE_CHOOSER_REQUEST_CODE = 6;
    private static ValueCallback<Uri> mUploadMessage;
    private static ValueCallback<Uri[]> mUploadMessages;

    /**
     * Both init callbacks are empty, so the end of engine setup is not observed.
     */
    public static void X5Init(Context context) {
        QbSdk.initX5Environment(context, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
            }
        });
    }

    public static void initX5WebView(WebView webView, Activity activity) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    public static void setUploadListener(WebView webView, final Activity activity) {
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                mUploadMessages = callback;
                startFileChooser(activity);
                // Returning true keeps the callback pending until getFileChooseContent answers it.
                return true;
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                mUploadMessage = callback;
                startFileChooser(activity);
            }
        });
    }

    private static void startFileChooser(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
    }

    public static void getFileChooseContent(int requestCode, int resultCode, Intent data) {
        if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
            return;
        }
        // A cancel or missing data gives null, which reaches the array callback as null rather
        // than as an empty array.
        Uri uri = (data == null || resultCode != Activity.RESULT_OK) ? null : data.getData();
        if (mUploadMessages != null) {
            mUploadMessages.onReceiveValue(uri == null ? null : new Uri[]{uri});
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(uri);
        }
        mUploadMessage = null;
        mUploadMessages = null;
    }
}
