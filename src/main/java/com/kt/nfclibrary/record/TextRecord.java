/*
 * Wraps one text string, readable through the public field or through getText.
 */
package com.kt.nfclibrary.record;

public class TextRecord {
    public String text;
    
    public String getText() {
        return text;
    }

    public TextRecord(String text) {
        this.text = text;
    }
}
