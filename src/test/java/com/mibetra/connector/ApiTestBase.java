/*
 * Shared base for the HTTP tests: when the class loads it copies the setting files under
 * target/test-setting and drops the record table in both databases, then each test gets a new
 * cookie-holding client. Helpers build and sign request bodies, send them, and unwrap the Result
 * JSON into maps. A session lives only in the current client's cookies, so subclasses log in
 * through login before calling protected endpoints.
 */
package com.mibetra.connector;

import cn.hutool.crypto.digest.DigestUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

/**
 * Starts the service on a random port with setting.dir at a copy of setting/ under target/, and
 * talks to it over HTTP as a client does: form login with a session cookie, JSON bodies with a
 * request token.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "setting.dir=${user.dir}/target/test-setting")
public abstract class ApiTestBase {
    protected static final String MARIADB_URL = "jdbc:mariadb://localhost:3306/dbproxy";
    protected static final String PG_URL = "jdbc:postgresql://localhost:5432/dbproxy";
    /**
     * Relative to the working directory, which is the same place the setting.dir property reaches
     * through user.dir, so tests read and edit the files the service uses.
     */
    protected static final Path SETTING_DIR = Paths.get("target/test-setting");
    protected static final ObjectMapper JSON = new ObjectMapper();

    static {
        try {
            // REPLACE_EXISTING resets any edits a previous run left in the copies; dropping
            // sync_obj_record in both databases lets tests check its creation from scratch.
            Files.createDirectories(SETTING_DIR);
            for (String name : new String[]{"db.setting", "user.setting"}) {
                Files.copy(Paths.get("setting", name), SETTING_DIR.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            }
            sql(MARIADB_URL, "DROP TABLE IF EXISTS sync_obj_record");
            sql(PG_URL, "DROP TABLE IF EXISTS sync_obj_record");
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions; a failure here stops the class
            // from loading, so no test of it runs.
            throw new IllegalStateException(e);
        }
    }

    @LocalServerPort
    protected int port;
    protected HttpClient client;

    @BeforeEach
    void newClient() {
        // An empty CookieManager means each test starts logged out; tests call this again to drop
        // their session.
        client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /**
     * Runs each statement in order on one direct connection, past the service; the first failing
     * statement throws and the rest are skipped.
     */
    protected static void sql(String url, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "dbproxy", "dbproxy");
             Statement statement = connection.createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /**
     * headers are flattened name, value pairs, so an odd count makes the builder throw
     * IllegalArgumentException; the call is skipped when none are given. A null body sends no
     * body.
     */
    protected HttpResponse<String> send(String method, String path, String contentType, String body, String... headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            builder.header("Content-Type", contentType);
        }
        if (headers.length > 0) {
            builder.headers(headers);
        }
        // The status is not checked here, so a 401 comes back as a normal response for the caller
        // to assert on.
        return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, null, null);
    }

    /**
     * The form body is not URL-encoded, so username and password must not contain & or =. On
     * success the session cookie stays in client.
     */
    protected Map<String, Object> login(String username, String password) throws Exception {
        return parse(send("POST", "/dbadapt/proxy/api/login", "application/x-www-form-urlencoded",
                "username=" + username + "&password=" + password).body());
    }

    protected Map<String, Object> postJson(String path, Object body, String... headers) throws Exception {
        String json = body == null ? null : JSON.writeValueAsString(body);
        // The reply must be JSON, or parse throws.
        return parse(send("POST", path, "application/json", json, headers).body());
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> parse(String json) throws Exception {
        // Numbers come back as Integer when they fit, which is why tests compare totalNum with 0
        // and 1.
        return JSON.readValue(json, Map.class);
    }

    /** The SQL bundle in the field order the service serializes it, so the token can be computed. */
    protected static Map<String, Object> sqls(String masterSql, String masterIdQuerySql, Map<String, List<String>> details) {
        // LinkedHashMap keeps this order in the JSON that request hashes; a missing details map
        // goes out as {} and detailIdQuerySql as an explicit null, and each of these changes the
        // hash.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("masterSql", masterSql);
        params.put("masterIdQuerySql", masterIdQuerySql);
        params.put("detailSqlList", details == null ? Map.of() : details);
        params.put("detailIdQuerySql", null);
        return params;
    }

    /** A request body signed as the README tells: MD5 of objApiName + requestTime + params JSON. */
    protected static Map<String, Object> request(String objApiName, Map<String, Object> params, long requestTime) throws Exception {
        Map<String, Object> arg = new LinkedHashMap<>();
        arg.put("objApiName", objApiName);
        arg.put("requestTime", requestTime);
        // Uses the same formula as EncryUtil.encry. The params are hashed as they stand now, so
        // changing them after this call leaves a token that no longer matches the body sent.
        arg.put("requestToken", DigestUtil.md5Hex(objApiName + requestTime + JSON.writeValueAsString(params)));
        arg.put("adaptSqlParams", params);
        return arg;
    }

    protected static Map<String, Object> request(String objApiName, Map<String, Object> params) throws Exception {
        // Uses the current time so the request passes the service's freshness check.
        return request(objApiName, params, System.currentTimeMillis());
    }

    protected Map<String, Object> proxy(String call, Map<String, Object> arg, String... headers) throws Exception {
        // Prepends a traceId pair to the caller's header pairs, so every proxy call carries one.
        String[] all = new String[headers.length + 2];
        all[0] = "traceId";
        all[1] = "test-trace";
        System.arraycopy(headers, 0, all, 2, headers.length);
        return postJson("/dbadapt/proxy/api/" + call, arg, all);
    }

    /** Polls for up to thirty seconds until done answers true. */
    protected static void await(Callable<Boolean> done) throws Exception {
        // 150 tries 200 ms apart make the thirty seconds. It returns quietly on timeout, and an
        // exception from done propagates at once.
        for (int i = 0; i < 150 && !done.call(); i++) {
            Thread.sleep(200);
        }
    }

    @SuppressWarnings("unchecked")
    protected static <T> T data(Map<String, Object> result) {
        // Unchecked: T is whatever the caller assigns to, so a wrong type fails at the caller's
        // use, and a Result without data gives null.
        return (T) result.get("data");
    }
}
