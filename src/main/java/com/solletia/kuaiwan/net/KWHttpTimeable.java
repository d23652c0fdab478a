package com.solletia.kuaiwan.net;

/**
 * http请求超时回调
 */
public interface KWHttpTimeable {

    /**
     * 超时回调
     */
    void timeout();

    /**
     * 开始http请求计时
     */
    void startTimer();
    /**
     * 结束http请求计时
     */
    void stopTimer();

}
