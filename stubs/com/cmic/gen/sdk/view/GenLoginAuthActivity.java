package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.cmic.gen.sdk.auth.GenAuthnHelper;

/**
 * Stand-in for the operator SDK's auth page: a button (android.R.id.button1) that confirms the
 * login.
 */
public class GenLoginAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button login = new Button(this);
        login.setId(android.R.id.button1);
        login.setText("Log in");
        login.setOnClickListener(v -> helper().onAuthConfirmed());
        setContentView(login);
        helper().onAuthPageIn(this);
    }

    private GenAuthnHelper helper() {
        return GenAuthnHelper.getInstance(this);
    }
}
