/*
 * Keeps the welcome settings, two flags and a list of messages, in the shared preferences file
 * "com_evnotec_yqbsdk". The messages are stored as one "#"-joined string, which load splits back
 * apart.
 */
package com.evnotec.yqbsdk.dao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class WelcomeInfo {

    private boolean welcomeBox;
    private boolean welcomeHide;
    private String[] welcomeMsg;

    public boolean isWelcomeBox() {
        return welcomeBox;
    }

    public void setWelcomeBox(boolean welcomeBox) {
        this.welcomeBox = welcomeBox;
    }

    public boolean isWelcomeHide() {
        return welcomeHide;
    }

    public void setWelcomeHide(boolean welcomeHide) {
        this.welcomeHide = welcomeHide;
    }

    public String[] getWelcomeMsg() {
        return welcomeMsg;
    }

    public void setWelcomeMsg(String[] welcomeMsg) {
        this.welcomeMsg = welcomeMsg;
    }

    public WelcomeInfo() {

    }

    public WelcomeInfo(Context context) {
        load(context);
    }

    private void load(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com_evnotec_yqbsdk", Activity.MODE_PRIVATE);
        welcomeBox = pref.getBoolean("welcomeBox", true);
        welcomeHide = pref.getBoolean("welcomeHide", false);
        // A missing key yields "", and splitting "" on "#" gives a one-element array holding "",
        // so a loaded object always has a non-null welcomeMsg.
        String msg = pref.getString("welcomeMsg", "");
        if (msg != null) {
            welcomeMsg = msg.split("#");

        }

    }

    /**
     * Joins the messages with "#", so {"Hi", "Go"} is stored as "Hi#Go". A message that itself
     * contains "#" comes back from load as several messages. A null welcomeMsg leaves the stored
     * string unchanged. commit writes synchronously.
     */
    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com_evnotec_yqbsdk", Activity.MODE_PRIVATE).edit();
        editor.putBoolean("welcomeBox", welcomeBox);
        editor.putBoolean("welcomeHide", welcomeHide);
        if (welcomeMsg != null) {
            String msg = "";
            for (int i=0;i<welcomeMsg.length;i++) {
                msg += welcomeMsg[i];
                if (i < welcomeMsg.length - 1) {
                    msg += "#";
                }
            }
            editor.putString("welcomeMsg", msg);
        }
        editor.commit();
    }

}
