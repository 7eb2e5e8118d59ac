/*
 * Offers a name field next to the score from the SCORE extra. Accept returns RETURN_ACCEPT with
 * the edited name, the same score and CODI_RECORD in the result Intent, while Cancel and Back
 * return RETURN_CANCEL with no data.
 */
package com.torvitra.solitaires.klondike2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class GameScoreActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_score);
        // Defaults to 0 when the extra is absent.
        final int score = getIntent().getIntExtra("SCORE", 0);
        final String codiRecord = getIntent().getStringExtra("CODI_RECORD");
        TextView tvScore = (TextView) this.findViewById(R.id.tvScore);
        tvScore.setText(getString(R.string.yourScore) + ": " + score);
        // The score line is hidden when no CODI_RECORD is given.
        tvScore.setVisibility(codiRecord == null ? View.GONE : View.VISIBLE);
        final EditText etName = (EditText) this.findViewById(R.id.etName);
        etName.setText(getIntent().getStringExtra("NAME"));
        this.findViewById(R.id.btnAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent data = new Intent();
                data.putExtra("NAME", etName.getText().toString());
                data.putExtra("SCORE", score);
                // Score and record code go back unchanged, so the result alone carries everything
                // needed to store the entry.
                data.putExtra("CODI_RECORD", codiRecord);
                setResult(MainActivity.RETURN_ACCEPT, data);
                finish();
            }
        });
        this.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Routes through onBackPressed so both exits return the same code.
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.setResult(MainActivity.RETURN_CANCEL);
        this.finish();
    }
}
