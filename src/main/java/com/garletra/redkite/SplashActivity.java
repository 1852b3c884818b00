/*
 * Shows a splash layout for up to three seconds, or until the screen is touched, and then opens
 * the next screen. A background thread waits in 100 ms steps while _active stays true, and
 * onTouchEvent clears that flag from the UI thread. Without a stored session the login screen
 * opens. With a session, a "noteid" or "homeworkid" extra opens the matching screen in a fresh
 * task; otherwise MainActivity opens.
 */
package com.garletra.redkite;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;

import com.garletra.redkite.data.UserSettings;

public class SplashActivity extends AppCompatActivity {

    /**
     * Marked volatile so the splash thread sees the write that onTouchEvent makes on the UI
     * thread.
     */
    protected volatile boolean _active = true;
    /**
     * Total wait in milliseconds.
     */
    protected int _splashTime = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // thread for displaying the SplashScreen
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // With 3000 ms this loop runs at most 30 sleeps of 100 ms, and a touch ends it
                    // at the next check.
                    while(_active && (waited < _splashTime)) {
                        sleep(100);
                        // After a touch, waited stops growing and the loop exits because _active
                        // is now false.
                        if(_active) {
                            waited += 100;
                        }
                    }
                } catch(InterruptedException e) {
                    // do nothing
                } finally {

                    // Routing runs in finally, so an interrupted wait still leaves the splash,
                    // unless the user has already left it with Back.
                    if (isFinishing()) {
                        return;
                    }
                    final UserSettings us = new UserSettings(getApplicationContext());
                    Log.d("TAG", "SESSION="+us.session());
                    if(us.session().equals("")) {
                        startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                        finish();
                    } else {

                        Bundle extras =  getIntent().getExtras();

                        if (extras != null) {

                            String noteid, homeworkid;

                            noteid = extras.getString("noteid", "");
                            homeworkid = extras.getString("homeworkid", "");

                            // noteid is checked first, so an intent that carries both ids opens
                            // the notifications screen.
                            if (extras.containsKey("noteid") && !noteid.equals("")) {
                                // extract the extra-data in the Notification
                                Log.d("TAG","noteid"+noteid);

                                Intent intent = new Intent(SplashActivity.this, NotificationsActivity.class);
                                intent.putExtra("edit_id", noteid);
                                // CLEAR_TASK together with NEW_TASK makes the target the root of a
                                // fresh task, so Back does not lead to the splash or older
                                // screens.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();

                            } else if (extras.containsKey("homeworkid") && !homeworkid.equals("")) {

                                Log.d("TAG","homeworkid"+homeworkid);

                                Intent intent = new Intent(SplashActivity.this, HomeworkActivity.class);
                                intent.putExtra("homeworkid", homeworkid);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                startActivity(intent);
                                finish();

                            } else {

                                Log.d("TAG","No Note ID Or Homework ID");
                                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                                finish();

                            }
                        } else {

                            startActivity(new Intent(SplashActivity.this, MainActivity.class));
                            finish();

                        }
                    }
                }
            }
        };
        splashThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        if(evt.getAction() == MotionEvent.ACTION_DOWN) {
            _active = false;
        }
        // Returning true consumes every touch event, not only ACTION_DOWN.
        return true;
    }
}
