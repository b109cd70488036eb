// Stand-in for the Play Games Services v2 SDK, for this project's build and tests only; it is not the real library.
package com.google.android.gms.games;

public class AnnotatedData<T> {

    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    /** May be null, for example when the player has no score. */
    public T get() {
        return data;
    }
}
