/*
 * Resolves localized messages through a ResourceBundleMessageSource that the constructor stores in
 * a static field, so the static helpers work only after Spring has created this component.
 * getLocaleMsg uses the locale LocaleChangeInterceptor saved for the current thread, and
 * getDefaultLocaleMsg uses the JVM default.
 */
package com.selnenia.emc.nw.monitoring.utils;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Component;

@Component
public class MessageUtils {

    private static ResourceBundleMessageSource messageSource;

    @Autowired
    MessageUtils(ResourceBundleMessageSource messageSource) {
        MessageUtils.messageSource = messageSource;
    }

    public static String getDefaultLocaleMsg(String messageKey, Object [] messageArgs){
        return messageSource.getMessage(messageKey, messageArgs, Locale.getDefault());
    }

    public static String getLocaleMsg(String messageKey, Object [] messageArgs){
        return messageSource.getMessage(messageKey, messageArgs, LocaleChangeInterceptor.userLocale.get());
    }
}
