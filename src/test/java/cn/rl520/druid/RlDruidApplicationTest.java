/*
 * Boots the full application on a random port and checks the pool beans, annotation routing and
 * its restoration, runtime registration, the wall filter and the monitor pages. Each routing check
 * reads the database name through a MyBatis statement, so the result shows which pool actually
 * served the query.
 */
package cn.rl520.druid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.rl520.druid.aop.RlDataBase;
import cn.rl520.druid.config.RlDynamicDataSource;
import cn.rl520.druid.dto.DbConnProperties;
import cn.rl520.druid.utils.RlDataBaseRegisteredUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@Import({RlDruidApplicationTest.Databases.class, RlDruidApplicationTest.MasterDatabase.class, RlDruidApplicationTest.HelloController.class})
class RlDruidApplicationTest {

    @Autowired
    private ConfigurableApplicationContext context;

    @Autowired
    private Databases databases;

    @Autowired
    private MasterDatabase masterDatabase;

    @Autowired
    private TestRestTemplate rest;

    public static class Databases {

        @Autowired
        private SqlSessionFactory sqlSessionFactory;

        /**
         * Unannotated, so it is not advised and reports whatever key the calling thread already
         * holds.
         */
        public String current() {
            try (SqlSession session = sqlSessionFactory.openSession()) {
                return session.selectOne("test.database");
            }
        }

        @RlDataBase
        public String base() {
            return current();
        }

        @RlDataBase(name = "read")
        public String read() {
            return current();
        }

        /**
         * Puts the routed database name into the exception message, so the test can see the
         * routing inside a call that ends by throwing.
         */
        @RlDataBase(name = "read")
        public String fail() {
            throw new IllegalStateException(current());
        }

        @RlDataBase(name = "extra")
        public String extra() {
            return current();
        }
    }

    // Class-level annotation: every method of this bean runs with the master key set.
    @RlDataBase(name = "master")
    public static class MasterDatabase {

        @Autowired
        private Databases databases;

        public String nested() {
            // Inside nested() the key is master; read() switches to read and restores master, so
            // the result is MASTER,READ,MASTER.
            return databases.current() + "," + databases.read() + "," + databases.current();
        }
    }

    @RestController
    public static class HelloController {

        @GetMapping("/hello")
        public String hello() {
            return "hello";
        }
    }

    @Test
    void startsWithPoolsAndRoutesToBase() throws SQLException {
        for (String name : new String[] {"baseDataSource", "masterDataSource", "readDataSource", "wallFilter", "sqlSessionFactory"}) {
            assertTrue(context.containsBean(name), name);
        }
        // Injection by type gets the base pool, while the routing bean is named dataSource.
        assertSame(context.getBean("baseDataSource"), context.getBean(DataSource.class));
        DataSource dataSource = context.getBean("dataSource", RlDynamicDataSource.class);
        // No key is set on this thread, so the router falls back to its default, which answers
        // BASE.
        try (Connection connection = dataSource.getConnection(); ResultSet rs = connection.createStatement().executeQuery("select database()")) {
            rs.next();
            assertEquals("BASE", rs.getString(1));
        }
        // Also proves the MyBatis session factory goes through routing when no annotation applies.
        assertEquals("BASE", databases.current());
    }

    @Test
    void annotationChoosesDataSourceAndRestoresIt() {
        assertEquals("READ", databases.read());
        assertEquals("MASTER,READ,MASTER", masterDatabase.nested());
        assertEquals("BASE", databases.base());
        assertEquals("READ", assertThrows(IllegalStateException.class, databases::fail).getMessage());
        // After the failed call the key was restored, so an unadvised call is back on BASE.
        assertEquals("BASE", databases.current());
    }

    @Test
    void registeredDataSourceIsRoutedAndKept() throws SQLException {
        DbConnProperties properties = new DbConnProperties();
        properties.setDriverClassName("org.h2.Driver");
        properties.setUrl("jdbc:h2:mem:extra;DB_CLOSE_DELAY=-1");
        properties.setUserName("sa");
        RlDataBaseRegisteredUtil.register("extra", context, properties);
        assertEquals("EXTRA", databases.extra());
        properties.setUrl("jdbc:h2:mem:other;DB_CLOSE_DELAY=-1");
        // Registering the same name again with another URL still answers EXTRA, so the first data
        // source is kept.
        RlDataBaseRegisteredUtil.register("extra", context, properties);
        assertEquals("EXTRA", databases.extra());
        assertWallFilter(context.getBean("extraDataSource", DataSource.class));

        // A bean named textDataSource that is not a DataSource makes registration of text fail.
        context.getBeanFactory().registerSingleton("textDataSource", "text");
        RuntimeException e = assertThrows(RuntimeException.class, () -> RlDataBaseRegisteredUtil.register("text", context, properties));
        assertEquals("Bean 名称重复,且该Bean不是DataSource Bean!", e.getMessage());
    }

    @Test
    void wallFilterAllowsMultiStatementsAndRejectsAlwaysTrue() throws SQLException {
        assertWallFilter(context.getBean("dataSource", DataSource.class));
    }

    private static void assertWallFilter(DataSource dataSource) throws SQLException {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            // Two statements in one execute pass the filter.
            statement.execute("create table wall_test(id int); insert into wall_test values (2)");
            try (ResultSet rs = statement.executeQuery("select count(*) from wall_test where id = 2")) {
                rs.next();
                assertEquals(1, rs.getInt(1));
            }
            // An always-true condition is rejected and surfaces as an SQLException.
            assertThrows(SQLException.class, () -> statement.executeQuery("select * from wall_test where id = 2 or 1 = 1"));
        }
    }

    @Test
    void monitorShowsPoolsAndWebUris() {
        // Touches the read pool so it has opened and shows in the data source listing.
        databases.read();
        assertEquals(HttpStatus.OK, rest.getForEntity("/monitor/druid/index.html", String.class).getStatusCode());
        assertTrue(rest.getForObject("/monitor/druid/datasource.json", String.class).contains("jdbc:h2:mem:read"));
        rest.getForObject("/hello", String.class);
        rest.getForObject("/hello.js", String.class);
        rest.getForObject("/monitor/druid/reset-all.json", String.class);
        String uris = rest.getForObject("/monitor/druid/weburi.json", String.class);
        assertTrue(uris.contains("\"/hello\""), uris);
        // Script resources and the monitor's own pages are not counted as web URIs.
        assertFalse(uris.contains(".js") || uris.contains("/monitor/druid"), uris);
    }
}
