/*
 * Callback that passes one selected language code to its implementer.
 */
package com.lorriro.helper;

public interface LanguageListener {
    void onSelectLanguage(String languageCode);
}
