/*
 * Computes a 64-bit FNV-1a hash over a string's UTF-16 chars, starting from BASIC and multiplying
 * by PRIME once per char.
 */
package com.af.v4.system.common.datasource.utils;

/**
 * FNV-1a 64 位哈希
 */
public class FnvHash {

    public static final long BASIC = 0xcbf29ce484222325L;

    public static final long PRIME = 0x100000001b3L;

    /**
     * 计算字符串各字符的 64 位 FNV-1a 哈希
     *
     * @param input 字符串
     */
    public static long hashCode64(String input) {
        long hash = BASIC;
        for (int i = 0; i < input.length(); ++i) {
            // XOR comes before the multiply, which is the FNV-1a order; the long product wraps
            // modulo 2^64.
            hash ^= input.charAt(i);
            hash *= PRIME;
        }
        return hash;
    }
}
