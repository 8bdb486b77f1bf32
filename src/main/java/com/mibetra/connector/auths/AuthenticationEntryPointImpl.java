/*
 * Answers a call that needs login and has none with the same HTTP 401 JSON SYSTEM_LOGIN_ERROR body
 * as a failed login. SecurityConfig registers it as the authentication entry point.
 */
package com.mibetra.connector.auths;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Service;

@Service("authenticationEntryPointImpl")
public class AuthenticationEntryPointImpl implements AuthenticationEntryPoint {
    @Autowired
    private AuthenticationFailHandler failHandler;

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response,
                         AuthenticationException authException) throws IOException, ServletException {
        failHandler.onAuthenticationFailure(request, response, authException);
    }
}
