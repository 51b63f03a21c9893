package com.galrivia.emojidom.activities;

import android.support.v7.app.AppCompatActivity;

public class ActivityRequestEmoji extends AppCompatActivity {
}
