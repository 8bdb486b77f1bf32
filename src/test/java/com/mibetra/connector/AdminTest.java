/*
 * Exercises the admin endpoints as a logged-in user: creating the sync_obj_record table, adding,
 * routing to, repointing and removing a data source, opening the Druid monitor, and picking up an
 * edited user.setting while the service runs. Each test gets a fresh cookie-holding client from
 * the base class and then logs in. The data-source test routes single calls with the db-dskey
 * header and removes the source it added in a finally block, so later tests again see only main.
 */
package com.mibetra.connector;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AdminTest extends ApiTestBase {

    /**
     * JUnit runs the base class's newClient before this, so the login's session cookie lands in
     * the client the test then uses.
     */
    @BeforeEach
    void signIn() throws Exception {
        login("admin", "admin123");
    }

    /**
     * Form of a createOrUpdateDataSource body that always names the source pg, so a second call
     * with another URL and driver updates that entry instead of adding one.
     */
    private static Map<String, String> pg(String url, String driver) {
        return Map.of("name", "pg", "url", url, "user", "dbproxy", "pass", "dbproxy", "driver", driver);
    }

    /**
     * Reads the open getServiceInfo page and returns its dataSourceInfoList, each entry a map with
     * name and dbType, in the order the service lists them.
     */
    private List<Map<String, Object>> dataSources() throws Exception {
        Map<String, Object> info = data(parse(get("/dbadapt/proxy/api/getServiceInfo").body()));
        return (List<Map<String, Object>>) info.get("dataSourceInfoList");
    }

    @Test
    void recordTableIsCreatedOnceOnMariaDb() throws Exception {
        // Dropped first so that checkExistRecordTable starts by failing with the SYSTEM_ERROR code
        // s106240000.
        sql(MARIADB_URL, "DROP TABLE IF EXISTS sync_obj_record");
        assertThat(postJson("/dbadapt/proxy/api/checkExistRecordTable", null).get("errCode")).isEqualTo("s106240000");
        assertThat(postJson("/admin/createSyncObjRecordTable", null)).containsEntry("errCode", "0");
        // A second create must fail with an errMsg carrying the service's failure prefix rather
        // than pass silently over the existing table.
        assertThat((String) postJson("/admin/createSyncObjRecordTable", null).get("errMsg")).startsWith("创建失败:");
        assertThat(postJson("/dbadapt/proxy/api/checkExistRecordTable", null)).containsEntry("data", true);
        // Inserting Long.MAX_VALUE as the id checks that the id column holds a full 64-bit value;
        // the eight values match the entity's eight fields, and the delete removes the row again.
        sql(MARIADB_URL, "INSERT INTO sync_obj_record VALUES (9223372036854775807, 'o', 'm', 'd', 'b', 1, 1, 1)",
                "DELETE FROM sync_obj_record WHERE obj_name='o'");
    }

    @Test
    void dataSourcesAreAddedRoutedUpdatedAndRemoved() throws Exception {
        // At start only main exists, and a body without name is refused with an error message.
        assertThat((Map<String, Object>) data(postJson("/admin/getDataSourceSetting", null))).containsOnlyKeys("main");
        assertThat(postJson("/admin/createOrUpdateDataSource", Map.of("url", PG_URL))).containsEntry("errMsg", "name 必传");
        // The try makes the removal run even when an assertion fails.
        try {
            assertThat(postJson("/admin/createOrUpdateDataSource", pg(PG_URL, "org.postgresql.Driver"))).containsEntry("errCode", "0");
            // Adding pg writes a [pg] section with its URL into the copied db.setting and lists pg
            // after main with type postgresql.
            assertThat(Files.readString(SETTING_DIR.resolve("db.setting"))).contains("[pg]", PG_URL);
            assertThat(dataSources()).extracting(d -> d.get("name") + "=" + d.get("dbType"))
                    .containsExactly("main=mariadb", "pg=postgresql");

            // The db-dskey header routes just this call to pg: the record table is created there,
            // and version() answers from PostgreSQL.
            assertThat(postJson("/admin/createSyncObjRecordTable", null, "db-dskey", "pg")).containsEntry("errCode", "0");
            assertThat(postJson("/dbadapt/proxy/api/checkExistRecordTable", null, "db-dskey", "pg")).containsEntry("data", true);
            Map<String, Object> row = data(proxy("queryMasterById", request("v", sqls("select version() as v", null, null)), "db-dskey", "pg"));
            assertThat((String) ((Map<String, Object>) row.get("masterFieldVal")).get("v")).startsWith("PostgreSQL");
            // An unknown key is refused with a message that names it.
            assertThat(postJson("/dbadapt/proxy/api/checkExistRecordTable", null, "db-dskey", "nope"))
                    .containsEntry("errMsg", "参数不合法:不存在该db名称[nope]");

            // Posting pg again with the MariaDB URL and driver replaces the entry: both sources
            // now report mariadb and pg's version() answers from MariaDB, so routing follows the
            // update without a restart.
            assertThat(postJson("/admin/createOrUpdateDataSource", pg(MARIADB_URL, "org.mariadb.jdbc.Driver"))).containsEntry("errCode", "0");
            assertThat(dataSources()).extracting(d -> d.get("dbType")).containsExactly("mariadb", "mariadb");
            row = data(proxy("queryMasterById", request("v", sqls("select version() as v", null, null)), "db-dskey", "pg"));
            assertThat((String) ((Map<String, Object>) row.get("masterFieldVal")).get("v")).contains("MariaDB");
        } finally {
            // Only the status is checked, so the body shape of the removal reply is free.
            assertThat(send("POST", "/admin/removeDataSource", "application/x-www-form-urlencoded", "name=pg").statusCode()).isEqualTo(200);
        }
        assertThat(dataSources()).extracting(d -> d.get("name")).containsExactly("main");
        assertThat(Files.readString(SETTING_DIR.resolve("db.setting"))).doesNotContain("[pg]");
    }

    @Test
    void druidMonitorOpensAfterLogin() throws Exception {
        // With the logged-in client the Druid page opens; a new client has no session cookie, and
        // the same page then answers 401.
        HttpResponse<String> page = get("/druid/index.html");
        assertThat(page.statusCode()).isEqualTo(200);
        assertThat(page.body()).containsIgnoringCase("druid");
        newClient();
        assertThat(get("/druid/index.html").statusCode()).isEqualTo(401);
    }

    @Test
    void changedUserSettingIsUsedWithoutRestart() throws Exception {
        // Kept so the finally block can write the file back unchanged.
        String original = Files.readString(SETTING_DIR.resolve("user.setting"));
        try {
            Files.writeString(SETTING_DIR.resolve("user.setting"), original.replace("admin123", "changed9"));
            // await polls until the service has re-read the edited file; if thirty seconds pass
            // first, await returns and the assert below fails instead.
            await(() -> "0".equals(login("admin", "changed9").get("errCode")));
            assertThat(login("admin", "changed9")).containsEntry("errCode", "0");
        } finally {
            Files.writeString(SETTING_DIR.resolve("user.setting"), original);
        }
        // Waits until the restored password works again so later tests can log in.
        await(() -> "0".equals(login("admin", "admin123").get("errCode")));
    }
}
