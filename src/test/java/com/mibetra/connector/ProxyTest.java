/*
 * Drives the proxy endpoints create, update, queryMasterBatch, queryMasterById and invalid against
 * two MariaDB tables, px_order as master and px_item as detail, and checks the effects directly in
 * the database with count. The tables are rebuilt once per class, not per test, so each test uses
 * its own order codes to keep its rows apart. Requests are signed by the base class's request, and
 * detail SQL writes '#pid' where the master's id goes.
 */
package com.mibetra.connector;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProxyTest extends ApiTestBase {

    @BeforeAll
    static void tables() throws Exception {
        sql(MARIADB_URL, "DROP TABLE IF EXISTS px_item", "DROP TABLE IF EXISTS px_order",
                "CREATE TABLE px_order (id BIGINT AUTO_INCREMENT PRIMARY KEY, code VARCHAR(20) NOT NULL, amount INT)",
                "CREATE TABLE px_item (id BIGINT AUTO_INCREMENT PRIMARY KEY, order_id BIGINT NOT NULL, sku VARCHAR(20) NOT NULL)");
    }

    @BeforeEach
    void signIn() throws Exception {
        login("admin", "admin123");
    }

    /**
     * Returns the first column of the first row as a long; the query must give a row, because the
     * result of next is ignored and getLong would then throw.
     */
    private static long count(String query) throws Exception {
        try (Connection c = DriverManager.getConnection(MARIADB_URL, "dbproxy", "dbproxy");
             ResultSet rs = c.createStatement().executeQuery(query)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private Object totalNum(Map<String, Object> arg) throws Exception {
        return ((Map<String, Object>) data(proxy("queryMasterBatch", arg))).get("totalNum");
    }

    /**
     * Creates one order with amount 1 and returns the masterDataId the service reports, a string.
     */
    private String create(String code) throws Exception {
        Map<String, Object> result = proxy("create", request("px_order", sqls(
                "insert into px_order(code, amount) values('" + code + "', 1)", null, null)));
        return (String) ((Map<String, Object>) data(result)).get("masterDataId");
    }

    @Test
    void createRunsMasterAndDetailsInOneTransaction() throws Exception {
        // Both detail inserts use '#pid', which the test expects to be filled with the new order's
        // id: two detail ids come back and px_item holds two rows for that order.
        Map<String, Object> created = data(proxy("create", request("px_order", sqls(
                "insert into px_order(code, amount) values('C1', 10)", null,
                Map.of("px_item", List.of("insert into px_item(order_id, sku) values('#pid', 'a')",
                        "insert into px_item(order_id, sku) values('#pid', 'b')"))))));
        String masterId = (String) created.get("masterDataId");
        assertThat((Map<String, List<String>>) created.get("detailDataIds")).extractingByKey("px_item").asList().hasSize(2);
        assertThat(count("select count(*) from px_item where order_id=" + masterId)).isEqualTo(2);

        // With masterIdQuerySql given, masterDataId must equal the id that query finds.
        Map<String, Object> byQuery = data(proxy("create", request("px_order", sqls(
                "insert into px_order(code, amount) values('C2', 20)", "select id from px_order where code='C2'", null))));
        assertThat(byQuery.get("masterDataId")).isEqualTo(String.valueOf(count("select id from px_order where code='C2'")));

        // sku is NOT NULL, so the detail insert fails; the answer carries SYSTEM_ERROR and no C3
        // order remains, which shows the master insert was rolled back with it.
        Map<String, Object> failed = proxy("create", request("px_order", sqls(
                "insert into px_order(code, amount) values('C3', 30)", null,
                Map.of("px_item", List.of("insert into px_item(order_id, sku) values('#pid', null)")))));
        assertThat(failed.get("errCode")).isEqualTo("s106240000");
        assertThat(count("select count(*) from px_order where code='C3'")).isZero();
    }

    @Test
    void staleOrForgedRequestsAreRefused() throws Exception {
        Map<String, Object> params = sqls("insert into px_order(code, amount) values('R1', 1)", null, null);
        // Six minutes old, so it is refused as timed out even though its token is correct.
        Map<String, Object> stale = request("px_order", params, System.currentTimeMillis() - 6 * 60 * 1000);
        assertThat(proxy("create", stale).get("errMsg")).isEqualTo("请求参数超时无效或者非法，请重新请求");

        Map<String, Object> forged = request("px_order", params);
        // params is changed after signing, so the forged body no longer matches its token; the
        // final count shows neither request wrote to px_order.
        params.put("masterSql", "delete from px_order");
        assertThat(proxy("create", forged).get("errMsg")).isEqualTo("请求参数非法，请重新请求");
        assertThat(count("select count(*) from px_order where code='R1'")).isZero();
    }

    @Test
    void updateInsertsNewDetailsAndUpdatesOthers() throws Exception {
        String id = create("U1");
        sql(MARIADB_URL, "insert into px_item(order_id, sku) values(" + id + ", 'old')");
        // The test expects only the INSERT statement, upper-case here, to yield a new detail id,
        // while the update changes a row without adding one: one id comes back, and both sku
        // values exist.
        Map<String, Object> updated = data(proxy("update", request("px_order", sqls(
                "update px_order set amount=99 where id=" + id, null,
                Map.of("px_item", List.of("INSERT into px_item(order_id, sku) values(" + id + ", 'new')",
                        "update px_item set sku='renamed' where order_id=" + id + " and sku='old'"))))));
        assertThat((Map<String, List<String>>) updated.get("detailDataIds")).extractingByKey("px_item").asList().hasSize(1);
        assertThat(count("select amount from px_order where id=" + id)).isEqualTo(99);
        assertThat(count("select count(*) from px_item where order_id=" + id + " and sku in ('new', 'renamed')")).isEqualTo(2);
    }

    @Test
    void queryMasterBatchPagesAndFetchesDetails() throws Exception {
        String first = create("Q1");
        create("Q2");
        sql(MARIADB_URL, "insert into px_item(order_id, sku) values(" + first + ", 'q')");
        // Q1 gets one item, fetched through the '#pid' detail query. With offset 0 and limit 1,
        // totalNum is expected to be 1 even though two orders match, and the page holds only Q1.
        Map<String, Object> params = sqls("select * from px_order where code like 'Q%' order by id", null,
                Map.of("px_item", List.of("select sku from px_item where order_id='#pid'")));
        Map<String, Object> arg = request("px_order", params);
        arg.put("masterPrimaryKey", "px_order.id");
        arg.put("offset", 0);
        arg.put("limit", 1);
        Map<String, Object> page = data(proxy("queryMasterBatch", arg));
        assertThat(page.get("totalNum")).isEqualTo(1);
        Map<String, Object> row = ((List<Map<String, Object>>) page.get("dataList")).get(0);
        assertThat(((Map<String, Object>) row.get("masterFieldVal")).get("code")).isEqualTo("Q1");
        assertThat(row.get("detailFieldVals")).isEqualTo(Map.of("px_item", List.of(Map.of("sku", "q"))));

        // Two statements joined by ';' with noOffset and limit 2: rows are expected in statement
        // order and cut at the limit, giving Q1 from the first and then Q1 as the first row of Q1,
        // Q2 from the second.
        Map<String, Object> noOffset = request("px_order", sqls(
                "select code from px_order where code='Q1';select code from px_order where code like 'Q%' order by id", null, null));
        noOffset.put("noOffset", true);
        noOffset.put("limit", 2);
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) data(proxy("queryMasterBatch", noOffset))).get("dataList");
        assertThat(rows).extracting(r -> ((Map<String, Object>) r.get("masterFieldVal")).get("code")).containsExactly("Q1", "Q1");
    }

    @Test
    void queryMasterByIdWantsExactlyOneRow() throws Exception {
        create("I1");
        create("I2");
        Map<String, Object> one = data(proxy("queryMasterById", request("px_order", sqls("select code from px_order where code='I1'", null, null))));
        assertThat(one.get("masterFieldVal")).isEqualTo(Map.of("code", "I1"));
        assertThat(proxy("queryMasterById", request("px_order", sqls("select * from px_order where code='none'", null, null))).get("errMsg"))
                .isEqualTo("数据不存在");
        assertThat(proxy("queryMasterById", request("px_order", sqls("select * from px_order where code like 'I%'", null, null))).get("errMsg"))
                .isEqualTo("查到多个数据，请检查");
    }

    @Test
    void cacheIsFilledInBackgroundThenReadAndRefreshedOnChange() throws Exception {
        // Makes sure sync_obj_record exists; the reply is not checked because the table may
        // already be there.
        postJson("/admin/createSyncObjRecordTable", null);
        String id = create("K1");
        long now = System.currentTimeMillis();
        Map<String, Object> arg = request("px_cached", sqls("select id, code, amount from px_order where code='K1'", null, null));
        arg.put("masterPrimaryKey", "id");
        arg.put("offset", 0);
        arg.put("limit", 10);
        arg.put("startTime", now - 60_000);
        arg.put("endTime", now + 600_000);
        arg.put("queryDataFromCache", true);
        // On the first cached read the cache is empty and totalNum is 0; a background copy then
        // fills it, which await polls for.
        assertThat(totalNum(arg)).isEqualTo(0);
        await(() -> !totalNum(arg).equals(0));
        assertThat(totalNum(arg)).isEqualTo(1);

        // an empty window starts the copy again: the changed row's record is updated, not added
        sql(MARIADB_URL, "update px_order set amount=7 where id=" + id);
        arg.put("startTime", now + 600_000);
        arg.put("endTime", now + 700_000);
        proxy("queryMasterBatch", arg);
        // version counts the writes of that record: it reaches 2 once the changed row is copied
        // again, while obj_name still has a single row.
        String version = "select version from sync_obj_record where obj_name='px_cached' and data_id='" + id + "'";
        await(() -> count(version) >= 2);
        assertThat(count(version)).isEqualTo(2);
        assertThat(count("select count(*) from sync_obj_record where obj_name='px_cached'")).isEqualTo(1);

        // noOffset ignores the offset, so a full first page is copied once and the copy ends
        Map<String, Object> paged = request("px_seq", sqls("select seq as id from seq_1_to_10000", null, null));
        paged.putAll(Map.of("masterPrimaryKey", "id", "offset", 0, "limit", 10, "noOffset", true,
                "queryDataFromCache", true, "startTime", now - 60_000, "endTime", now + 600_000));
        proxy("queryMasterBatch", paged);
        await(() -> !totalNum(paged).equals(0));
        assertThat(totalNum(paged)).isEqualTo(10);
        assertThat(count("select count(*) from sync_obj_record where obj_name='px_seq'")).isEqualTo(10000);
    }

    @Test
    void invalidAnswersSuccess() throws Exception {
        // invalid is expected to answer success even for a plain select 1 body.
        assertThat(proxy("invalid", request("px_order", sqls("select 1", null, null)))).containsEntry("errCode", "0");
    }
}
