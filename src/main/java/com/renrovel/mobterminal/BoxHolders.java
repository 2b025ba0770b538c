/*
 * Two generic holders whose fields are public and can be reassigned, so code that shares one box
 * sees changes made through it.
 */
package com.renrovel.mobterminal;

/**
 * Simple mutable holder classes.
 */
public final class BoxHolders {

    public static final class Pair<A, B> {
        public A first;
        public B second;

        public Pair(A first, B second) {
            this.first = first;
            this.second = second;
        }
    }

    public static final class Single<T> {
        public T value;

        public Single(T value) {
            this.value = value;
        }
    }
}
