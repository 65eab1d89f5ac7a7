/*
 * Button that installs a touch listener and a key listener on itself when inflated. It exposes its
 * repeat timing values and a repeat task as public fields for those helpers to use.
 */
package com.zallaria.androidambiapp.common.util;

import tasks.RepeatTask;

import app.mivavex.AutoRepeatKeyListener;

import app.mivavex.ControlTouchListener;

import android.content.Context;
import android.util.AttributeSet;

import android.widget.Button;

//Button that listens to touch and key presses to auto repeat
public class AutoRepeatButton extends Button {

    /**
     * Field initializers run after the Button constructor returns, so this holds the context the
     * view was created with.
     */
    public final Context context = this.getContext();

    public final long initialDelay = 500;
    public final long repeatDelay = 200;
    /**
     * This is the only mutable timing field, and it starts equal to repeatDelay (200).
     */
    public long currentDelay = repeatDelay;
    public final long delayStep = 1;
    public final long minDelay = 100;

    public final RepeatTask repeatTask = new RepeatTask(4, this);

    public AutoRepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(new ControlTouchListener(0, this));
        this.setOnKeyListener(new AutoRepeatKeyListener(this));
    }
}
