package com.cytenor.cli;

/**
 * Holds a string literal that is decoded when the class is loaded.
 */
final class u44b {
    static final String text = decode();

    private u44b() {
    }

    // XOR-decodes the literal with a position-dependent key; the first character is always processed.
    private static String decode() {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int key = 48;
        int i = 0;
        do {
            int mask;
            switch (i % 7) {
                case 0: mask = 66; break;
                case 1: mask = 125; break;
                case 2: mask = 71; break;
                case 3: mask = 36; break;
                case 4: mask = 21; break;
                case 5: mask = 102; break;
                default: mask = 41; break;
            }
            chars[i] = (char) (chars[i] ^ ((key ^ mask) & 0xffff));
            i++;
        } while (i < length);
        return new String(chars).intern();
    }
}
