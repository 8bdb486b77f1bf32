/*
 * Wraps calls into manager, controller, service implementation and DAO classes, timing each one
 * and logging its class, method, arguments and result. The call's outcome passes through
 * unchanged: results are returned as they are, and exceptions are rethrown after logging.
 */
package com.mibetra.connector.aop;

import org.apache.commons.lang3.time.StopWatch;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 日志输出，记录日志，计时
 */
@Aspect
@Component
public class LogAop {
    private static final Logger log = LoggerFactory.getLogger(LogAop.class);


    /**
     * Four execution patterns joined with OR; controller.. also matches subpackages, while the
     * other patterns match only classes directly inside those packages.
     */
    @Around("execution(* com.mibetra.connector.*.manager.*.*(..))" + "||execution(* com.mibetra.connector.controller..*.*(..))" + "||execution(* com.mibetra.connector.*.service.impl.*.*(..))" + "||execution(* com.mibetra.connector.dao.*.*(..))"
            )
    public Object interceptor(ProceedingJoinPoint point) throws Throwable {

        Object result = null;
        // Takes the name from the target object rather than the proxy, so the log shows the actual
        // implementation class.
        String fullClassName = point.getTarget().getClass().getName();
        String methodName = point.getSignature().getName();
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        try {
            // 处理数据
            result = point.proceed();
            stopWatch.stop();
            String message = " AOP trace fullClassName:{} ," +
                    "totalTime:{}ms,methodName:{} arg{}, result:{}";
            log.info(message,
                    fullClassName,
                    stopWatch.getTime(),
                    methodName,
                    point.getArgs(),
                    result
            );
        } catch (Exception e) {
            // Stopped here as well so the logged time covers the failed call; Errors and other
            // non-Exception throwables skip this block and are not logged.
            stopWatch.stop();
            // Controller failures log the whole exception with its stack trace, because it is the
            // last argument and has no placeholder; the other layers log only its message.
            if (fullClassName.contains("controller")) {
                log.error(" classname:{},,totalTime:{}ms, methedName:{}, args:{}, result:{},exception",
                        fullClassName, stopWatch.getTime(), methodName,point.getArgs(), result, e);
            } else {
                log.error(" classname:{}, ,totalTime:{}ms,methedName:{}, args:{}, result:{},exception,{}",
                        fullClassName, stopWatch.getTime(), methodName, point.getArgs(), result, e.getMessage());
            }
            // 返回错误
            throw e;
        }
        return result;
    }

}
