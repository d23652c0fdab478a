/*
 * Downloads the bytes at a request's "dataUrl" synchronously on the caller's thread. It returns
 * null when the network is unavailable, the URL is missing, the server does not answer 200, an
 * exception occurs or the handler was already cleaned. A KWHttpMonitor watches the download for 20
 * seconds; on timeout it only logs and cleans the handler, so later calls return null, but the
 * running download is not interrupted. Failures are logged, not reported to a listener.
 */
package com.solletia.kuaiwan.net;

import com.solletia.kuaiwan.utils.LogUtil;

public class KWImageLoaderHandler implements KWHttpTimeable {
    /** 运行目标控制 */
    private boolean isRunning = false;
    /** http请求对象 */
    private KWHttpClient httpClient = null;
    /** 请求 */
    private KWHttpRequest request = null;
    /** http监听对象 */
    private KWHttpMonitor monitor = null;
    /** http连接超时时间 */
    private final int HTTP_CONNECT_TIME_OUT = 20;
    /** 重连次数 */
    private final int RECONNECT_TIMES = 3;

    /**
     * 构造函数
     * 
     * @param request
     */
    public KWImageLoaderHandler(KWHttpRequest request) {
        this.request = request;
        httpClient = new KWHttpClient();
        monitor = new KWHttpMonitor(this, HTTP_CONNECT_TIME_OUT);
        isRunning = true;
    }

    /**
     * 设置http请求
     * 
     * @param request
     */
    public void setHttpRequest(KWHttpRequest request) {
        this.request = request;
    }

    /**
     * 加载图片
     */
    public byte[] loadImageData() {
        byte[] data = null;
        // Once clean() has run, for example after a timeout, every call returns null without any
        // network access.
        if (isRunning) {
            // 开始处理请求
            if (this.request != null) {
                // 如果网络不可用，则直接退出并返回错误
                if (!KWNetUtils.netIsValiable()) {
                    handleException(new Exception(
                            "network can not connect,please try again~~3"));
                    LogUtil.e("network can not connect,please try again~~3");
                    clean();
                } else {
                    data = loadImageData(this.request);
                }
            } else {
                clean();
            }
        }
        return data;
    }

    /**
     * 加载图片
     * 
     * @param request
     * @return
     */
    private byte[] loadImageData(KWHttpRequest request) {
        byte[] data = null;
        try {
            // 开始监听http请求超时
            startTimer();
            String dataUrl = request.getString("dataUrl", null);
            data = httpClient.loadData(dataUrl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // 停止监听http请求超时
            stopTimer();
        }
        return data;
    }

    /**
     * 异常错误回调
     * 
     * @param e
     */
    private void handleException(Exception e) {
        LogUtil.i(this.getClass(), "handleException", e.getMessage());
    }

    @Override
    public void timeout() {
        // Runs on the monitor thread and only marks the handler unusable; the download in progress
        // continues.
        clean();
        handleException(new Exception("connect timeout~~~"));
    }

    @Override
    public void startTimer() {
        // Replaces the monitor because a started thread cannot be restarted; once clean() has
        // nulled it, no timer runs.
        if (monitor != null) {
            monitor.stopMonitor();
            monitor = new KWHttpMonitor(this, HTTP_CONNECT_TIME_OUT);
            monitor.startMonitor();
        }
    }

    @Override
    public void stopTimer() {
        // read once: timeout() on the monitor thread may clear the field meanwhile
        KWHttpMonitor current = monitor;
        if (current != null) {
            current.stopMonitor();
        }
    }

    /**
     * 清空对象
     */
    private void clean() {
        monitor = null;
        isRunning = false;
        httpClient = null;
    }

}
