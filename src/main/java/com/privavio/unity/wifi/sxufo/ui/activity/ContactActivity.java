/*
 * Shows a static contact layout whose only action is a back area that closes the screen.
 */
package com.privavio.unity.wifi.sxufo.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.privavio.unity.wifi.sxufo.R;

public class ContactActivity extends BaseActivity implements View.OnClickListener{

    private RelativeLayout rl_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        rl_back = findViewById(R.id.rl_back);

        rl_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The identity check works because the same view instance registered in onCreate is passed
        // back to this listener.
        if (v == rl_back){
            finish();
        }
    }
}
