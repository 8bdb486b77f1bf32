/*
 * Answers a successful form login with a JSON success Result instead of the parent class's
 * redirect. SecurityConfig registers it as the login success handler.
 */
package com.mibetra.connector.auths;

import com.mibetra.connector.dto.result.Result;
import com.mibetra.connector.utils.JackJsonUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;
import org.springframework.stereotype.Service;

@Service("authenticationSuccessHandler")
public class AuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {
    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response,
                                        Authentication authentication) throws IOException {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("application/json");
        response.getWriter().println(JackJsonUtil.obj2String(Result.newSuccess()));
    }
}
