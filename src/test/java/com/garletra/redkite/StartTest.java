/*
 * Checks the start with no stored session: touching the splash screen must start the password
 * sign-in activity, which, once built from that intent, loads the sign-in page with an empty
 * token. Unlike the other screen tests, nothing stores a session first.
 */
package com.garletra.redkite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoSessionTheLauncherOpensTheSignInPage() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        splash.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent next = Portal.awaitStarted();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        WebView page = login.findViewById(R.id.webView_DetailView);
        assertEquals("https://portal.example/appv4/login_process.cfm?l=1&c4token=", shadowOf(page).getLastLoadedUrl());
    }
}
