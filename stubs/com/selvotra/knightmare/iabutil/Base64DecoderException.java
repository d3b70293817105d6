// Stand-in for the billing helper's Base64 decoding error.
package com.selvotra.knightmare.iabutil;

public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
