package com.albetra.skin;

import android.content.Context;
import android.content.SharedPreferences;

import com.albetra.FmTmApplication;

import java.util.Observable;

/**
 * 应用全局皮肤（用于在application里面以及贯穿整体应用进行切换的皮肤）
 * this implement is a single instance
 */
public class GlobalSkin extends Observable {

    private static GlobalSkin instance = new GlobalSkin();
    private Skin skin;

    private GlobalSkin() {

    }

    public static GlobalSkin getInstance() {
        return instance;
    }

    public Skin getSkin() {
        return skin;
    }

    /**
     * set the current skin, save its name and notify the observers
     */
    public void setSkin(Skin skin, String skinName) {
        // A null skin, or one equal to the current skin, is ignored: nothing is saved and nothing
        // is notified. Skin does not override equals, so each new instance counts as a change.
        if (skin != null && !skin.equals(this.skin)) {
            this.skin = skin;

            // set the skin name to phone config
            Context context = FmTmApplication.getInstance().getApplicationContext();
            SharedPreferences sp = context.getSharedPreferences(
                    "settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("skinName", skinName);
            // commit writes synchronously, so the name is stored before observers run.
            editor.commit();
            
            change(); // 改变
        }
    }

    private void change() {
        // Observable notifies nobody unless the changed flag is set first.
        setChanged();
        notifyObservers();
    }
}
