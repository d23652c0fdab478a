/*
 * Watchdog thread that, once started, wakes every 500 ms and calls timeable.timeout() when the
 * configured number of seconds has passed since run() began. stopMonitor() ends the loop and waits
 * for the thread to finish. Because a Thread can be started only once, owners create a fresh
 * monitor for each timed attempt.
 */
package com.solletia.kuaiwan.net;

import com.solletia.kuaiwan.utils.LogUtil;

public class KWHttpMonitor extends Thread {
    /** 运行监听中 */
    private boolean monitor = false;
    /** 监听超时回调 */
    private KWHttpTimeable timeable = null;
    /** 检查间隔 */
    private final int MONITOR_INTERVAL = 500;
    /** 开始执行的时间点 */
    private long startTime;
    /** 监听的超时时间 */
    private long timeout;

    /**
     * 通过设置超时回调和超时时间来构造监听线程
     * 
     * @param timeable
     * @param t
     *            http请求的超时时间
     */
    public KWHttpMonitor(KWHttpTimeable timeable, int t) {
        // Seconds to milliseconds: 20 becomes 20000.
        this.timeout = t * 1000;
        this.timeable = timeable;
    }

    @Override
    public void run() {
        long requestTime;
        startTime = System.currentTimeMillis();
        while (monitor) {
            requestTime = System.currentTimeMillis() - startTime;
            // Elapsed time is checked every 500 ms, so timeout() fires between 20000 and about
            // 20500 ms after run starts for a 20-second limit.
            if (requestTime >= timeout) {
                timeable.timeout();
                // Called from its own thread, stopMonitor skips the join and only clears the flag,
                // which ends the loop.
                stopMonitor();
            } else {
                try {
                    sleep(MONITOR_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt ends monitoring without calling timeout().
                    stopMonitor();
                }
            }
        }
    }

    /**
     * 开始监听是否超时
     */
    public void startMonitor() {
        LogUtil.i(this.getName(), "startMonitor");
        // A call while the flag is set or while the thread is alive does nothing.
        if (!monitor && !this.isAlive()) {
            this.monitor = true;
            this.start();
        }
    }

    /**
     * 结束监听是否超时
     */
    public void stopMonitor() {
        LogUtil.i(this.getName(), "stopMonitor");
        monitor = false;
        boolean threadNotStop = true;
        while (threadNotStop) {
            try {
                // 监听线程自身调用时不能等待自己结束
                if (Thread.currentThread() != this) {
                    this.join();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            threadNotStop = false;
        }
    }

}
