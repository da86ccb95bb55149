package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public final class IBMJSSEProvider2 extends Provider {

    static final long serialVersionUID = -7704267969561265640L;

    static final Debug debug = Debug.getInstance(decodeString(""));

    private static String providerName = decodeString("");

    public static synchronized void install() {
        Security.addProvider(new IBMJSSEProvider2());
    }

    public IBMJSSEProvider2() {
        super(decodeString("\u0062\u007e\u001c\u0057\u0039\u0078\u0079\u0001\u006f\u0005\u005d\u0055\u0035\u0078\u0018\u0019"), 1.42D, providerName);
        AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                put(decodeString("\u006e\u0070\u004a\u007e\n\u0053\u0057\u0063\u0045\u0011\u0013\u0070\u0055\u0071"), decodeString("\u005e\u004c\u006b\u0013\u000c\u005f\u004e\u0028\u0057\u0016\u004e\u0046\u0034\u0013\u0036\u004e\u004f\u0045\u0052\u000b\u0049\u0046\u007e\u0049\u002c\u0050\u0053\u006a"));
                put(decodeString("\u006e\u0070\u004a\u007e\n\u0053\u0057\u0063\u0045\u0011\u0013\u0070\u0055\u0071\u0013\u000e"), decodeString("\u005e\u004c\u006b\u0013\u000c\u005f\u004e\u0028\u0057\u0016\u004e\u0046\u0034\u0013\u0036\u004e\u004f\u0045\u0052\u000b\u0049\u0046\u007e\u0049\u002c\u0050\u0053\u006a"));
                put(decodeString("\u006e\u0070\u004a\u007e\n\u0053\u0057\u0063\u0045\u0011\u0013\u0077\u004a\u006e"), decodeString("\u005e\u004c\u006b\u0013\u000c\u005f\u004e\u0028\u0057\u0016\u004e\u0046\u0034\u0013\u0036\u004e\u004f\u0045\u0052\u000b\u0049\u0046\u007e\u0049\u002c\u0050\u0053\u006a"));
                put(decodeString("\u006e\u0070\u004a\u007e\n\u0053\u0057\u0063\u0045\u0011\u0013\u0077\u004a\u006e\u0013\u000c"), decodeString("\u005e\u004c\u006b\u0013\u000c\u005f\u004e\u0028\u0057\u0016\u004e\u0046\u0034\u0013\u0036\u004e\u004f\u0045\u0052\u000b\u0049\u0046\u007e\u0049\u002c\u0050\u0053\u006a"));
                put(decodeString("\u006e\u0070\u004a\u007e\n\u0053\u0057\u0063\u0045\u0011\u0013\u0070\u0055\u0071\u003a\u0069\u006f\u0055"), decodeString("\u005e\u004c\u006b\u0013\u000c\u005f\u004e\u0028\u0057\u0016\u004e\u0046\u0034\u0013\u0036\u004e\u004f\u0045\u0052\u000b\u0049\u0046\u007e\u0049\u002c\u0050\u0053\u006a"));
                put(decodeString("\u0076\u0046\u007f\u0070\u0004\u0053\u0042\u0061\u0058\u0017\u007b\u0042\u0065\u0049\n\u004f\u005a\u0028\u0065\u0050\r\u001a"), decodeString("\u005e\u004c\u006b\u0013\u000c\u005f\u004e\u0028\u0057\u0016\u004e\u0046\u0034\u0013\u002e\u0058\u005a\u0055\u0049\n\u004f\u0046\u004d\u0058\u001c\u0070\u0042\u0068\\\u0002\u0058\u0051\u0040\\\u0006\u0049\u004c\u0074\u0044"));
                put(decodeString("\u0069\u0051\u0073\u004e\u0011\u0070\u0042\u0068\\\u0002\u0058\u0051\u0040\\\u0006\u0049\u004c\u0074\u0044\u004b\u0065\u0016\u0036\u0004"), decodeString("\u005e\u004c\u006b\u0013\u000c\u005f\u004e\u0028\u0057\u0016\u004e\u0046\u0034\u0013\u002e\u0058\u005a\u0055\u0049\n\u004f\u0046\u0052\u004f\u0010\u004e\u0057\u004b\\\u000b\\\u0044\u0063\u004f\u0023\\\u0040\u0072\u0052\u0017\u0044\u0007\u0055\u0054\u0008\u004d\u004f\u0063"));
                put(decodeString("\u0069\u0051\u0073\u004e\u0011\u0070\u0042\u0068\\\u0002\u0058\u0051\u0040\\\u0006\u0049\u004c\u0074\u0044\u004b\u006d\u0068\u004f\u0065"), decodeString("\u005e\u004c\u006b\u0013\u000c\u005f\u004e\u0028\u0057\u0016\u004e\u0046\u0034\u0013\u002e\u0058\u005a\u0055\u0049\n\u004f\u0046\u0052\u004f\u0010\u004e\u0057\u004b\\\u000b\\\u0044\u0063\u004f\u0023\\\u0040\u0072\u0052\u0017\u0044\u0007\u0056\u0076\u002c\u0065"));
                return null;
            }

            // Reverses the XOR obfuscation of string constants
            private static String decodeString(String s) {
                char chars[] = s.toCharArray();
                int j = chars.length;
                int i = 0;
                while (i < j) {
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
                }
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
        while (i < j) {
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
        }
        return new String(chars);
    }

}
