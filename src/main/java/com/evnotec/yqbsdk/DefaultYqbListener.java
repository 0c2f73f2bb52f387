/*
 * Supplies empty bodies for the exchange success and failure callbacks and the open and close
 * callbacks of YqbListener, so a subclass overrides only what it needs.
 */
package com.evnotec.yqbsdk;

/**
 * <p/>
 * 元宝墙监听器默认实现，您可以选择性的实现您需要覆盖的方法
 **/

public class DefaultYqbListener implements YqbListener {
    /**
     * {@inheritDoc}
     */
    @Override
    public void onExchangeSuccess(String itemId, int yqbNumber, int yqb) {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onExchangeFail(int errorCode, String errorMessage) {

    }

    @Override
    public void onYqbOpen() {

    }

    @Override
    public void onYqbClose(int code) {

    }

}
