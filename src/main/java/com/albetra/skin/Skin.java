/*
 * Base type holding the colours and drawables a skin supplies; both constructors set context
 * first, then call the subclass's setSkin, which fills the fields.
 */
package com.albetra.skin;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.albetra.FmTmApplication;

public abstract class Skin {

    public Context context;
    public String baseColor; // 分类、列表界面分离处背景颜色值
    public Drawable mineTopBg; // 我的界面顶部背景
    public String welfareUserInfoBg; // 福利界面顶部背景颜色值

    // bottom background
    /** 主页面底部状态栏用到的图标（位于屏幕中上部的圆形）*/
    public Drawable bottomCircle;
    /** 主页面底部状态栏用到的图标（底部中间的扫描）*/
    public Drawable bottomScan;
    /** 主页面底部状态栏用到的图标（底部左中的首页主页）*/
    public Drawable bottomHome;
    /** 主页面底部状态栏用到的图标（底部右边的我的）*/
    public Drawable bottomMine;
    /** 主页面底部状态栏用到的图标（底部右边的福利中心）*/
    public Drawable bottomWelfare;

    Skin() {
        context = FmTmApplication.getInstance().getApplicationContext();
        // setSkin runs before any subclass constructor body, so subclasses fill their fields there
        // rather than in their constructors.
        setSkin(null);
    }

    Skin(String filePath) {
        context = FmTmApplication.getInstance().getApplicationContext();
        setSkin(filePath);
    }

    /**
     * 皮肤内容设置（子类根据不同的皮肤调用该方法）
     */
    public abstract void setSkin(String filePath);

}
