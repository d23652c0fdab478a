/*
 * Sends a KWHttpRequest either as a GET with query parameters, for URLs beginning with the prefix
 * tested in getResponse, or as a UTF-8 form POST. It then reads the whole body as UTF-8 text and
 * wraps it in a KWHttpResponse. The target address is taken from the request's "url" parameter on
 * the first call and kept in mUrl, so later calls on the same instance, such as KWHttpHandler's
 * retries, reuse it. Each getResponse call builds its own HttpClient and shuts it down afterwards,
 * while loadData separately fetches raw bytes with HttpURLConnection.
 */
package com.solletia.kuaiwan.net;

import android.net.Uri;

import com.solletia.kuaiwan.utils.LogUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 快玩http请求
 */
public class KWHttpClient {

    /** http请求连接超时 */
    private static final int REQUEST_TIMEOUT = 10 * 1000;
    /** http请求数据传输超时 */
    private static final int SO_TIMEOUT = 10 * 1000;
    /** 地址url */
    private String mUrl;

    /**
     * 连接时对象
     * 
     * @return
     */
    private HttpClient getHttpClient() {
        // Both values are milliseconds: 10 * 1000 gives 10 seconds to connect and 10 seconds of
        // socket inactivity before a read fails.
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        return new DefaultHttpClient(httpParams);
    }

    /**
     * http请求获取response
     * 
     * @param request
     * @return
     * @throws Exception
     */
    protected KWHttpResponse getResponse(KWHttpRequest request) throws Exception {

        LogUtil.i(getClass(), "getResponse", "begin");

        String response = null;
        HttpClient httpClient = getHttpClient();
        HttpUriRequest httpRequest;

        // Removing "url" keeps it out of the query or form fields; because the entry is gone
        // afterwards, a retry with the same request can only find the address through the cached
        // mUrl.
        if (mUrl == null) {
            mUrl = (String) request.remove("url");
        }
        if (mUrl.startsWith("http://stc2.static-host.example")) {
            // 重连时mUrl仍为基础地址，不重复拼接参数
            String getUrl = buildHttpGetUrl(mUrl, request);
            httpRequest = new HttpGet(getUrl);
            LogUtil.e("jake", getUrl);
        } else {
            // Any other URL is sent as an application/x-www-form-urlencoded POST body.
            httpRequest = new HttpPost(mUrl);
            ArrayList<KWHttpRequest> httpRequestList = request.getHttpRequestList();

            LogUtil.e("jake", "httpRequestList=" + httpRequestList);

            List<NameValuePair> parameters;
            // A request without a sub-request list sends its own parameters; with a list, only the
            // single app_list field built from the list is sent and the request's own map is
            // ignored.
            if (httpRequestList == null) {
                parameters = buildHttpParams(request);
            } else {
                parameters = buildHttpParams(httpRequestList);
            }
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(parameters,
                    "utf-8");
            ((HttpPost) httpRequest).setEntity(urlEncodedFormEntity);
        }
        BufferedReader reader = null;
        InputStream inputStream = null;
        try {
            // The status code is not inspected: whatever body arrives is read, and text that is
            // not JSON ends up as a null jsonResult. An exception here or while reading propagates
            // after the finally block has closed the streams and shut the client down.
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            inputStream = httpResponse.getEntity().getContent();
            reader = new BufferedReader(new InputStreamReader(inputStream));
            final byte[] BUFFER = new byte[4096];
            int len;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedOutputStream output = new BufferedOutputStream(baos, BUFFER.length);
            // Copies in chunks of up to 4096 bytes until read returns -1; a 10000-byte body may
            // arrive, for example, as 4096, 4096 and 1808 bytes.
            for (;;) {
                len = inputStream.read(BUFFER);
                if (len == -1) {
                    break;
                }
                output.write(BUFFER, 0, len);
            }
            // Flushing pushes the last partial chunk still held in the BufferedOutputStream into
            // baos; without it that tail would be missing from the decoded text.
            output.flush();
            // Decoding once over the complete bytes keeps UTF-8 characters that straddle a chunk
            // boundary intact.
            response = baos.toString("utf-8");
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs on success and failure alike, releasing the connections of this per-call
            // client.
            httpClient.getConnectionManager().shutdown();
        }
        return buildResponse(response);
    }

