/*
 * A LinearLayout that consumes every touch inside it, so its children get no taps, and reports
 * each finger lift to an optional callback.
 */
package com.garletra.redkite.compounds;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutStopEvent extends LinearLayout {


    public LinearLayoutStopEvent(Context context) {
        super(context);
    }

    public LinearLayoutStopEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutStopEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LinearLayoutStopEvent(Context context, AttributeSet attrs, int defStyleAttr,
                                 int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Optional; when null, touches are still swallowed but nothing is notified.
     */
    private LinearLayoutStopEventClick onClickEvent=null;

    public interface LinearLayoutStopEventClick{

        public void onClick();
    }

    public void setOnClickEvent(LinearLayoutStopEventClick onClickEvent){

        this.onClickEvent=onClickEvent;
    }


    /**
     * Returning true for every action keeps the whole gesture here. The callback fires on
     * ACTION_UP without checking movement, so a drag that ends inside also counts as a click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        if(ev.getAction() == MotionEvent.ACTION_UP){

            Log.i("TAG", "onInterceptTouchEvent.ACTION_UP");

            if(onClickEvent!=null)
                onClickEvent.onClick();

        }

        return true;
    }


    // Intercept every touch so child views never receive it
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        return true;
    }
}
