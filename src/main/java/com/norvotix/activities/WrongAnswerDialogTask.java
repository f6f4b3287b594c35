/*
 * Dismisses the loading dialog kept by a MainActivity.TaskCallback and then shows the given
 * message in a MessageDialog with the wrong-answer title on that callback's activity.
 */
package com.norvotix.activities;

import com.norvotix.german.R;

import popups.MessageDialog;

public class WrongAnswerDialogTask implements Runnable {

    final MainActivity.TaskCallback outer;

    final String message;

    public WrongAnswerDialogTask(final MainActivity.TaskCallback outerClass, final String message) {
        this.outer = outerClass;
        this.message = message;
    }

    @Override
    public void run() {
        outer.task.dismiss();
        MessageDialog hListener = new MessageDialog();
        hListener.show(outer.activity, outer.activity.getResources().getString(R.string.dialog_wrong_title), message);
    }
}
