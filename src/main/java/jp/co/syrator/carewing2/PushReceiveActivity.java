/*
 * Defines three public key constants named body, title and notification_id; onCreate only calls
 * the superclass and sets no layout.
 */
package jp.co.syrator.carewing2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class PushReceiveActivity extends AppCompatActivity {
    public static final String ARG_BODY = "body";
    public static final String ARG_TITLE = "title";
    public static final String ARG_notification_id = "notification_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
