// Stand-in for the billing helper's Base64 decoder. It decodes nothing: WindowTabManager's entry
// names stay hidden, so decode always throws and WindowTabManager.convert gives "".
package com.selvotra.knightmare.iabutil;

public class Base64 {
    public static byte[] decode(String source) throws Base64DecoderException {
        throw new Base64DecoderException("no decoder in this build");
    }
}
