package com.ralverio.mobile2ndscreen;

import android.support.v7.app.AppCompatActivity;

/**
 * a basic activity of 2ndScreen Application
 *
 */
public abstract class BaseActivity extends AppCompatActivity {
}
