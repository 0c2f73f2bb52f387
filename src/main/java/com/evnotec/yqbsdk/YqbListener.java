/*
 * Host-app callbacks; ExchangeHandler calls onExchangeSuccess with the item, count and balance
 * from the server reply.
 */
package com.evnotec.yqbsdk;

public interface YqbListener {
    void onExchangeSuccess(String itemID, int exchangeNum, int yqbBalance);

    void onExchangeFail(int reason, String data);

    void onYqbOpen();

    void onYqbClose(int closeType);
}
