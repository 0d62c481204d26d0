/*
 * Checks the current thread's name stack in DynamicDataSource: nesting and unwinding with
 * setDataSource and pollDataSource, scoped switching with withDataSource, and wrapper lookup by
 * the current name. The state is static, so clearing after each test keeps leftover names out of
 * the next one. The last test needs live PostgreSQL and MariaDB servers on localhost.
 */
package com.af.v4.system.common.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.datasource.wrapper.AfDataSourceWrapper;

import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class DynamicDataSourceTest {

    @AfterEach
    void clear() {
        DynamicDataSource.clearDataSource();
    }

    @Test
    void stackNestsAndUnwinds() {
        // Each setDataSource pushes a name; getDataSource reads the top and falls back to master
        // once the stack is empty.
        DynamicDataSource.setDataSource("a");
        DynamicDataSource.setDataSource("b");
        assertEquals("b", DynamicDataSource.getDataSource());
        DynamicDataSource.pollDataSource();
        assertEquals("a", DynamicDataSource.getDataSource());
        DynamicDataSource.pollDataSource();
        assertEquals("master", DynamicDataSource.getDataSource());
        DynamicDataSource.setDataSource("b");
        // Empty and null names still take a stack level but read as master, so two polls are
        // needed to reach b again.
        DynamicDataSource.setDataSource("");
        assertEquals("master", DynamicDataSource.getDataSource());
        DynamicDataSource.setDataSource(null);
        DynamicDataSource.pollDataSource();
        DynamicDataSource.pollDataSource();
        assertEquals("b", DynamicDataSource.getDataSource());
    }

    @Test
    void withDataSourceSwitchesAndRestores() {
        // The Supplier, JSONObject Function and Runnable overloads each run under the switched
        // name and hand back the callee's result.
        assertEquals("a", DynamicDataSource.withDataSource("a", DynamicDataSource::getDataSource));
        assertEquals("a", DynamicDataSource.withDataSource("a", (JSONObject params) -> DynamicDataSource.getDataSource()));
        String[] seen = new String[1];
        DynamicDataSource.withDataSource("a", () -> {
            seen[0] = DynamicDataSource.getDataSource();
        });
        assertEquals("a", seen[0]);
        assertEquals("master", DynamicDataSource.getDataSource());
        // The previous name is restored even when the callee throws, and the exception still
        // reaches the caller.
        assertThrows(IllegalStateException.class, () -> DynamicDataSource.withDataSource("a", () -> {
            throw new IllegalStateException();
        }));
        assertEquals("master", DynamicDataSource.getDataSource());
        DynamicDataSource.setDataSource("b");
        // A null name keeps the outer b in effect, unlike setDataSource(null), which reads as
        // master.
        assertEquals("b", DynamicDataSource.withDataSource(null, DynamicDataSource::getDataSource));
        assertEquals("b", DynamicDataSource.withDataSource("b", DynamicDataSource::getDataSource));
        // Both scoped calls left the stack as they found it, so one poll empties it.
        DynamicDataSource.pollDataSource();
        assertEquals("master", DynamicDataSource.getDataSource());
    }

    @Test
    void wrapperFollowsCurrentName() {
        DriverManagerDataSource master = new DriverManagerDataSource("jdbc:postgresql://localhost:5432/test");
        AfDataSourceWrapper masterWrapper = new AfDataSourceWrapper(master, DbType.postgresql);
        AfDataSourceWrapper other = new AfDataSourceWrapper(new DriverManagerDataSource("jdbc:mysql://localhost:3306/test"), DbType.mysql);
        // The instance is discarded; the static getters still resolve through the map given to
        // this constructor.
        new DynamicDataSource(master, Map.of("master", masterWrapper, "other", other));
        assertSame(masterWrapper, DynamicDataSource.getWrapper());
        assertEquals(DbType.postgresql, DynamicDataSource.getDbType());
        assertEquals(DbType.mysql, DynamicDataSource.withDataSource("other", DynamicDataSource::getDbType));
        // An unregistered name throws ServiceException with code 500 rather than yielding null.
        ServiceException e = assertThrows(ServiceException.class,
                () -> DynamicDataSource.withDataSource("missing", DynamicDataSource::getWrapper));
        assertEquals(500, e.getCode());
    }

    @Test
    void routesToCurrentDatabase() {
        // One JdbcTemplate serves both databases; each query takes its connection from whichever
        // name is current when it runs.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(DynamicDataSourceExample.create());
        Supplier<String> version = () -> jdbcTemplate.queryForObject("select version()", String.class);
        assertTrue(version.get().startsWith("PostgreSQL"));
        assertTrue(DynamicDataSource.withDataSource("mariadb", version).contains("MariaDB"));
        assertTrue(version.get().startsWith("PostgreSQL"));
    }
}
