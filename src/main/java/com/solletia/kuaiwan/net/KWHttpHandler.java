/*
 * Runs one KWHttpRequest on a worker thread: it checks connectivity, calls
 * KWHttpClient.getResponse up to three times and reports through KWHttpListener either completed
 * or exception with a netState code (4098 for no network or all attempts failed, 4099 for a body
 * that is not JSON, 4097 for a timeout). Each attempt is guarded by a KWHttpMonitor that calls
 * timeout() after 20 seconds from its own thread. setHttpRequest must be called before run().
 * clean() nulls the client and monitor, so a handler is single-use.
 */
package com.solletia.kuaiwan.net;

import com.solletia.kuaiwan.utils.LogUtil;

public class KWHttpHandler implements Runnable, KWHttpTimeable {
    /** 运行目标控制 */
    private volatile boolean isRunning = false;
    /** http监听 */
    private KWHttpListener mHttpListener = null;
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
    /** http 网络状态：出错信息 */
    private int netState;

    /**
     * 构造函数
     * 
     * @param httpListener
     */
    public KWHttpHandler(KWHttpListener httpListener) {
        mHttpListener = httpListener;
        httpClient = new KWHttpClient();
        // Created but not started; it only needs to be non-null so that startTimer replaces it
        // with a fresh, started one.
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

    @Override
    public void run() {
        if (this.request != null) {
            // 开始处理请求
            mHttpListener.netStatus("http handler working~~~", this.request.requestID);
            // 如果网络不可用，则直接退出并返回错误
            if (!KWNetUtils.netIsValiable()) {
                netState = 4098;
                handleException(new Exception("network can not connect,please try again~~1"),
                        this.request.requestID);
                clean();
            } else {
                KWHttpResponse response = getResponse(this.request);
                // A null response means failure was already reported in getResponse, or the client
                // was cleared; after a timeout (not running) a late answer is not sent either.
                if (response != null && isRunning) {
                    // A null jsonResult means the body could not be parsed as JSON.
                    if (response.jsonResult == null) {
                        netState = 4099;
                        handleException(new Exception(
                                "parse data error,please get send request again~~"),
                                this.request.requestID);
                    } else {
                        mHttpListener.netStatus("completed connect~~", this.request.requestID);
                        mHttpListener.completed(response, this.request.requestID);
                    }
                }
            }
        } else {
            // With no request set, the handler only cleans itself and reports nothing to the
            // listener.
            clean();
        }
    }

    /**
     * 获取响应
     * 
     * @param request
     * @return
     */
    private KWHttpResponse getResponse(KWHttpRequest request) {
        // Trace for three failures: attempt 1 fails and the count becomes 2, attempt 2 fails and
        // it becomes 3, attempt 3 fails and 3 >= 3, so 4098 is reported, the handler is cleaned
        // and null is returned. A success breaks out at once.
        int currentConnectTime = 1;
        KWHttpResponse response = null;
        while (currentConnectTime <= RECONNECT_TIMES) {
            LogUtil.i("KWHttpHandler", "reconnect time=" + currentConnectTime);
            try {
                mHttpListener.netStatus("begin connect network~~~", request.requestID);
                // 开始监听http请求超时
                startTimer();
                // After clean() the client is null, so this attempt yields null without a request
                // and the loop still breaks.
                if (httpClient != null) {
                    response = httpClient.getResponse(request);
                }
                // 停止监听http请求超时
                stopTimer();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                // 停止监听http请求超时
                stopTimer();
                if (currentConnectTime >= RECONNECT_TIMES) {
                    netState = 4098;
                    handleException(new Exception("network can not connect,please try again~~2"),
                            request.requestID);
                    clean();
                    break;
                }
                currentConnectTime++;
            }
        }
        return response;
    }

    /**
     * 异常错误回调
     * 
     * @param e
     */
    private void handleException(Exception e, int requestID) {
        mHttpListener.exception(e, netState, requestID);
    }

    @Override
    public void timeout() {
        // Runs on the monitor thread; clearing isRunning first makes run() drop any response that
        // still arrives.
        clean();
        netState = 4097;
        handleException(new Exception("connect timeout~~~"), request.requestID);
    }

    @Override
    public void startTimer() {
        // A started Thread cannot be restarted, so the previous monitor is stopped and joined and
        // a new one started for each attempt; once clean() has nulled monitor, no timer runs.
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
