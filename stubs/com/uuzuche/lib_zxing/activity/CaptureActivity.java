// Stand-in of the lib_zxing camera scanner (a device, not rebuilt): the scanned text is typed in.
// Its button finishes with result_type 1 and result_string the text, or result_type 2 when empty.
package com.uuzuche.lib_zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText text = new EditText(this);
        Button button = new Button(this);
        button.setText("扫描");
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String result = text.getText().toString();
                Intent data = new Intent();
                data.putExtra("result_type", result.isEmpty() ? 2 : 1);
                data.putExtra("result_string", result);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(button);
        setContentView(layout);
    }
}
