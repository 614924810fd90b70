package com.calterex.mesh;

public final class R {
    private R() {
    }
}
