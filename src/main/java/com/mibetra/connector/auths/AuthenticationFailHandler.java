/*
 * Answers a failed form login with an HTTP 401 JSON body carrying the SYSTEM_LOGIN_ERROR result,
 * instead of the parent class's redirect. SecurityConfig registers it as the login failure
 * handler.
 */
package com.mibetra.connector.auths;

import com.mibetra.connector.constant.ResultEnum;
import com.mibetra.connector.dto.result.Result;
import com.mibetra.connector.utils.JackJsonUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.stereotype.Service;

@Service("authenticationFailHandler")
public class AuthenticationFailHandler extends SimpleUrlAuthenticationFailureHandler {
    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
                                        AuthenticationException exception) throws IOException, ServletException {
        // The parent's redirect logic is never invoked, and the exception's details are not sent
        // to the client.
        returnJson(response, exception);
    }

    private void returnJson(HttpServletResponse response,
                            AuthenticationException exception) throws IOException {
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        // Set before getWriter so the writer encodes the body as UTF-8; the encoding can no longer
        // change once a writer has been obtained.
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        Result result = Result.newError(ResultEnum.SYSTEM_LOGIN_ERROR);
        response.getWriter().println(JackJsonUtil.obj2String(result));
    }
}
