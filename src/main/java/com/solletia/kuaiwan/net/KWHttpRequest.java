/*
 * Holds one request's parameters in a HashMap keyed by name, together with a request ID and an
 * optional list of sub-requests. Typed put methods box their values, and typed get methods return
 * the stored value only when its boxed type matches exactly, otherwise the given default.
 * KWHttpClient reads the map to build query or form fields and removes the "url" entry as the
 * target address. When a sub-request list is set, it sends only the list's package_name and
 * version_code values.
 */
package com.solletia.kuaiwan.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 快玩http请求
 */
public class KWHttpRequest {
    /**
     * A HashMap: putting an existing key replaces the old value, and iteration order, which
     * becomes field order, is not insertion order.
     */
    private Map<String, Object> requestParams = null;

    /** 多http请求集 */
    private ArrayList<KWHttpRequest> httpRequestList = null;
    /** 任务ID */
    public int requestID;

    public KWHttpRequest(int requestID) {
        this.requestID = requestID;
        requestParams = new HashMap<String, Object>();
    }

    /**
     * Returns the live map, so changes made through it affect what is sent.
     */
    public Map<String, Object> getRequestParams() {
        return requestParams;
    }

    public void setHttpRequestList(ArrayList<KWHttpRequest> httpRequestList) {
        this.httpRequestList = httpRequestList;
    }

    public ArrayList<KWHttpRequest> getHttpRequestList() {
        return httpRequestList;
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    public Object remove(String key) {
        return requestParams.remove(key);
    }

    // ===========================设置request参数

    public void putInt(String key, int value) {
        requestParams.put(key, value);
    }

    public void putShort(String key, short value) {
        requestParams.put(key, value);
    }

    public void putLong(String key, long value) {
        requestParams.put(key, value);
    }

    public void putString(String key, String value) {
        requestParams.put(key, value);
    }

    public void putFloat(String key, float value) {
        requestParams.put(key, value);
    }

    public void putDouble(String key, double value) {
        requestParams.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        requestParams.put(key, value);
    }

    // ==============================获取request参数
    public int getInt(String key, int defaultValue) {
        // The cast needs an exact Integer: after putLong("n", 5L), getInt("n", 0) returns 0
        // because the Long cast fails and the exception is swallowed.
        Object object = requestParams.get(key);
        if (object != null) {
            try {
                defaultValue = (Integer) object;
            } catch (ClassCastException e) {
            }
        }
        return defaultValue;
    }

    public short getShort(String key, short defaultValue) {
        Object object = requestParams.get(key);
        if (object != null) {
            try {
                defaultValue = (Short) object;
            } catch (ClassCastException e) {
            }
        }
        return defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        Object object = requestParams.get(key);
        if (object != null) {
            try {
                defaultValue = (Long) object;
            } catch (ClassCastException e) {
            }
        }
        return defaultValue;
    }

    /**
     * A key stored with putString(key, null) reads back as the default, since a null value is
     * treated like a missing key.
     */
    public String getString(String key, String defaultValue) {
        Object object = requestParams.get(key);
        if (object != null) {
            try {
                defaultValue = (String) object;
            } catch (ClassCastException e) {
            }
        }
        return defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        Object object = requestParams.get(key);
        if (object != null) {
            try {
                defaultValue = (Double) object;
            } catch (ClassCastException e) {
            }
        }
        return defaultValue;
    }

    public float getFloat(String key, float defaultValue) {
        Object object = requestParams.get(key);
        if (object != null) {
            try {
                defaultValue = (Float) object;
            } catch (ClassCastException e) {
            }
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object object = requestParams.get(key);
        if (object != null) {
            try {
                defaultValue = (Boolean) object;
            } catch (ClassCastException e) {
            }
        }
        return defaultValue;
    }

}
