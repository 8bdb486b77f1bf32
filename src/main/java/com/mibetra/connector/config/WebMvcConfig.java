/*
 * Wires Spring MVC so every request runs with a data source key chosen from its "db-dskey" header,
 * and registers Druid's statistics page and web statistics filters. The interceptor checks the key
 * against DynamicDataSource's registered names, stores it in DsHolder for the request thread and
 * clears it after completion.
 */
package com.mibetra.connector.config;

import cn.hutool.core.util.StrUtil;

import com.alibaba.druid.support.http.StatViewFilter;
import com.alibaba.druid.support.http.WebStatFilter;
import com.alibaba.druid.support.spring.stat.DruidStatInterceptor;
import com.mibetra.connector.exception.ParamIllegalException;
import com.mibetra.connector.utils.DsHolder;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * @Description: 配置WebMvc
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new DsInterceptor())
                .addPathPatterns("/**");
    }

    public static class DsInterceptor implements HandlerInterceptor {
        @Override
        public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
            String dsKey = request.getHeader("db-dskey");
            List<String> dataSourceKeys = DynamicDataSource.getDataSourceKeys();
            // Example: with only source "a" registered and no header, "a" is used; with "a" and
            // "b" and no header, the key stays empty.
            if (StrUtil.isEmpty(dsKey)) {
                if (dataSourceKeys.size() == 1) {
                    dsKey = dataSourceKeys.get(0);
                }
            } else {
                // An unknown name is rejected with ParamIllegalException before the handler runs.
                if (!dataSourceKeys.contains(dsKey)) {
                    throw new ParamIllegalException(String.format("不存在该db名称[%s]", dsKey));
                }
            }
            // Set even when the key is empty, so it replaces anything the thread still held.
            DsHolder.setThreadKey(dsKey);
            return true;
        }

        @Override
        public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                    Exception ex) throws Exception {
            // Clears the key so a reused worker thread does not carry it into the next request.
            DsHolder.clear();
        }
    }


//    stats页面
    @Bean
    public FilterRegistrationBean druidStatViewFilter() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        StatViewFilter statViewFilter = new StatViewFilter();
        registration.setFilter(statViewFilter);
        registration.addUrlPatterns("/druid/*");
        registration.setName("DruidStatViewFilter");
        registration.setOrder(1);
        return registration;
    }

    //sql统计
    @Bean
    public FilterRegistrationBean druidWebStatFilter() {
        FilterRegistrationBean registration = new FilterRegistrationBean();
        WebStatFilter webStatFilter = new WebStatFilter();
        registration.setFilter(webStatFilter);
        registration.addUrlPatterns("/*");
        registration.setName("DruidWebStatFilter");
        // Collects statistics for every URL except static resources by extension and the
        // statistics pages themselves.
        registration.addInitParameter("exclusions", "*.js,*.gif,*.jpg,*.png,*.css,*.ico,/druid/*");
        return registration;
    }


    //sql错误统计
//    通过druid的DruidStatInterceptor拦截sql出现的异常
    @Bean
    public DruidStatInterceptor druidStatInterceptor() {
        // Exposes Druid's method interceptor as a bean; no pointcut is bound to it in this class.
        return new DruidStatInterceptor();
    }


}
