/*
 * Opens page1_activity as soon as it is created and finishes itself, so Back from that screen does
 * not return here.
 */
package com.renrovel.mobterminal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class splash_screen_activity extends Activity {

    @Override

    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        startActivity(new Intent(this, page1_activity.class));
        finish();
    }


}
