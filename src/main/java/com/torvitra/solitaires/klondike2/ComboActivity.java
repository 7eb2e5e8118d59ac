/*
 * Lists the strings from the STRINGS extra under the CAPTION text as tappable rows and finishes
 * with the tapped row's index as the result code; Back finishes with RETURN_NONE.
 */
package com.torvitra.solitaires.klondike2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ComboActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combo);
        ((TextView) this.findViewById(R.id.tvCaption)).setText(getIntent().getStringExtra("CAPTION"));
        String[] strings = getIntent().getStringArrayExtra("STRINGS");
        LinearLayout comboList = (LinearLayout) this.findViewById(R.id.comboList);
        // 12 dp of padding in pixels, e.g. 24 px at density 2.0, truncated to int.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < strings.length; i++) {
            // Copied per iteration because the listener can only capture an effectively final
            // value.
            final int index = i;
            TextView row = new TextView(this);
            row.setText(strings[i]);
            row.setTextSize(18);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The result code is the position in STRINGS, so 0 means the first row.
                    setResult(index);
                    finish();
                }
            });
            comboList.addView(row);
        }
    }

    @Override
    public void onBackPressed() {
        this.setResult(MainActivity.RETURN_NONE);
        this.finish();
    }
}
