/*
 * Runtime-visible annotation for parameters, types and methods that carries a data source name.
 */
package cn.rl520.druid.aop;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 使用这个注解的方法会使用name配置的数据库
 * 默认使用baseDataSource数据库
 *
 * */

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.TYPE, ElementType.METHOD})
@Documented
public @interface RlDataBase {
    // Defaults to "base" when the annotation is used without a name.
    String name() default "base";
}
