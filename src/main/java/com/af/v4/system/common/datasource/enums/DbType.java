/*
 * Names the supported databases, each with a bit mask and a JDBC driver class name. It also stores
 * a 64-bit hash of the constant's name, computed by FnvHash.hashCode64. The static of(DbType...)
 * ORs masks into a set, and of(String) and ofByDriverClassName map text back to a constant,
 * returning null on any miss.
 */
package com.af.v4.system.common.datasource.enums;

import com.af.v4.system.common.datasource.utils.FnvHash;
import com.clickhouse.jdbc.ClickHouseDriver;
import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import dm.jdbc.driver.DmDriver;

import oracle.jdbc.driver.OracleDriver;

/**
 * Syntax for dynamically obtaining enumeration information by database<br>
 *
 * <p>
 *      dm<br>
 *      mysql<br>
 *      oracle<br>
 *      sqlserver<br>
 *      postgresql<br>
 *      clickhouse<br>
 *      opengauss<br>
 *      doris<br>
 * </p>
 */
public enum DbType {
    /**
     * postgresql
     */
    postgresql(1 << 4, org.postgresql.Driver.class.getCanonicalName()),

    /**
     * sqlserver
     */
    sqlserver(1 << 5, SQLServerDriver.class.getCanonicalName()),

    /**
     * oracle
     */
    oracle(1 << 6, OracleDriver.class.getCanonicalName()),

    /**
     * mysql
     */
    mysql(1 << 7, com.mysql.cj.jdbc.Driver.class.getCanonicalName()),

    /**
     * 达梦数据库
     */
    dm(1 << 12, DmDriver.class.getCanonicalName()),

    /**
     * clickhouse
     */
    clickhouse(1 << 28, ClickHouseDriver.class.getCanonicalName()),

    /**
     * doris
     */
    doris(1L << 44, com.mysql.cj.jdbc.Driver.class.getCanonicalName()),

    /**
     * openGauss
     */
    opengauss(1L << 45, org.postgresql.Driver.class.getCanonicalName());


    /**
     * Each constant has a distinct single bit, so OR-ing masks never loses a member.
     */
    public final long mask;
    public final String driverClassName;
    public final long hashCode64;

    DbType(long mask, String driverClassName) {
        this.mask = mask;
        this.driverClassName = driverClassName;
        this.hashCode64 = FnvHash.hashCode64(this.name());
    }

    /**
     * For example, of(mysql, oracle) gives 128 | 64 = 192. With no arguments it returns 0.
     */
    public static long of(DbType... dbTypes) {
        long v = 0;
        for (DbType type : dbTypes) {
            v |= type.mask;
        }
        return v;
    }

    /**
     * Get enumeration information by name
     *
     * @param dbTypeName Type name
     */
    public static DbType of(String dbTypeName) {
        if (dbTypeName == null || dbTypeName.isEmpty()) {
            return null;
        }

        try {
            // valueOf is case-sensitive, so "MySQL" fails and yields null.
            return valueOf(dbTypeName);
        } catch (Exception e) {
            return null;
        }
    }

    public static DbType ofByDriverClassName(String driverClassName) {
        if (driverClassName == null || driverClassName.isEmpty()) {
            return null;
        }

        // doris shares mysql's driver and opengauss shares postgresql's. Values are scanned in
        // declaration order, so those drivers always resolve to mysql and postgresql.
        for (DbType type : DbType.values()) {
            if (type.driverClassName.equals(driverClassName)) {
                return type;
            }
        }

        return null;
    }

    public final boolean equals(String name) {
        DbType type = DbType.of(name);
        // A null, empty or unknown name gives null, so the result is false.
        return this == type;
    }
}
