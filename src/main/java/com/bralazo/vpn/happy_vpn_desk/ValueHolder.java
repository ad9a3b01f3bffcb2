package com.bralazo.vpn.happy_vpn_desk;

/** A mutable value beside the final function that releases it. */
public final class ValueHolder {
    public final int kind;
    public final Object closer;
    public Object value;

    public ValueHolder(int kind, Object closer) {
        this.kind = kind;
        this.closer = closer;
    }
}
