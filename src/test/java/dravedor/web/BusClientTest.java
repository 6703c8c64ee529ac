/*
 * Exercises the HttpBootUtil bus calls against the platform server that PlatformStandIn starts
 * once per JVM on port 18080 from a JSON data file. Most calls are made straight from the test
 * thread, and one is made from inside a request that the application serves on a random port.
 * HttpBootFilter.busUrl is a static field shared by every test in the JVM, so each test starts
 * from it pointing at that server. The tests cover data-set descriptions, full and paged rows,
 * per-column counts, direct query execution, the answer for an unknown data set, and how the bus
 * port is found.
 */
package dravedor.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.gotmodel.sqlquery.QueryTable;
import dravedor.web.service.HttpBootFilter;
import dravedor.web.service.HttpBootUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import(BusClientTest.BusCaller.class)
class BusClientTest {

    @Autowired
    private TestRestTemplate rest;

    /** A controller of the program that loads this module, asking the bus while it serves a request. */
    @RestController
    static class BusCaller {
        /**
         * The test posts to /web/art/bus/dataSets, so the server prefixes this mapping with /web.
         */
        @RequestMapping("/art/bus/dataSets")
        public String dataSets() {
            return HttpBootUtil.getDataSet();
        }
    }

    @BeforeAll
    static void startThePlatform() {
        // Triggers the class initialisation of PlatformStandIn, whose static block starts the
        // server; in later test classes of the same JVM the call does nothing.
        PlatformStandIn.start();
    }

    @BeforeEach
    void setTheSharedBusUrl() {
        // Two tests below change this static address, and without the reset the next test would
        // query the wrong server.
        HttpBootFilter.busUrl = "http://localhost:18080";
    }

    /**
     * Bus answers are JSON objects that keep their rows or descriptions under the key result, and
     * this pulls out that array.
     */
    private static JSONArray result(String answer) {
        return JSON.parseObject(answer).getJSONArray("result");
    }

    @Test
    void getDataSetAndGetDataSetInfoDescribeTheDataSets() {
        JSONObject info = JSON.parseObject(HttpBootUtil.getDataSetInfo("demo", "orders")).getJSONObject("result");
        assertEquals("销售订单", info.getString("title"));
        assertEquals("SalesOrder", info.getJSONObject("queryTable").getString("tableName"));

        // The shared address moves to 18089 while the request sends the bus address in a busUrl
        // header. The test expects the data sets back and the static field to still hold 18089
        // afterwards, so the header does not overwrite the shared address.
        HttpBootFilter.busUrl = "http://localhost:18089";
        HttpHeaders headers = new HttpHeaders();
        headers.set("busUrl", "http://localhost:18080");
        String dataSets = rest.exchange("/web/art/bus/dataSets", HttpMethod.POST, new HttpEntity<>(headers),
                String.class).getBody();
        // Index 1 is the second data set in the list, and its name is the one the pivot test
        // queries.
        assertEquals("orderCities", result(dataSets).getJSONObject(1).getString("dataSetName"));
        assertEquals("http://localhost:18089", HttpBootFilter.busUrl);
    }

    @Test
    void getDataSetResultGivesTheRowsAndItsPagedFormOnePage() {
        // Without paging, both calls give all five rows of the orders set.
        assertEquals(5, result(HttpBootUtil.getDataSetResult("demo", "orders")).size());
        assertEquals(5, result(HttpBootUtil.getDataSetResultAll("demo", "orders")).size());
        // With a null filter and the arguments 1 and 2, the answer holds two rows whose first
        // OrderId is SO-002.
        JSONArray page = result(HttpBootUtil.getDataSetResult("demo", "orders", null, 1, 2));
        assertEquals(2, page.size());
        assertEquals("SO-002", page.getJSONObject(0).getString("OrderId"));
    }

    @Test
    void anUnknownDataSetGivesAnEmptyAnswer() {
        // Every variant answers an unknown set with an empty string, not a JSON error, so callers
        // must check for empty before parsing.
        assertEquals("", HttpBootUtil.getDataSetResult("demo", "none"));
        assertEquals("", HttpBootUtil.getDataSetResultAll("demo", "none"));
        assertEquals("", HttpBootUtil.getDataSetResult("demo", "none", null, 0, 2));
        assertEquals("", HttpBootUtil.getDataSetPivoteResult("demo", "none", "City", 0, 2));
    }

    @Test
    void getDataSetPivoteResultCountsThePageByAColumn() {
        // Counts the City values over the rows chosen by the arguments 0 and 3. The result maps
        // each city to its count, here two cities with counts 2 and 1, adding up to the three
        // rows.
        JSONObject counts = JSON.parseObject(HttpBootUtil.getDataSetPivoteResult("demo", "orderCities", "City", 0, 3))
                .getJSONObject("result");
        assertEquals(2, counts.getIntValue("上海"));
        assertEquals(1, counts.getIntValue("北京"));
        assertEquals(2, counts.size());
    }

    @Test
    void excuteDataSetRunsTheQueryOnTheMasterDomain() {
        // Only the table name is set. The answer is a bare JSON array of rows with no result key,
        // which is why parseArray is used here instead of result().
        QueryTable queryTable = new QueryTable();
        queryTable.setTableName("SalesOrder");
        JSONArray rows = JSON.parseArray(HttpBootUtil.excuteDataSet("demo", queryTable));
        assertEquals(5, rows.size());
        assertEquals("广州", rows.getJSONObject(3).getString("City"));
    }

    @Test
    void getOSportRoundsTheBusPortOrTakesTheBusDomain() {
        // An address on port 18087 gives 18080, and an empty address also gives 18080, which the
        // test name says is taken from the bus domain.
        HttpBootFilter.busUrl = "http://localhost:18087";
        assertEquals("18080", HttpBootUtil.getOSport());
        HttpBootFilter.busUrl = "";
        assertEquals("18080", HttpBootUtil.getOSport());
    }
}
