// Stand-in for Brother's printer SDK: a template kept in the printer, by its key.
package com.brother.ptouch.sdk;

public class TemplateInfo {
    public int key;

    TemplateInfo(int key) {
        this.key = key;
    }
}
