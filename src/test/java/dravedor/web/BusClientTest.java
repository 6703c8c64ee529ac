package dravedor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.web.service.HttpBootFilter;
import dravedor.web.service.HttpBootUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BusClientTest {

    @Autowired
    private TestRestTemplate rest;

    @BeforeAll
    static void startThePlatform() {
        PlatformStandIn.start();
    }

    private void sendBusUrl(String busUrl) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("busUrl", busUrl);
        rest.exchange("/web/art/userinfo/pullMember", HttpMethod.POST, new HttpEntity<>(headers), String.class);
    }

    private static JSONArray result(String answer) {
        return JSON.parseObject(answer).getJSONArray("result");
    }

    @Test
    void getDataSetAndGetDataSetInfoDescribeTheDataSets() {
        sendBusUrl("http://localhost:18080");
        assertEquals("orderCities", result(HttpBootUtil.getDataSet()).getJSONObject(1).getString("dataSetName"));
        JSONObject info = JSON.parseObject(HttpBootUtil.getDataSetInfo("demo", "orders")).getJSONObject("result");
        assertEquals("销售订单", info.getString("title"));
        assertEquals("SalesOrder", info.getJSONObject("queryTable").getString("tableName"));
    }

    @Test
    void getDataSetResultGivesTheRowsAndItsPagedFormOnePage() {
        sendBusUrl("http://localhost:18080");
        assertEquals(5, result(HttpBootUtil.getDataSetResult("demo", "orders")).size());
        assertEquals(5, result(HttpBootUtil.getDataSetResultAll("demo", "orders")).size());
        JSONArray page = result(HttpBootUtil.getDataSetResult("demo", "orders", null, 1, 2));
        assertEquals(2, page.size());
        assertEquals("SO-002", page.getJSONObject(0).getString("OrderId"));
    }

    @Test
    void getDataSetPivoteResultCountsThePageByAColumn() {
        sendBusUrl("http://localhost:18080");
        JSONObject counts = JSON.parseObject(HttpBootUtil.getDataSetPivoteResult("demo", "orderCities", "City", 0, 3))
                .getJSONObject("result");
        assertEquals(2, counts.getIntValue("上海"));
        assertEquals(1, counts.getIntValue("北京"));
        assertEquals(2, counts.size());
    }

    @Test
    void excuteDataSetRunsTheQueryOnTheMasterDomain() {
        QueryTable queryTable = new QueryTable();
        queryTable.setTableName("SalesOrder");
        JSONArray rows = JSON.parseArray(HttpBootUtil.excuteDataSet("demo", queryTable));
        assertEquals(5, rows.size());
        assertEquals("广州", rows.getJSONObject(3).getString("City"));
    }

    @Test
    void getOSportRoundsTheBusPortOrTakesTheBusDomain() {
        sendBusUrl("http://localhost:18087");
        assertEquals("18080", HttpBootUtil.getOSport());
        HttpBootFilter.busUrl = "";
        assertEquals("18080", HttpBootUtil.getOSport());
    }
}
