/*
 * Keeps only the resultStatus entry of the raw result map; a null map leaves the status null.
 */
package com.talsavel.jypay.bean;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回结果
 */
public class PayResult {

    private String resultStatus;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null) {
            resultStatus = rawResult.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
