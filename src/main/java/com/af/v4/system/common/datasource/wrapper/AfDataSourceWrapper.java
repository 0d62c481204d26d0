/*
 * Fixed pairing of a DataSource with its DbType, stored under a name in the routing map so callers
 * can learn which database type the current name reaches.
 */
package com.af.v4.system.common.datasource.wrapper;

import com.af.v4.system.common.datasource.enums.DbType;

import javax.sql.DataSource;

/**
 * 数据源包装：数据源及其数据库类型
 */
public class AfDataSourceWrapper {

    private final DataSource dataSource;

    private final DbType dbType;

    public AfDataSourceWrapper(DataSource dataSource, DbType dbType) {
        this.dataSource = dataSource;
        this.dbType = dbType;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DbType getDbType() {
        return dbType;
    }
}
