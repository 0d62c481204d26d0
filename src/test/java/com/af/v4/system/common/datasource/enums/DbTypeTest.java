/*
 * Pins DbType's static lookups: combining types with of, finding a type by name or by driver
 * class, and the precomputed 64-bit name hash.
 */
package com.af.v4.system.common.datasource.enums;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DbTypeTest {

    @Test
    void masksCombine() {
        assertEquals(144, DbType.of(DbType.postgresql, DbType.mysql));
    }

    @Test
    void lookupByName() {
        assertEquals(DbType.dm, DbType.of("dm"));
        // The cast selects the of(String) overload, which answers null for null, empty and
        // unregistered names instead of throwing.
        assertNull(DbType.of((String) null));
        assertNull(DbType.of(""));
        assertNull(DbType.of("db2"));
        // Enum equals(Object) is final and false for a String, so this true result comes from a
        // separate equals(String) overload matching the name.
        assertTrue(DbType.oracle.equals("oracle"));
        assertFalse(DbType.oracle.equals("mysql"));
    }

    @Test
    void lookupByDriverClassName() {
        assertEquals(DbType.postgresql, DbType.ofByDriverClassName("org.postgresql.Driver"));
        assertEquals(DbType.mysql, DbType.ofByDriverClassName("com.mysql.cj.jdbc.Driver"));
        // A driver class tied to no type gives null.
        assertNull(DbType.ofByDriverClassName("org.h2.Driver"));
    }

    @Test
    void hashIsFnv1aOfName() {
        // Any change to how hashCode64 is computed, or to the type's name, changes this fixed
        // value.
        assertEquals(0x6e101a324fdb6f33L, DbType.postgresql.hashCode64);
    }
}
