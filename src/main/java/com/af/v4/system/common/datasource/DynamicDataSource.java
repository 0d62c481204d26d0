/*
 * Routes JDBC connections by a per-thread stack of data source names. Callers push a name with
 * setDataSource or withDataSource, Spring's routing lookup reads the top of the stack, and
 * pollDataSource pops it, dropping the thread-local once the stack is empty. The constructor
 * registers each wrapper's DataSource under its name and keeps the wrapper map in a static field,
 * which getWrapper and getDbType read. Every push must be matched by a poll on the same thread, or
 * later calls keep routing to a stale name.
 */
package com.af.v4.system.common.datasource;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.StringUtils;
import com.af.v4.system.common.datasource.enums.DbType;
import com.af.v4.system.common.datasource.wrapper.AfDataSourceWrapper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.sql.DataSource;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.NamedThreadLocal;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class DynamicDataSource extends AbstractRoutingDataSource {

    /**
     * 默认数据源
     */
    public static final String DEFAULT_DATASOURCE_NAME = "master";

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicDataSource.class);

    /**
     * 当前线程数据源名称栈
     */
    private static final ThreadLocal<Deque<String>> LOOKUP_KEY_HOLDER = new NamedThreadLocal<>("dynamic-datasource") {
        @Override
        protected Deque<String> initialValue() {
            return new ArrayDeque<>();
        }
    };

    /**
     * 数据源 信息
     * [DataSourceName,AfDataSourceWrapper]
     */
    private static Map<String, AfDataSourceWrapper> dataSourceInfo = new HashMap<>(3);

    public DynamicDataSource(DataSource defaultTargetDataSource, Map<String, AfDataSourceWrapper> targetDataSources) {
        // Keeps the caller's map itself, not a copy.
        dataSourceInfo = targetDataSources;
        Map<Object, Object> targetDataSourcesMap = new HashMap<>(targetDataSources.size());
        targetDataSources.forEach((k, v) -> targetDataSourcesMap.put(k, v.getDataSource()));
        super.setDefaultTargetDataSource(defaultTargetDataSource);
        super.setTargetDataSources(targetDataSourcesMap);
        // Resolves the target map right away, so the instance can route as soon as it is
        // constructed.
        super.afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return getDataSource();
    }

    /**
     * 获取当前线程数据源
     */
    public static String getDataSource() {
        // peek returns null on an empty stack, which becomes "master".
        return Optional.ofNullable(LOOKUP_KEY_HOLDER.get().peek()).orElse(DEFAULT_DATASOURCE_NAME);
    }

    /**
     * 设置当前线程数据源
     *
     * @param dataSource 数据源
     */
    public static void setDataSource(String dataSource) {
        // A null or empty name is pushed as "master".
        String dataSourceStr = StringUtils.isEmpty(dataSource) ? DEFAULT_DATASOURCE_NAME : dataSource;
        LOOKUP_KEY_HOLDER.get().push(dataSourceStr);
    }

    /**
     * A null name runs the supplier without touching the stack.
     */
    public static <T> T withDataSource(String dataSource, Supplier<T> supplier) {
        if (dataSource == null) {
            return supplier.get();
        }
        /* 已是当前数据源时直接执行 */
        String lastDataSource = LOOKUP_KEY_HOLDER.get().peek();
        // If the name is already on top, nothing is pushed, so nothing must be popped. With stack
        // [a], withDataSource("a", s) leaves it as [a].
        if (lastDataSource != null && lastDataSource.equals(dataSource)) {
            return supplier.get();
        }
        /* 切换 */
        setDataSource(dataSource);
        // The finally block pops even when the supplier throws, restoring the previous name.
        try {
            return supplier.get();
        } finally {
            /* 恢复 */
            pollDataSource();
        }
    }

    public static void withDataSource(String dataSource, Runnable runnable) {
        withDataSource(dataSource, () -> {
            runnable.run();
            return null;
        });
    }

    public static <T> T withDataSource(String dataSource, Function<JSONObject, T> runnable) {
        // The function is always applied to null.
        return withDataSource(dataSource, () -> runnable.apply(null));
    }

    /**
     * 弹出当前线程顶部数据源
     */
    public static void pollDataSource() {
        Deque<String> deque = LOOKUP_KEY_HOLDER.get();
        // On an empty stack, poll returns null and changes nothing.
        deque.poll();
        if (deque.isEmpty()) {
            clearDataSource();
        }

    }

    /**
     * 清空当前线程数据源
     */
    public static void clearDataSource() {
        // The next get() on this thread creates a fresh empty stack.
        LOOKUP_KEY_HOLDER.remove();
    }

    public static Map<String, AfDataSourceWrapper> getDataSourceMap() {
        return dataSourceInfo;
    }

    /**
     * 获取当前数据源包装
     */
    public static AfDataSourceWrapper getWrapper() {
        String dataSource = getDataSource();
        AfDataSourceWrapper wrapper = getDataSourceMap().get(dataSource);
        // An unknown name is logged and rejected with ServiceException code 500.
        if (wrapper == null) {
            LOGGER.error("不存在的数据源：{}", dataSource);
            throw new ServiceException("不存在的数据源", 500);
        }
        return getDataSourceMap().get(getDataSource());
    }

    /**
     * 获取数据库类型
     */
    public static DbType getDbType() {
        return getWrapper().getDbType();
    }
}
