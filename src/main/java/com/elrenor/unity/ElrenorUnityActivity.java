package com.elrenor.unity;

import android.os.Bundle;

import com.elrenor.sdk.Elrenor;
import com.unity3d.player.UnityPlayerActivity;

public class ElrenorUnityActivity extends UnityPlayerActivity implements IElrenorUnityActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialise Elrenor only after the base Unity activity has finished its own onCreate.
        Elrenor.init(this);
    }

}
