/*
 * Around advice that sets the thread's routing key from an RlDataBase annotation for the length of
 * one call. The key is read and written through the static ThreadLocal accessors of
 * RlDynamicDataSource, so the choice is per thread and nests.
 */
package cn.rl520.druid.aop;

import cn.rl520.druid.config.RlDynamicDataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

/**
 * 按RlDataBase注解切换数据源, 方法上的注解优先于类上的注解
 * 调用结束后恢复之前的数据源
 * */
@Aspect
@Component
public class RlDataBaseAspect {

    @Around("@annotation(cn.rl520.druid.aop.RlDataBase) || @within(cn.rl520.druid.aop.RlDataBase)")
    public Object around(ProceedingJoinPoint point) throws Throwable {
        // The @within pointcut also matches unannotated methods of annotated classes, so the
        // method lookup can be null there.
        RlDataBase rlDataBase = ((MethodSignature) point.getSignature()).getMethod().getAnnotation(RlDataBase.class);
        if (rlDataBase == null) {
            // Uses the target bean's own class, not the proxy class, to find a class-level
            // annotation.
            rlDataBase = point.getTarget().getClass().getAnnotation(RlDataBase.class);
        }
        String before = RlDynamicDataSource.getDataSourceName();
        // The suffix turns a name like read into readDataSource, the key looked up among the
        // routed data sources.
        RlDynamicDataSource.setDataSourceName(rlDataBase.name() + "DataSource");
        try {
            return point.proceed();
        } finally {
            // Restoring the saved value, even null, lets a nested call return to the outer choice,
            // also when the method throws.
            RlDynamicDataSource.setDataSourceName(before);
        }
    }
}
