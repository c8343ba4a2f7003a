// Stand-in for the Alipay SDK's PayTask. There is no Alipay here: payV2 answers unpaid (resultStatus 6001, the
// user cancelled). Only a test's own call to setAnswerForTest sets another answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static String answerStatus;
    private static String answerMemo;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: the resultStatus and memo payV2 answers with; a null status restores the unpaid answer. */
    public static synchronized void setAnswerForTest(String resultStatus, String memo) {
        answerStatus = resultStatus;
        answerMemo = memo;
    }

    /** Answers at once with a map of resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        synchronized (PayTask.class) {
            if (answerStatus != null) {
                result.put("resultStatus", answerStatus);
                result.put("memo", answerMemo == null ? "" : answerMemo);
            } else {
                result.put("resultStatus", "6001");
                result.put("memo", "Alipay is not available here; the order was not paid.");
            }
        }
        // Always empty here; the Alipay SDK fills result with the signed payment response when a
        // payment succeeds.
        result.put("result", "");
        return result;
    }
}
