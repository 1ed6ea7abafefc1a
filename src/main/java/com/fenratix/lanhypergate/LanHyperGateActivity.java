/*
 * Starts the Qt-based activity and, on every creation, also asks the background service to start.
 */
package com.fenratix.lanhypergate;

import android.os.Bundle;

import org.qtproject.qt5.android.bindings.QtActivity;

public class LanHyperGateActivity extends QtActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanHyperGateService.start(this);
    }

}
