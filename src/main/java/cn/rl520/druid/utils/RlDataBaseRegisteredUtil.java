/*
 * Adds a Druid pool to the running Spring context. It registers a WallConfig, a WallFilter and a
 * DruidDataSource as beans named from registerName, then fills in each instance after the
 * container creates it. Finally it hands the pool to the dataSource bean's addDataSource. The wall
 * settings match those in RlDynamicDataSourceConfig.
 */
package cn.rl520.druid.utils;

import cn.rl520.druid.config.RlDynamicDataSource;
import cn.rl520.druid.dto.DbConnProperties;

import com.alibaba.druid.filter.Filter;
import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.wall.WallConfig;
import com.alibaba.druid.wall.WallFilter;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ConfigurableApplicationContext;

public class RlDataBaseRegisteredUtil {

    public static void register(String registerName, ConfigurableApplicationContext applicationContext, DbConnProperties dbConnProperties) {

        // For registerName "order" the beans are "orderWallConfig", "orderWallFilter" and
        // "orderDataSource"; the last name is also the key given to the dynamic source.
        String wallConfigBeanName = registerName + "WallConfig";
        String wallFilterBeanName = registerName + "WallFilter";
        String dataSourceBeanName = registerName + "DataSource";

        //检测Bean 名称重复
        if (applicationContext.containsBean(dataSourceBeanName)) {
            // Only the DataSource name is checked. On a match, the method returns without changing
            // that pool's connection settings when the existing bean's class is DruidDataSource or
            // a supertype of it, and throws otherwise.
            Object existDataSource = applicationContext.getBean(dataSourceBeanName);
            //如果注册的BEAN和已经存在的BEAN是同一个类型,则直接返回
            if (existDataSource.getClass().isAssignableFrom(DruidDataSource.class)) {
                return;
            } else {
                throw new RuntimeException("Bean 名称重复,且该Bean不是DataSource Bean!");
            }
        }

        //获取BEAN工厂并转换为BeanDefinitionRegistry
        BeanDefinitionRegistry beanFactory = (BeanDefinitionRegistry) applicationContext.getBeanFactory();

        //定义WallConfig并添加到容器中
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(WallConfig.class);
        // A bare generic definition has singleton scope and no properties, so the object from
        // getBean below is the one the container keeps, and the settings are applied to it
        // directly.
        BeanDefinition beanDefinition = beanDefinitionBuilder.getRawBeanDefinition();
        beanFactory.registerBeanDefinition(wallConfigBeanName, beanDefinition);
        WallConfig wallConfig = (WallConfig) applicationContext.getBean(wallConfigBeanName);
        //初始化值
        wallConfig.setMultiStatementAllow(true);
        wallConfig.setStrictSyntaxCheck(false);

        //定义WallFilter并添加到容器中
        beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(WallFilter.class);
        beanDefinition = beanDefinitionBuilder.getRawBeanDefinition();
        beanFactory.registerBeanDefinition(wallFilterBeanName, beanDefinition);
        // Created after the WallConfig so setConfig receives the already configured instance.
        WallFilter wallFilter = (WallFilter) applicationContext.getBean(wallFilterBeanName);
        //初始化值
        wallFilter.setConfig(wallConfig);

        //定义DataSource并添加到容器中
        beanDefinitionBuilder = BeanDefinitionBuilder.genericBeanDefinition(DruidDataSource.class);
        beanDefinition = beanDefinitionBuilder.getRawBeanDefinition();
        //添加自定义的Bean到容器中
        beanFactory.registerBeanDefinition(dataSourceBeanName, beanDefinition);
        //初始化注册后的数据源
        DruidDataSource dataSource = (DruidDataSource) applicationContext.getBean(dataSourceBeanName);
        //初始化值
        dataSource.setDriverClassName(dbConnProperties.getDriverClassName());
        dataSource.setUrl(dbConnProperties.getUrl());
        dataSource.setUsername(dbConnProperties.getUserName());
        dataSource.setPassword(dbConnProperties.getPassword());
        //设置过滤器
        List<Filter> proxyFilters = new ArrayList<>();
        // Each pool added here gets its own filter instance, unlike the single shared filter in
        // the static configuration.
        proxyFilters.add(wallFilter);
        // Next the pool goes to the bean named "dataSource", which must already exist as an
        // RlDynamicDataSource or getBean throws.
        dataSource.setProxyFilters(proxyFilters);
        //添加到动态数据源中
        applicationContext.getBean("dataSource", RlDynamicDataSource.class).addDataSource(dataSourceBeanName, dataSource);
    }

}
