/*
 * Boots StoreApplication with datasource settings given as command-line arguments. The tests check
 * the Druid pool URL, the MyBatis session factory and the startup failures. Each case copies the
 * base settings, changes one entry and turns the map into arguments. Failure cases launch a
 * separate process so that its exit status and console text can be checked.
 */
package cn.obvario.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.druid.pool.DruidDataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Starts the application against the local database (see .ci/run for the user it needs).
 */
class StoreApplicationTest {

    private static final String PREFIX = "leyekeji.store.datasource.";

    /**
     * Builds a fresh LinkedHashMap on each call, so a test can change its own copy. The insertion
     * order keeps the argument order stable.
     */
    private static Map<String, String> settings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("url", "127.0.0.1");
        settings.put("port", "3306");
        settings.put("database", "test");
        settings.put("username", "store");
        settings.put("password", "store");
        return settings;
    }

    private static String[] args(Map<String, String> settings) {
        // Example: the entry ("port", "3306") becomes "--leyekeji.store.datasource.port=3306".
        return settings.entrySet().stream().map(e -> "--" + PREFIX + e.getKey() + "=" + e.getValue()).toArray(String[]::new);
    }

    @Test
    void startsWithTheDefaultMybatisConfig() {
        try (ConfigurableApplicationContext context = SpringApplication.run(StoreApplication.class, args(settings()))) {
            DruidDataSource dataSource = assertInstanceOf(DruidDataSource.class, context.getBean(DataSource.class));
            // The URL is assembled from the url, port and database settings. Only the prefix up to
            // "?" is checked, so any query parameters may vary.
            assertTrue(dataSource.getUrl().startsWith("jdbc:mysql://127.0.0.1:3306/test?"), dataSource.getUrl());
            // No config-location was given, so no statements may be mapped.
            assertTrue(context.getBean(SqlSessionFactory.class).getConfiguration().getMappedStatementNames().isEmpty());
        }
    }

    @Test
    void runsMappedStatementsFromTheGivenConfigLocation() {
        Map<String, String> settings = settings();
        // This binds to configLocation. The named file must map the statement test.database, which
        // is expected to return the configured database name.
        settings.put("config-location", "test-mybatis-config.xml");
        try (ConfigurableApplicationContext context = SpringApplication.run(StoreApplication.class, args(settings));
                SqlSession session = context.getBean(SqlSessionFactory.class).openSession()) {
            assertEquals("test", session.selectOne("test.database"));
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"url", "port", "database", "username", "password"})
    void exitsNamingTheFirstMissingSetting(String key) throws Exception {
        Map<String, String> settings = settings();
        // Drops exactly one key per run. The expected message names the full key, for example
        // leyekeji.store.datasource.port when port is removed.
        settings.remove(key);
        String output = startAndExpectExit(settings);
        assertTrue(output.contains("数据库连接被拒绝 请配置" + PREFIX + key), output);
    }

    @Test
    void exitsWhenTheDatabaseRefusesTheConnection() throws Exception {
        Map<String, String> settings = settings();
        // A wrong password makes the connection be refused.
        settings.put("password", "wrong");
        // With an initial size the pool connects while it starts, instead of waiting maxWait.
        settings.put("initial-size", "1");
        String output = startAndExpectExit(settings);
        assertTrue(output.contains("数据库连接发生错误"), output);
    }

    /** Runs the start class in a child JVM, since it stops the JVM, and returns what it printed. */
    private static String startAndExpectExit(Map<String, String> settings) throws Exception {
        // Reuses the current JVM's java binary and class path, so the child sees the same classes
        // and resources.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), StoreApplication.class.getName()));
        command.addAll(List.of(args(settings)));
        // Merges stderr into stdout, so log lines and error text end up in one string.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the child cannot block on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The child must exit with status 255. Its output is passed along as the failure message.
        assertEquals(255, process.waitFor(), output);
        return output;
    }
}
