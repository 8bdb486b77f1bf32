/*
 * Checks that the open pages answer without a login, and that a protected endpoint answers 401
 * with the SYSTEM_LOGIN_ERROR code s106240001 until a form login succeeds.
 */
package com.mibetra.connector;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ServiceTest extends ApiTestBase {

    @Test
    void startsAndAnswersOpenPages() throws Exception {
        // Each of these pages answers without a session; the version checks expect a 1.0.0 prefix.
        assertThat(get("/test").body()).isEqualTo("success");
        Map<String, Object> info = data(parse(get("/dbadapt/proxy/api/getServiceInfo").body()));
        assertThat((String) info.get("version")).startsWith("1.0.0.");
        assertThat(get("/hello").body()).contains("version=1.0.0");
        assertThat(get("/login.html").body()).contains("action=\"/dbadapt/proxy/api/login\"");
        assertThat(get("/loginError").body()).contains("\"errCode\":\"s106240001\"");
    }

    @Test
    void loginGivesSessionAndWrongPasswordOrNoLoginAnswers401() throws Exception {
        // Without a session the authentication entry point answers with the same 401 body as a
        // failed login.
        HttpResponse<String> noLogin = send("POST", "/admin/getDataSourceSetting", null, null);
        assertThat(noLogin.statusCode()).isEqualTo(401);
        assertThat(noLogin.body()).contains("\"errCode\":\"s106240001\"");

        HttpResponse<String> wrong = send("POST", "/dbadapt/proxy/api/login", "application/x-www-form-urlencoded",
                "username=admin&password=wrong");
        assertThat(wrong.statusCode()).isEqualTo(401);
        assertThat(wrong.body()).contains("\"errCode\":\"s106240001\"");

        // The same client keeps the session cookie, so the next call gets through with status 200.
        assertThat(login("admin", "admin123")).containsEntry("errCode", "0");
        assertThat(send("POST", "/admin/getDataSourceSetting", null, null).statusCode()).isEqualTo(200);
    }
}
