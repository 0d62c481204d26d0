/*
 * Builds a routing DataSource with a PostgreSQL default and a second entry named "mariadb", then
 * shows queries following the current thread's name. main runs one query under the default, inside
 * withDataSource("mariadb"), and again afterwards, so the third line shows the default restored.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.datasource.wrapper.AfDataSourceWrapper;

import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 示例：PostgreSQL 作为 "master"，MariaDB 作为 "mariadb"，按当前线程数据源名称路由
 */
public class DynamicDataSourceExample {

    /**
     * The master DataSource is both the constructor's default target and the map entry under the
     * default name, so either path reaches the same PostgreSQL database.
     */
    static DynamicDataSource create() {
        DataSource master = dataSource(DbType.postgresql, "jdbc:postgresql://localhost:5432/test", "postgres");
        DataSource mariadb = dataSource(DbType.mysql, "jdbc:mysql://localhost:3306/test", "root");
        return new DynamicDataSource(master, Map.of(
                DynamicDataSource.DEFAULT_DATASOURCE_NAME, new AfDataSourceWrapper(master, DbType.postgresql),
                "mariadb", new AfDataSourceWrapper(mariadb, DbType.mysql)));
    }

    /**
     * Spring's DriverManagerDataSource opens a new connection per request; the password is empty
     * and the driver class comes from the DbType.
     */
    private static DataSource dataSource(DbType dbType, String url, String username) {
        DriverManagerDataSource dataSource = new DriverManagerDataSource(url, username, "");
        dataSource.setDriverClassName(dbType.driverClassName);
        return dataSource;
    }

    public static void main(String[] args) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(create());
        Runnable print = () -> System.out.printf("%s (%s): %s%n", DynamicDataSource.getDataSource(),
                DynamicDataSource.getDbType(), jdbcTemplate.queryForObject("select version()", String.class));
        print.run();
        DynamicDataSource.withDataSource("mariadb", print);
        print.run();
        try {
            // getDbType under an unregistered name throws ServiceException, so the catch prints
            // its message and code.
            DynamicDataSource.withDataSource("missing", DynamicDataSource::getDbType);
        } catch (ServiceException e) {
            System.out.println("missing: " + e.getMessage() + ", code " + e.getCode());
        }
    }
}
