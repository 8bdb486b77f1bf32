/*
 * Sets the web security rules: which paths are open, which need the api role, and how form login,
 * login failure and unauthenticated access are answered. The three handlers are injected by bean
 * name, and the password encoder defined here is also used by SettingUserDetailsManager when it
 * builds the user.
 */
package com.mibetra.connector.auths;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
@EnableWebSecurity(debug = false)
public class SecurityConfig extends WebSecurityConfigurerAdapter {
    @Autowired
    @Qualifier("authenticationSuccessHandler")
    private AuthenticationSuccessHandler successHandler;

    @Autowired
    @Qualifier("authenticationFailHandler")
    private AuthenticationFailHandler failHandler;

    @Autowired
    @Qualifier("authenticationEntryPointImpl")
    private AuthenticationEntryPointImpl entryPoint;

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.sessionManagement()
                .sessionCreationPolicy(SessionCreationPolicy.IF_REQUIRED)
                .and()
                .csrf().disable()
                .authorizeRequests()
                .antMatchers(HttpMethod.GET, "/test").permitAll()
                .antMatchers("/loginError",
                        "/login.html",
                        "/test",
                        "/hello",
                        "/dbadapt/proxy/api/test",
                        "/dbadapt/proxy/api/getServiceInfo").permitAll()
                .antMatchers("/dbadapt/proxy/api/**").hasRole("api")
                .antMatchers("/admin/**").hasRole("api")
                .anyRequest().authenticated()
                .and()
                .formLogin()
                .loginProcessingUrl("/dbadapt/proxy/api/login")
                .loginPage("/login.html")
                .successHandler(successHandler)
                .failureHandler(failHandler)
                .and()
                .sessionManagement()
                .invalidSessionUrl("/loginError")
                .and()
                .exceptionHandling()
                .authenticationEntryPoint(entryPoint);
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt salts each hash, so encoding the same password twice gives different strings, and
        // checks must go through matches rather than string equality.
        return new BCryptPasswordEncoder();
    }

}
