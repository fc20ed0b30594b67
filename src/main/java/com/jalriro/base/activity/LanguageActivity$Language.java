/*
 * Serializable value pair of a display title and a lan string, filled by either constructor.
 */
package com.jalriro.base.activity;

import java.io.Serializable;

public class LanguageActivity$Language implements Serializable {

    public String lan;
    public String title;

    public LanguageActivity$Language(String title, String lan) {

        this.title = title;
        this.lan = lan;

    }

    public LanguageActivity$Language() {
    }

}
