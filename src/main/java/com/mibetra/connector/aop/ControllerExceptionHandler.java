/*
 * Turns any exception thrown from a controller into an error Result body instead of a default
 * error page.
 */
package com.mibetra.connector.aop;

import cn.hutool.core.exceptions.ExceptionUtil;

import com.mibetra.connector.dto.result.Result;
import com.mibetra.connector.exception.CommonBaseException;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 异常处理器
 */
@ControllerAdvice
public class ControllerExceptionHandler {
    
    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionHandler.class);

    /**
     * No exception types are listed, so the handled type comes from the Exception parameter and
     * every exception reaches this method.
     */
    @ExceptionHandler
    @ResponseBody
    public Result<Void> commonExceptionHandler(HttpServletResponse response, Exception e) {

        // Walks the cause chain, so a CommonBaseException wrapped inside another exception still
        // supplies its own error code and message.
        CommonBaseException commonBaseException = (CommonBaseException) ExceptionUtil.getCausedBy(e, CommonBaseException.class);
        if (commonBaseException != null) {
            return Result.newError(commonBaseException.getErrorCode(), commonBaseException.getMessage());
        } else {
            // Any other exception returns only its raw message, with no specific error code.
            return Result.newError(e.getMessage());
        }
    }

}
