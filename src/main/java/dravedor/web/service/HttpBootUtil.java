/*
 * Static HTTP helpers that call the bus and token services on behalf of the current request.
 * Addresses come from HttpBootFilter.requestUrl, which prefers the per-request header value over
 * the shared static one, and the token comes from the "OSToken" thread-local that HttpBootFilter
 * sets, so the dataset methods expect to run on the thread of a filtered request. GETs go through
 * httpGet or checkToken, which open and close a fresh Apache client per call, while POSTs go
 * through sendPostBody on a new RestTemplate. The dataset methods first load a dataset definition
 * by name and then post it back with start and size fields to run the query.
 */
package dravedor.web.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gongqilink.util.DomainUtils;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.os.domain.DomainInfo;

import java.io.IOException;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.web.client.RestTemplate;

public class HttpBootUtil {
    /**
     * Returns the UTF-8 body for status 200 or 500, and null for any other status or a 200 without
     * a body; I/O failures become an ERPException carrying the URL and the message.
     */
    public static String httpGet(String url, String token) {

        if (StringHelper.isBlank(url)) {
            throw new ERPException("认证中心url为空 认证失败");
        }
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("token", token);
        CloseableHttpResponse response = null;
        // 创建httpClient实例
        CloseableHttpClient httpClient = HttpClients.createDefault();

        // 60 * 60 * 1000 ms is 3,600,000 ms, so both the connect and the socket timeout are one
        // hour.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60 * 60 * 1000)// 数据传输过程中数据包之间间隔的最大时间
                .setConnectTimeout(60 * 60 * 1000)// 连接建立时间，三次握手完成时间
                .build();
        httpGet.setConfig(requestConfig);
        try {

            response = httpClient.execute(httpGet);
            // 获取返回状态码 200正常 500 服务器运行时异常（参数不正确）
            if (response.getStatusLine().getStatusCode() == 200) {

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String result = EntityUtils.toString(entity, "utf-8");
                    return result;
                }
            } else if (response.getStatusLine().getStatusCode() == 500) {

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return null;
                }

                String result = EntityUtils.toString(entity, "utf-8");
                return result;
            }
        } catch (IOException e) {
            String msg = new StringBuilder("request url=").append(url).append(", exception, msg=")
                    .append(e.getMessage()).toString();
            throw new ERPException(msg);
        } finally {
            // Close errors are ignored so they cannot replace the returned result or the
            // ERPException already being thrown.
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
            try {
                httpClient.close();
            } catch (IOException e) {
            }
        }
        // Reached only when the status is 200 with no entity or is neither 200 nor 500.
        return null;
    }
    /**
     * Same request, timeouts, status handling and cleanup as httpGet; LoginService sends the token
     * to the validation address exactly as given, with no path appended.
     */
    public static String checkToken(String url, String token) {

        if (StringHelper.isBlank(url)) {
            throw new ERPException("认证中心url为空 认证失败");
        }
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader("token", token);
        CloseableHttpResponse response = null;
        // 创建httpClient实例
        CloseableHttpClient httpClient = HttpClients.createDefault();

        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(60 * 60 * 1000)// 数据传输过程中数据包之间间隔的最大时间
                .setConnectTimeout(60 * 60 * 1000)// 连接建立时间，三次握手完成时间
                .build();
        httpGet.setConfig(requestConfig);
        try {

            response = httpClient.execute(httpGet);
            // 获取返回状态码 200正常 500 服务器运行时异常（参数不正确）
            if (response.getStatusLine().getStatusCode() == 200) {

                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String result = EntityUtils.toString(entity, "utf-8");
                    return result;
                }
            } else if (response.getStatusLine().getStatusCode() == 500) {

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return null;
                }

                String result = EntityUtils.toString(entity, "utf-8");
                return result;

            }
        } catch (IOException e) {
            String msg = new StringBuilder("request url=").append(url).append(", exception, msg=")
                    .append(e.getMessage()).toString();
            throw new ERPException(msg);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                }
            }
            try {
                httpClient.close();
            } catch (IOException e) {
            }
        }
        return null;
    }
    // 以JSON方式POST请求并返回响应内容
    public static String sendPostBody(String url, String token, String body) {

        HttpHeaders headers = new HttpHeaders();
        headers.set("Content-Type", "application/json;charset=utf-8");
        headers.set("token", token);

        org.springframework.http.HttpEntity<String> params = new org.springframework.http.HttpEntity<>(body, headers);
        RestTemplate rt = new RestTemplate();
        return rt.postForObject(url, params, String.class);
    }
    public static String getDataSet() {
        String busUrl = HttpBootFilter.requestUrl("busUrl", HttpBootFilter.busUrl);
        String token = (String) ThreadLocalManager.getProperty("OSToken");
        // Posts an empty body; both the bus address and the token come from the current request
        // thread.
        String datasetinfo = HttpBootUtil.sendPostBody(busUrl + "/manage/getdatasetNew", token, "");

        return datasetinfo;
    }

    // 返回数据集结构及配置信息 当前域的情况
    public static String getDataSetInfo(String doMain, String dataSetId) {
        String busUrl = HttpBootFilter.requestUrl("busUrl", HttpBootFilter.busUrl);
        String token = (String) ThreadLocalManager.getProperty("OSToken");
        // doMain and dataSetId are concatenated into the query string as given, with no URL
        // encoding.
        String datasetinfo = HttpBootUtil
                .httpGet(busUrl + "/manage/getDataSetInfo?doMain=" + doMain + "&dataSetId=" + dataSetId, token);

        return datasetinfo;
    }
    // 在域中执行sql
    public static String excuteDataSet(String doMain, QueryTable info) {
        String busUrl = HttpBootFilter.busUrl;
        String token = (String) ThreadLocalManager.getProperty("OSToken");
        JSONObject obj = new JSONObject();
        obj.put("doMain", doMain);
        obj.put("queryTable", info);
        obj.put("stat", 0);
        obj.put("size", 5000);
        obj.put("init", false);
        DomainInfo masterDomain = DomainUtils.getMasterDomain();
        String ip = masterDomain.getIp();
        int port = masterDomain.getPort();
        // The web port is the master domain's port plus 7, e.g. 8080 gives 8087.
        int webPort = port + 7;
        String postBody = HttpBootUtil.sendPostBody(
                "http://" + ip + ":" + webPort + "/web/apps/dravedor.tool.datasetDesign/dsDesign/executeQuery", token,
                obj.toJSONString());
        JSONObject result = JSONObject.parseObject(postBody);
        // A reply without a "content" array leaves resultobj null, and the next line then throws
        // NullPointerException.
        JSONArray resultobj = result.getJSONArray("content");
        return resultobj.toJSONString();
    }
    // 获得结果在当前服务器去执行数据集
    public static String getDataSetResult(String doMain, String dataSetId) {
        String busUrl = HttpBootFilter.requestUrl("busUrl", HttpBootFilter.busUrl);
        String token = (String) ThreadLocalManager.getProperty("OSToken");
        String datasetinfo = HttpBootUtil
                .httpGet(busUrl + "/manage/dataSetLoadOne?" + "domain=" + doMain + "&userId=''&dataSetName=" + dataSetId,
                        token);
        JSONObject obj = JSON.parseObject(datasetinfo);
        JSONArray parseArray = obj.getJSONArray("result");
        if (obj.getInteger("code") == 0) {
            JSONObject body = JSONObject.parseObject(parseArray.get(0).toString());
            // getString turns a nested queryTable object into its JSON text, so the field is sent
            // back as a string rather than an object.
            body.put("queryTable", body.getString("queryTable"));
            body.put("doMain", doMain);
            body.put("stat", 0);
            body.put("size", 5000);
            body.put("init", false);

            String postBody = HttpBootUtil.sendPostBody(busUrl + "/manage/dataSetViewExcuteQuery", token,
                    body.toJSONString());
            return postBody;

        }
        return "";

    }
    /**
     * Same flow as the two-argument getDataSetResult, but with size 1000000 instead of 5000.
     */
    public static String getDataSetResultAll(String doMain, String dataSetId) {
        String busUrl = HttpBootFilter.requestUrl("busUrl", HttpBootFilter.busUrl);
        String token = (String) ThreadLocalManager.getProperty("OSToken");
        String datasetinfo = HttpBootUtil
                .httpGet(busUrl + "/manage/dataSetLoadOne?" + "domain=" + doMain + "&userId=''&dataSetName=" + dataSetId,
                        token);
        JSONObject obj = JSON.parseObject(datasetinfo);
        JSONArray parseArray = obj.getJSONArray("result");
        if (obj.getInteger("code") == 0) {
            JSONObject body = JSONObject.parseObject(parseArray.get(0).toString());
            body.put("queryTable", body.getString("queryTable"));
            body.put("doMain", doMain);
            body.put("stat", 0);
            body.put("size", 1000000);
            body.put("init", false);

            String postBody = HttpBootUtil.sendPostBody(busUrl + "/manage/dataSetViewExcuteQuery", token,
                    body.toJSONString());
            return postBody;

        }
        return "";

    }
    /**
     * Paged variant where startIndex and pageSize go into stat and size, e.g. startIndex 100 and
     * pageSize 50 send stat 100 and size 50.
     */
    public static String getDataSetResult(String doMain, String dataSetId, String opts, int startIndex, int pageSize) {
        String busUrl = HttpBootFilter.requestUrl("busUrl", HttpBootFilter.busUrl);
        String token = (String) ThreadLocalManager.getProperty("OSToken");
        String datasetinfo = HttpBootUtil
                .httpGet(busUrl + "/manage/dataSetLoadOne?" + "domain=" + doMain + "&userId=''&dataSetName=" + dataSetId,
                        token);
        JSONObject obj = JSON.parseObject(datasetinfo);
        JSONArray parseArray = obj.getJSONArray("result");
        if (obj.getInteger("code") == 0) {
            JSONObject body = JSONObject.parseObject(parseArray.get(0).toString());
            body.put("queryTable", body.getString("queryTable"));
            body.put("doMain", doMain);
            body.put("stat", startIndex);
            body.put("size", pageSize);
            body.put("init", false);

            String postBody = HttpBootUtil.sendPostBody(busUrl + "/manage/dataSetViewExcuteQuery", token,
                    body.toJSONString());
            return postBody;

        }
        return "";

    }
    /**
     * Paged like getDataSetResult, but also sends opts and posts to pivotExcuteQuery instead of
     * dataSetViewExcuteQuery.
     */
    public static String getDataSetPivoteResult(String doMain, String dataSetId, String opts, int startIndex,
            int pageSize) {
        String busUrl = HttpBootFilter.requestUrl("busUrl", HttpBootFilter.busUrl);
        String token = (String) ThreadLocalManager.getProperty("OSToken");
        String datasetinfo = HttpBootUtil
                .httpGet(busUrl + "/manage/dataSetLoadOne?" + "domain=" + doMain + "&userId=''&dataSetName=" + dataSetId,
                        token);
        JSONObject obj = JSON.parseObject(datasetinfo);
        JSONArray parseArray = obj.getJSONArray("result");
        if (obj.getInteger("code") == 0) {
            JSONObject body = JSONObject.parseObject(parseArray.get(0).toString());
            body.put("queryTable", body.getString("queryTable"));
            body.put("doMain", doMain);
            body.put("stat", startIndex);
            body.put("size", pageSize);
            body.put("init", false);
            body.put("opts", opts);
            String postBody = HttpBootUtil.sendPostBody(busUrl + "/manage/pivotExcuteQuery", token,
                    body.toJSONString());
            return postBody;
        }
        return "";

    }

    /**
     * 获取所在的bus服务的port
     * 
     * @return 端口取整到十位，找不到时返回null
     */
    public static String getOSport() {
        String busUrl = HttpBootFilter.requestUrl("busUrl", HttpBootFilter.busUrl);
        if(StringHelper.isNotBlank(busUrl)){
            String[] split = busUrl.split(":");
            String osport = split [split.length-1];
            int port = Integer.parseInt(osport);
            // Integer division drops the last digit: 8087 / 10 = 808, times 10 gives 8080.
            port = (port / 10) * 10;
            return String.valueOf(port);
        }else{
            Collection<DomainInfo> allDomain = DomainUtils.getAllDomain();
            // Without a bus address, the first domain whose name contains "dravedor-boot-bus-"
            // supplies the port, rounded the same way, so iteration order decides between several
            // matches.
            for (DomainInfo oneDomain : allDomain) {
                String name = oneDomain.getName();
                if (name.contains("dravedor-boot-bus-")) {
                    int port = oneDomain.getPort();
                    port = (port / 10) * 10;
                    return String.valueOf(port);
                }
            }
            return null;
        }
        
    }
    /**按用户ID申请token
     * @return 成功返回token，否则返回null
     */
    public String loginByToken(String userId) {
        String tokenurl = HttpBootFilter.requestUrl("tokenUrl", HttpBootFilter.tokenUrl);
        if(StringHelper.isBlank(tokenurl)){
        	tokenurl = HttpBootFilter.requestUrl("busUrl", HttpBootFilter.busUrl);
        	tokenurl = tokenurl.substring(0, tokenurl.length()-1)+1;
        }
        // The userId is hashed with a fixed second argument, and the digest goes out as the token
        // query parameter next to the plain userId.
        String md5Hex = MD5Helper.md5Hex(userId, "<TOKEN_SALT>");

        tokenurl += "/token/createToken?userId="+userId+"&token="+md5Hex;
        // Sent with a null token header.
        String response = HttpBootUtil.httpGet(tokenurl,null);
        JSONObject obj = JSONObject.parseObject(response);
        // A null reply, from a status other than 200 or 500, parses to null, leaving code null so
        // the method returns null.
        Integer code = obj == null ? null : obj.getInteger("code");
        
        if(code != null && code == 0){
            String token = obj.getString("result");
            return token;
        }
        return null;
    }
}
