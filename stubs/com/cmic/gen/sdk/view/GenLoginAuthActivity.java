package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

/**
 * Stand-in for the operator SDK's auth page: the terms from the current theme config and a button
 * (android.R.id.button1) that confirms the login.
 */
public class GenLoginAuthActivity extends Activity {
    private TextView privacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        privacy = new TextView(this);
        privacy.setId(android.R.id.text1);
        Button login = new Button(this);
        login.setId(android.R.id.button1);
        login.setText("Log in");
        login.setOnClickListener(v -> helper().onAuthConfirmed());
        layout.addView(privacy);
        layout.addView(login);
        setContentView(layout);
        helper().onAuthPageIn(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        privacy.setText(helper().getAuthThemeConfig().privacyText);
    }

    private GenAuthnHelper helper() {
        return GenAuthnHelper.getInstance(this);
    }
}
