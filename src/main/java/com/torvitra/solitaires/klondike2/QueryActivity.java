/*
 * Generic dialog showing CAPTION, MESSAGE and an optional SUBMESSAGE, with Accept and Cancel
 * buttons the caller can hide through SHOW_ACCEPT and SHOW_CANCEL. Accept finishes with
 * RETURN_ACCEPT, and Cancel and Back finish with RETURN_CANCEL.
 */
package com.torvitra.solitaires.klondike2;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class QueryActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_query);
        ((TextView) this.findViewById(R.id.tvCaption)).setText(getIntent().getStringExtra("CAPTION"));
        ((TextView) this.findViewById(R.id.tvMessage)).setText(getIntent().getStringExtra("MESSAGE"));
        String submessage = getIntent().getStringExtra("SUBMESSAGE");
        TextView tvSubmessage = (TextView) this.findViewById(R.id.tvSubmessage);
        tvSubmessage.setText(submessage);
        // The submessage view is hidden when the extra is null or empty.
        tvSubmessage.setVisibility(TextUtils.isEmpty(submessage) ? View.GONE : View.VISIBLE);
        View btnAccept = this.findViewById(R.id.btnAccept);
        // Each button is shown unless its extra is explicitly false.
        btnAccept.setVisibility(getIntent().getBooleanExtra("SHOW_ACCEPT", true) ? View.VISIBLE : View.GONE);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                close(MainActivity.RETURN_ACCEPT);
            }
        });
        View btnCancel = this.findViewById(R.id.btnCancel);
        btnCancel.setVisibility(getIntent().getBooleanExtra("SHOW_CANCEL", true) ? View.VISIBLE : View.GONE);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                close(MainActivity.RETURN_CANCEL);
            }
        });
    }

    private void close(int code) {
        this.setResult(code);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        // Back counts as Cancel even when the Cancel button is hidden.
        this.close(MainActivity.RETURN_CANCEL);
    }
}
