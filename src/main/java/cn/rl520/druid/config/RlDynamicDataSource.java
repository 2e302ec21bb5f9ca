/*
 * Routing data source whose lookup key is a per-thread bean name set by the aspect. addDataSource
 * extends the routing map at runtime by rebuilding the resolved targets.
 */
package cn.rl520.druid.config;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源, 按当前线程选择的数据源Bean名称切换
 * 没有选择时使用默认的baseDataSource数据库
 * */
public class RlDynamicDataSource extends AbstractRoutingDataSource {

    /**
     * Null until a thread sets it; a null key makes the router fall back to its default target.
     */
    private static final ThreadLocal<String> DATA_SOURCE_NAME = new ThreadLocal<>();

    public static String getDataSourceName() {
        return DATA_SOURCE_NAME.get();
    }

    public static void setDataSourceName(String dataSourceName) {
        DATA_SOURCE_NAME.set(dataSourceName);
    }

    /**
     * 运行时添加一个数据源
     * */
    public void addDataSource(String dataSourceName, DataSource dataSource) {
        // Starts from the already resolved map so that setTargetDataSources, which replaces the
        // whole map, keeps the earlier entries; an existing name is overwritten.
        Map<Object, Object> dataSourceMap = new HashMap<>(getResolvedDataSources());
        dataSourceMap.put(dataSourceName, dataSource);
        setTargetDataSources(dataSourceMap);
        // Re-resolves the new target map; without it the added entry would not be routable.
        afterPropertiesSet();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return DATA_SOURCE_NAME.get();
    }
}
