// Stand-in for lesscode-core's LogLess (readable name): the debug log.
package com.jayfeng.lesscode.core;

public class LogLess {

    public static void $d(String message) {
        O00000o0.O000000o(message);
    }
}
