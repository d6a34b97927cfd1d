// Stand-in for the camera barcode scanner (no camera here): the barcode is typed, then the barcode
// search opens (AgentActivity route 544 with the cz_barcode extra).
package com.google.zxing;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.drararia.westore.activity.AgentActivity;

public class CaptureActivity extends Activity {
    private EditText codeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        codeText = new EditText(this);
        codeText.setHint("请输入条形码");
        codeText.setSingleLine(true);
        layout.addView(codeText);
        Button searchButton = new Button(this);
        searchButton.setText("搜索");
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        layout.addView(searchButton);
        setContentView(layout);
    }

    private void search() {
        String code = codeText.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入条形码", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(AgentActivity.newIntent(this, 544).putExtra("cz_barcode", code));
        finish();
    }
}
