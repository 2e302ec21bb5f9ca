/*
 * Builds three Druid connection pools, each bound to its own spring.datasource.* property prefix
 * and guarded by one shared SQL wall filter. It wraps them in an RlDynamicDataSource keyed by bean
 * name, with the base pool as the default. MyBatis builds its SqlSessionFactory on that dynamic
 * source. The class also serves Druid's statistics pages under /monitor/druid/ and registers a web
 * filter that records request statistics for the rest of the site.
 */
package cn.rl520.druid.config;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.support.http.StatViewServlet;
import com.alibaba.druid.support.http.WebStatFilter;
import com.alibaba.druid.wall.WallConfig;
import com.alibaba.druid.wall.WallFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

@Configuration
public class RlDynamicDataSourceConfig {

    /**
     * 主要的基础数据库
     * */
    @Bean(name = "baseDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.base")
    @Primary
    public DruidDataSource baseDataSource() {
        // Spring binds the spring.datasource.base properties onto this instance after it is
        // returned, so only the filter list is set here.
        DruidDataSource druidDataSource = new DruidDataSource();
        List<Filter> proxyFilters = new ArrayList<>();
        // Because the class is a proxied @Configuration, these calls return the single wallConfig
        // and wallFilter beans rather than new objects, so all three pools share one filter.
        proxyFilters.add(wallFilter(wallConfig()));
        druidDataSource.setProxyFilters(proxyFilters);
        return druidDataSource;
    }

    @Bean(name = "masterDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.master")
    public DruidDataSource masterDataSource() {
        // Same construction as the base pool; only the bound property prefix differs.
        DruidDataSource druidDataSource = new DruidDataSource();
        List<Filter> proxyFilters = new ArrayList<>();
        proxyFilters.add(wallFilter(wallConfig()));
        druidDataSource.setProxyFilters(proxyFilters);
        return druidDataSource;
    }

    @Bean(name = "readDataSource")
    @ConfigurationProperties(prefix = "spring.datasource.read")
    public DruidDataSource readDataSource() {
        // The read pool binds spring.datasource.read and is not @Primary, so injection by type
        // without a qualifier still receives the base pool.
        DruidDataSource druidDataSource = new DruidDataSource();
        List<Filter> proxyFilters = new ArrayList<>();
        proxyFilters.add(wallFilter(wallConfig()));
        druidDataSource.setProxyFilters(proxyFilters);
        return druidDataSource;
    }

    /**
     * 设置基础数据源
     * */
    @Bean(name = "dataSource")
    public RlDynamicDataSource dataSource(@Qualifier("baseDataSource") DataSource defaultDataSource) {
        RlDynamicDataSource dynamicDataSource = new RlDynamicDataSource();
        Map<Object, Object> dataSourceMap = new HashMap<>();
        // Keys are the bean names, the same naming RlDataBaseRegisteredUtil uses when it adds
        // pools later (registerName + "DataSource").
        dataSourceMap.put("baseDataSource",defaultDataSource);
        // Through the configuration proxy these calls return the container's read and master
        // beans, not fresh pools.
        dataSourceMap.put("readDataSource",readDataSource());
        dataSourceMap.put("masterDataSource",masterDataSource());
        dynamicDataSource.setTargetDataSources(dataSourceMap);
        dynamicDataSource.setDefaultTargetDataSource(defaultDataSource);
        // Called after both setters so it sees the full map and the default.
        dynamicDataSource.afterPropertiesSet();
        return dynamicDataSource;
    }

    @Bean(name = "wallFilter")
    public WallFilter wallFilter(@Qualifier("wallConfig") WallConfig config) {
        WallFilter wallFilter = new WallFilter();
        wallFilter.setConfig(config);
        return wallFilter;
    }

    @Bean(name = "wallConfig")
    public WallConfig wallConfig() {
        WallConfig config = new WallConfig();
        //允许可以执行多个语句
        config.setMultiStatementAllow(true);
        //关闭严格语法检查
        config.setStrictSyntaxCheck(false);
        return config;
    }

    /**
     * 配置相关的页面信息
     * */
    @Bean
    public ServletRegistrationBean statViewServlet() {
        // The statistics pages live under /monitor/druid/, the same path the web filter excludes
        // below.
        ServletRegistrationBean servletRegistrationBean = new ServletRegistrationBean(new StatViewServlet(), "/monitor/druid/*");
        Map<String, String> initParas = new HashMap<>();
        //IP白名单
        initParas.put("allow", "");
        //重置按钮是否支持
        initParas.put("resetEnable", "false");
        servletRegistrationBean.setInitParameters(initParas);
        return servletRegistrationBean;
    }

    /**
     * druid 和Spring联合监控配置
     * */
    @Bean
    public FilterRegistrationBean webStatFilter() {
        FilterRegistrationBean filterRegistrationBean = new FilterRegistrationBean();
        filterRegistrationBean.setFilter(new WebStatFilter());
        //添加过滤规则
        filterRegistrationBean.addUrlPatterns("/*");
        // Excluding static files and the monitor path keeps requests for the statistics pages out
        // of the recorded web statistics.
        Map<String, String> initParams = new HashMap<>();
        //添加需要忽略的格式信息
        initParams.put("exclusions", "*.js,*.css,/monitor/druid/*");
        filterRegistrationBean.setInitParameters(initParams);
        return filterRegistrationBean;
    }

    @Bean
    public SqlSessionFactory sqlSessionFactory(@Qualifier("dataSource")RlDynamicDataSource dataSource) throws Exception {
        SqlSessionFactoryBean sqlSessionFactory = new SqlSessionFactoryBean();
        // MyBatis sessions connect through the RlDynamicDataSource rather than through a fixed
        // pool.
        sqlSessionFactory.setDataSource(dataSource);
        // 读取配置
        sqlSessionFactory.setConfigLocation(new ClassPathResource("mybatis-config.xml"));
        //设置mapper.xml文件所在位置
        sqlSessionFactory.setMapperLocations(new PathMatchingResourcePatternResolver().getResources("classpath*:mapping/*.xml"));
        //启动时检查映射语句是否完整
        sqlSessionFactory.setFailFast(true);
        // getObject builds the factory here, parsing mybatis-config.xml and every mapping XML;
        // with failFast set, an incomplete statement aborts startup.
        return sqlSessionFactory.getObject();
    }
}
