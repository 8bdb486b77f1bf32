/*
 * Boots the Spring application either from main as a standalone process or from a servlet
 * container as a deployable web archive, and in both paths stores the resulting context in a
 * static field. Code that Spring does not manage can then reach beans through
 * getApplicationContext, which returns null until one of the two startup paths has finished.
 */
package com.mibetra.connector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

@SpringBootApplication
public class FsApplication extends SpringBootServletInitializer {

    /**
     * Written by main or onStartup, whichever path started the application, and read without
     * synchronization.
     */
    private static ApplicationContext applicationContext;
    
    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static void main(String[] args) {
        // run returns only after the context is fully refreshed, so the banner below prints only
        // on success; a startup failure throws before it.
        applicationContext = SpringApplication.run(FsApplication.class, args);
        
        System.out.println("------------------------------------------------------------------------");
        System.out.println("-------------------service start successfully!--------------------------");
        System.out.println(" ______   ______     _______  _______      ___   ____  ____  ____  ____  \n" +
                "|_   _ `.|_   _ \\   |_   __ \\|_   __ \\   .'   `.|_  _||_  _||_  _||_  _| \n" +
                "  | | `. \\ | |_) |    | |__) | | |__) | /  .-.  \\ \\ \\  / /    \\ \\  / /   \n" +
                "  | |  | | |  __'.    |  ___/  |  __ /  | |   | |  > `' <      \\ \\/ /    \n" +
                " _| |_.' /_| |__) |  _| |_    _| |  \\ \\_\\  `-'  /_/ /'`\\ \\_    _|  |_    \n" +
                "|______.'|_______/  |_____|  |____| |___|`.___.'|____||____|  |______| ");
        System.out.println("------------------------------------------------------------------------");
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        // Used when the application is deployed to an external servlet container; the main path
        // does not go through it.
        return application.sources(FsApplication.class);
    }

    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {

        super.onStartup(servletContext);
        // Must follow super.onStartup, which creates the web context and registers it in the
        // servlet context; fetching it earlier would throw because the required context is not
        // there yet.
        applicationContext = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
    }

}