    /**
     * 通过数据url获取
     * 
     * @param dataUrl
     * @return
     * @throws Exception
     */
    public byte[] loadData(String dataUrl) throws Exception {
        // A null or empty URL returns null without opening a connection.
        if (dataUrl == null || dataUrl.equals("")) {
            return null;
        }
        byte[] data = null;

        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;
        OutputStream output = null;
        HttpURLConnection conn = null;
        final byte[] BUFFER = new byte[4096];
        int len;
        try {
            URL iconUrl = new URL(dataUrl);
            conn = (HttpURLConnection) iconUrl.openConnection();
            conn.connect();
            LogUtil.i("loadimageData", "url=" + dataUrl + "; response code="
                    + conn.getResponseCode());
            // Only a 200 answer yields bytes; any other code leaves data null, the same result as
            // a missing URL, so callers cannot tell the two apart.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = conn.getInputStream();
                baos = new ByteArrayOutputStream();
                output = new BufferedOutputStream(baos, BUFFER.length);
                for (;;) {
                    len = inputStream.read(BUFFER);
                    if (len == -1) {
                        break;
                    }
                    output.write(BUFFER, 0, len);
                }
                output.flush();
                data = baos.toByteArray();
            }
        } finally {
            // A close failure is only printed, so it never replaces the returned data or an
            // exception thrown in the try block.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (output != null) {
                    output.close();
                }
                if (baos != null) {
                    baos.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * 构建http的param
     * 
     * @param request
     * @return
     */
    private List<NameValuePair> buildHttpParams(KWHttpRequest request) {
        // Each map entry becomes one form field whose value is String.valueOf of the stored
        // object, e.g. an Integer 3 becomes "3" and a null value the text "null"; field order
        // follows the HashMap's iteration order.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        String id;
        String value;
        Map<String, Object> requestParams = request.getRequestParams();
        Set<Entry<String, Object>> set = requestParams.entrySet();
        Iterator<Entry<String, Object>> i = set.iterator();
        while (i.hasNext()) {
            Entry<String, Object> map = i.next();
            id = map.getKey();
            value = String.valueOf(map.getValue());
            NameValuePair param = new BasicNameValuePair(id, value);
            parameters.add(param);
        }
        return parameters;
    }

    /**
     * 构造get的Url的字符串
     * 
     * @param url
     * @param request
     * @return
     */
    private String buildHttpGetUrl(String url, KWHttpRequest request) {
        Map<String, Object> requestParams = request.getRequestParams();
        String id;
        String value;

        Set<Entry<String, Object>> set = requestParams.entrySet();
        Iterator<Entry<String, Object>> i = set.iterator();
        // "?" is added only when there is at least one parameter. Values are appended as
        // URL-encoded String.valueOf text. Example: {a=1, b=x y} gives url?a=1&b=x%20y, in map
        // iteration order.
        if (i.hasNext()) {
            url += "?";
        }
        while (i.hasNext()) {
            Entry<String, Object> map = i.next();
            id = map.getKey();
            value = String.valueOf(map.getValue());
            // Only the value is encoded; the key is appended as is.
            url += id + "=" + Uri.encode(value) + "&";
        }
        // Drops the separator left after the last pair; with no parameters the URL comes back
        // unchanged.
        if (url.endsWith("&")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * 创建请求参数
     * 
     * @param httpRequestList
     * @return
     * @throws Exception
     */
    private List<NameValuePair> buildHttpParams(ArrayList<KWHttpRequest> httpRequestList)
            throws Exception {
        // Each sub-request adds one object, e.g. two requests give
        // app_list=[{"package_name":"a","version_code":3},{"package_name":"b","version_code":1}]
        // when the second has no Integer version_code. A missing package_name puts null, which
        // org.json treats as removing the key, and an empty list sends "[]".
        JSONArray jsArray = new JSONArray();
        for (KWHttpRequest httpRequest : httpRequestList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("package_name", httpRequest.getString("package_name", null));
            jsonObject.put("version_code", httpRequest.getInt("version_code", 1));
            jsArray.put(jsonObject);
        }
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("app_list", jsArray.toString()));
        return parameters;
    }

    /**
     * 创建http响应
     * 
     * @param response
     * @return
     */
    private KWHttpResponse buildResponse(String response) {
        return new KWHttpResponse(response);
    }

}
