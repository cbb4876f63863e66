/*
 * Picks a language for each request from its Accept-Language header, matched against the supported
 * codes. The choice is stored both as the request attribute userLocale and in the thread-local
 * that MessageUtils.getLocaleMsg reads. The handler chain always continues.
 */
package com.selnenia.emc.nw.monitoring.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class LocaleChangeInterceptor extends HandlerInterceptorAdapter  {

    String defaultLocaleCode = "en";
    String supportedLocalesCode = "en,ja,ko";

    List<Locale> defaultSupportedLocale = Arrays.asList(new Locale(defaultLocaleCode));

    // per request thread, so concurrent requests keep their own language
    public static final ThreadLocal<Locale> userLocale = new ThreadLocal<>();

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws ServletException, IOException {

        List<Locale> supportedLocales = new ArrayList<>();

        if(supportedLocalesCode != null){
            String[] supportedLocalesCodeList  = supportedLocalesCode.split(",");
            for (String supportedLocale : supportedLocalesCodeList) {
                Locale locale = new Locale(supportedLocale);
                supportedLocales.add(locale);
            }
        }
        // Used only if the code list yields no locales, falling back to English alone.
        if(supportedLocales.isEmpty()) {
            supportedLocales = defaultSupportedLocale;
        }

        String headerLang = request.getHeader("Accept-Language");
        // A missing or empty header is treated as a request for English.
        headerLang = (headerLang == null || headerLang.isEmpty()) ? defaultLocaleCode : headerLang;

        // Locale.lookup returns the best match by the header's priorities: ja-JP,en;q=0.5 gives
        // ja, while fr alone matches nothing and gives null.
        Locale usrLocale = Locale.lookup(Locale.LanguageRange.parse(headerLang), supportedLocales);
        request.setAttribute("userLocale", usrLocale);

        userLocale.set(usrLocale);

        return true;
    }
}
