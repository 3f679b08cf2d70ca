/*
 * The parameters of one request: http_url, http_data, http_type and cmdType, read by RequestSender.
 */
package com.brivador;

import java.util.HashMap;
import java.util.Map;

public class ParamHolder {
    private final Map<String, String> params = new HashMap<>();

    public Map<String, String> getParams() {
        return params;
    }
}
