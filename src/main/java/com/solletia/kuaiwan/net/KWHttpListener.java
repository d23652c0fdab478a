/*
 * Callbacks KWHttpHandler uses to report progress, a parsed response or a failure, each tagged
 * with requestID.
 */
package com.solletia.kuaiwan.net;

public interface KWHttpListener {

    /** 请求成功响应 */
    void completed(KWHttpResponse response, int requestID);

    /** 请求异常 */
    void exception(Exception e, int netState, int requestID);

    /** task状态 */
    void netStatus(String netStatus, int requestID);
}
