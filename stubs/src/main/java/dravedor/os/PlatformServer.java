package dravedor.os;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import dravedor.erp.framework.tools.StringHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the Dravedor platform's servers: the bus on port B, the token centre on B+1 and the
 * master domain on B+7, all answered by this one handler from a data file of data sets and tables.
 * Usage: PlatformServer B data.json
 */
public class PlatformServer implements HttpHandler {

    private final JSONArray dataSets;
    private final JSONObject tables;
    private final Map<String, String> userIdsByToken = new ConcurrentHashMap<>();

    private PlatformServer(JSONObject data) {
        dataSets = data.getJSONArray("dataSets");
        tables = data.getJSONObject("tables");
    }

    public static void main(String[] args) throws IOException {
        int base = Integer.parseInt(args[0]);
        PlatformServer handler = new PlatformServer(
                JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
        for (int port : new int[] { base, base + 1, base + 7 }) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", handler);
            server.start();
        }
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameAndValue = pair.split("=", 2);
            query.put(nameAndValue[0], nameAndValue.length < 2 ? "" : URLDecoder.decode(nameAndValue[1], "UTF-8"));
        }
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = StringHelper.isBlank(text) ? new JSONObject() : JSON.parseObject(text);
        Object answer;
        switch (exchange.getRequestURI().getPath()) {
        case "/token/createToken":
            if (StringHelper.isBlank(query.get("userId")) || StringHelper.isBlank(query.get("token"))) {
                answer = failure("用户或签名为空");
            } else {
                String token = UUID.randomUUID().toString();
                userIdsByToken.put(token, query.get("userId"));
                answer = success(token);
            }
            break;
        case "/":
            String userId = userIdsByToken.get(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
            JSONObject check = new JSONObject();
            check.put("success", userId != null);
            if (userId == null) {
                check.put("message", "token无效");
            } else {
                check.put("result", new JSONObject().fluentPut("UserId", userId));
            }
            answer = check;
            break;
        case "/manage/getdatasetNew":
            answer = success(dataSets);
            break;
        case "/manage/getDataSetInfo":
            JSONObject info = findDataSet(query.get("doMain"), query.get("dataSetId"));
            answer = info == null ? failure("数据集不存在") : success(info);
            break;
        case "/manage/dataSetLoadOne":
            JSONObject loaded = findDataSet(query.get("domain"), query.get("dataSetName"));
            answer = loaded == null ? failure("数据集不存在") : success(new JSONArray().fluentAdd(loaded));
            break;
        case "/manage/dataSetViewExcuteQuery":
            answer = success(page(body));
            break;
        case "/manage/pivotExcuteQuery":
            JSONObject counts = new JSONObject(true);
            for (Object row : page(body)) {
                String value = ((JSONObject) row).getString(body.getString("opts"));
                counts.put(value, counts.getIntValue(value) + 1);
            }
            answer = success(counts);
            break;
        case "/web/apps/dravedor.tool.datasetDesign/dsDesign/executeQuery":
            answer = new JSONObject().fluentPut("content", page(body));
            break;
        default:
            answer = failure("未知路径");
        }
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject findDataSet(String domain, String dataSetName) {
        for (Object one : dataSets) {
            JSONObject dataSet = (JSONObject) one;
            if (dataSet.getString("domain").equals(domain) && dataSet.getString("dataSetName").equals(dataSetName)) {
                return dataSet;
            }
        }
        return null;
    }

    /** The rows of the table named in the body's queryTable, from index stat, at most size. */
    private JSONArray page(JSONObject body) {
        String tableName = JSON.parseObject(body.getString("queryTable")).getString("tableName");
        JSONArray rows = tables.containsKey(tableName) ? tables.getJSONArray(tableName) : new JSONArray();
        int start = Math.min(body.getIntValue("stat"), rows.size());
        int end = (int) Math.min((long) start + body.getIntValue("size"), rows.size());
        return new JSONArray(rows.subList(start, end));
    }

    private static JSONObject success(Object result) {
        return new JSONObject().fluentPut("code", 0).fluentPut("result", result);
    }

    private static JSONObject failure(String message) {
        return new JSONObject().fluentPut("code", 1).fluentPut("message", message);
    }
}
