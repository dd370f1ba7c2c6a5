// Stand-in of the ShareSDK share service (not served here): the app only starts it;
// util.ShareUtil shares through the system's share sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }
}
