/*
 * Receives the outcome of one API request: the answer text or an error message.
 */
package com.solnevik.callbcak;

public interface NetCallBack {
    void success(String result);

    void failed(String errorMessage);
}
