package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class IBMJSSEProvider2 extends Provider {

    static final long serialVersionUID = -7704267969561265640L;

    static final Debug debug = Debug.getInstance(decodeString(""));

    private static String providerName = decodeString("");

    public static synchronized void install() {
    }

    public IBMJSSEProvider2() {
        super(decodeString(""), 1.42D, providerName);
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                put(decodeString(""), decodeString(""));
                put(decodeString(""), decodeString(""));
                put(decodeString(""), decodeString(""));
                put(decodeString(""), decodeString(""));
                put(decodeString(""), decodeString(""));
                put(decodeString(""), decodeString(""));
                put(decodeString(""), decodeString(""));
                put(decodeString(""), decodeString(""));
                return null;
            }

            // Reverses the XOR obfuscation of string constants
            private static String decodeString(String s) {
                char chars[] = s.toCharArray();
                int j = chars.length;
                int i = 0;
                do {
                    int key;
                    switch (i % 5) {
                    case 0:
                        key = 61;
                        break;
                    case 1:
                        key = 35;
                        break;
                    case 2:
                        key = 6;
                        break;
                    case 3:
                        key = 61;
                        break;
                    default:
                        key = 101;
                        break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                    i++;
                } while (i < j);
                return new String(chars);
            }

        }
        );
        if (debug != null && Debug.isEnabled(decodeString(""))) {
            System.out.println(decodeString(""));
        }
    }

    // Reverses the XOR obfuscation of string constants
    private static String decodeString(String s) {
        char chars[] = s.toCharArray();
        int j = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
            case 0:
                key = 43;
                break;
            case 1:
                key = 60;
                break;
            case 2:
                key = 81;
                break;
            case 3:
                key = 29;
                break;
            default:
                key = 106;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < j);
        return new String(chars);
    }

}
