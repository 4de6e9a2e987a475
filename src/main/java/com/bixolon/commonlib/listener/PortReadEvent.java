package com.bixolon.commonlib.listener;

import java.util.EventObject;

/**
 * Bytes read from a printer port; getObject() gives them.
 */
public class PortReadEvent extends EventObject {
    private final byte[] data;

    public PortReadEvent(Object source, byte[] data) {
        super(source);
        this.data = data;
    }

    /**
     * Returns the constructor's array itself, typed Object; callers cast it to byte[].
     */
    public Object getObject() {
        return data;
    }
}
