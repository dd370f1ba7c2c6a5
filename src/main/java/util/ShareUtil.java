/*
 * Sends the title as subject and chooser heading, and content, one space and the link as the text;
 * only activity is used, while parent and context go unread.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

public class ShareUtil {

    // 分享面板: 系统的分享列表, 分享标题、内容和链接
    public static void showPopupShare(View parent, Context context, Activity activity, ModelContentNew model) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, model.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, model.getContent() + " " + model.getJumpURL());
        activity.startActivity(Intent.createChooser(intent, model.getTitle()));
    }
}
