package dravedor.osclass;

import com.alibaba.fastjson.JSONObject;

/** Stand-in of the Dravedor platform: the JSON answer of its services, code 0 with a result or code 1 with a message. */
public class ResultUtil {

    public static String successResult(String result) {
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("result", result);
        return answer.toJSONString();
    }

    public static String errorResult(String message) {
        JSONObject answer = new JSONObject();
        answer.put("code", 1);
        answer.put("message", message);
        return answer.toJSONString();
    }
}
