package com.galrivia.floatingicon.activities;

import android.app.Activity;

public class FloatingIconActivity extends Activity {
}
