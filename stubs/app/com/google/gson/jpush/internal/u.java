// Stand-in for the push SDK's renamed Gson (not served under these names): its internal access to
// the stream reader, through which a map adapter reads an object's next name as a value.
package com.google.gson.jpush.internal;

public abstract class u {
    // The one shared instance, put here by the reader's static initializer.
    public static u INSTANCE;

    public abstract void a(com.google.gson.jpush.b.a reader);
}
