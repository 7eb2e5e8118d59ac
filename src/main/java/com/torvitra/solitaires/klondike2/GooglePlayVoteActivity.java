/*
 * Asks the user to rate the app, and each of the three buttons finishes with its own result code.
 * The vote button first opens the store page whose URI is MainActivity.GOOGLE_PLAY with #PACKAGE#
 * replaced by this package name. Back finishes with RETURN_NONE.
 */
package com.torvitra.solitaires.klondike2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import cat.lib.utils.StringUtils;

public class GooglePlayVoteActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote);
        this.findViewById(R.id.btnVotar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The view intent starts before close(), so this activity finishes after handing
                // off to the store page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StringUtils.substString(MainActivity.GOOGLE_PLAY, "#PACKAGE#", getPackageName()))));
                close(MainActivity.GOOGLE_PLAY_VOTAR);
            }
        });
        this.findViewById(R.id.btnUnAltreDia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                close(MainActivity.GOOGLE_PLAY_UN_ALTRE_DIA);
            }
        });
        this.findViewById(R.id.btnJaHeVotat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                close(MainActivity.GOOGLE_PLAY_JA_HE_VOTAT);
            }
        });
    }

    /**
     * Shared exit: sets the result code and finishes.
     */
    private void close(int code) {
        this.setResult(code);
        this.finish();
    }

    @Override
    public void onBackPressed() {
        this.close(MainActivity.RETURN_NONE);
    }
}
