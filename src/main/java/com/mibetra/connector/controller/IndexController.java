/*
 * Serves a login-error result, a plain liveness string and a small HTML page that shows build
 * details when Spring Boot build information is present.
 */
package com.mibetra.connector.controller;

import com.mibetra.connector.constant.ResultEnum;
import com.mibetra.connector.dto.result.Result;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class IndexController {

    /**
     * Optional injection: Spring Boot provides this bean only when build info was generated, so
     * the field may be null.
     */
    @Autowired(required = false)
    private BuildProperties buildProperties;

    @RequestMapping("/loginError")
    @ResponseBody
    public Result loginError() {
        return Result.newError(ResultEnum.SYSTEM_LOGIN_ERROR);
    }

    @RequestMapping("/test")
    @ResponseBody
    public String test() {
        return "success";
    }

    @RequestMapping("/hello")
    @ResponseBody
    public String hello() {
        if (buildProperties == null) {
            // Without build info every placeholder is filled with null, which String.format prints
            // as the text "null".
            return String.format(htmlTemplate, null, null, null, null, null);
        }
        String version = buildProperties.getVersion();
        // The version fills two slots, the page title and the first body line, so five arguments
        // match the five %s in the template.
        return String.format(htmlTemplate, version, version, buildProperties.getGroup(), buildProperties.getArtifact(), buildProperties.getTime());
    }

    private static final String htmlTemplate = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "<title>示例集成平台DB代理服务 %s</title>\n" +
            "</head>\n" +
            "<body>\n" +
            "<p>version=%s<br>\n" +
            "groupId=%s<br>\n" +
            "artifactId=%s<br>\n" +
            "time=%s</p>\n" +
            "</body>\n" +
            "</html>";

}
