package com.mivorio.dev137436.app339468;

import java.util.Objects;

final class ObjectEquals {
    private ObjectEquals() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
