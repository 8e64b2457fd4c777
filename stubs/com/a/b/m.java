/*
 * Stand-in for the renamed Volley response listeners: b receives a parsed answer, a an error.
 */
package com.a.b;

public class m {
    public interface b<T> {
        void a(T response);
    }

    public interface a {
        void a(r error);
    }
}
