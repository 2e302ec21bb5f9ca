/*
 * Starts the Spring Boot application, whose component scan picks up the data source routing aspect
 * in this package tree.
 */
package cn.rl520.druid;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class RlDruidApplication {

    public static void main(String[] args) {
        SpringApplication.run(RlDruidApplication.class, args);
    }
}
