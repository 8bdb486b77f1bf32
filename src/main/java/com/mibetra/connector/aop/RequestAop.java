/*
 * Checks calls to AdaptProxyServiceImpl before they run. When the first argument is an
 * AdaptRequestArg, it must be recent and carry a token that matches its contents; otherwise a
 * CommonBaseException stops the call.
 */
package com.mibetra.connector.aop;

import com.mibetra.connector.dto.arg.AdaptRequestArg;
import com.mibetra.connector.exception.CommonBaseException;
import com.mibetra.connector.utils.EncryUtil;
import com.mibetra.connector.utils.JackJsonUtil;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 请求参数合法性校验
 */
@Aspect
@Component
public class RequestAop {

    private static final Logger log = LoggerFactory.getLogger(RequestAop.class);

    @Pointcut("execution(* com.mibetra.connector.dssadapt.service.impl.AdaptProxyServiceImpl.*(..))")
    public void checkPoint() {

    }

    /**
     * 请求合法性
     *
     * @param point 切点
     */
    @Before("checkPoint()")
    // 数字越小，越先执行
    @Order(1)
    public void checkRequestLegal(JoinPoint point) {

        Object[] args = point.getArgs();
        // Calls with no arguments, or with a first argument of another type, go ahead without any
        // check.
        if (args.length > 0 && args[0] instanceof AdaptRequestArg) {
            AdaptRequestArg requestArg = (AdaptRequestArg) args[0];

            // 校验时间是否超时，设置五分钟超时
            if (requestArg.getRequestTime() < (System.currentTimeMillis() - 5 * 60 * 1000)) {
                throw CommonBaseException.errorException("请求参数超时无效或者非法，请重新请求");
            }

            // 校验重发的时候，参数是否一致
            AdaptRequestArg.AdaptSqlParams adaptSqlParams = requestArg.getAdaptSqlParams();
            // The parameters are serialized to JSON so the token covers their content; changing
            // any field changes this string and therefore the recomputed token.
            String paramsJson = JackJsonUtil.obj2String(adaptSqlParams);

            // 判断是否重发
            if (!EncryUtil.encry(requestArg.getObjApiName(), requestArg.getRequestTime(), paramsJson)
                    .equals(requestArg.getRequestToken())){

                throw CommonBaseException.errorException("请求参数非法，请重新请求");
            }
        }
    }

}
