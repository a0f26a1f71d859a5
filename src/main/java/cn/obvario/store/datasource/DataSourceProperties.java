/*
 * Binds every property under leyekeji.store.datasource to a mutable bean that Spring fills through
 * the setters after construction. Relaxed binding maps kebab-case keys onto these fields, so
 * initial-size sets initialSize and config-location sets configLocation. Connection fields stay
 * null when unset. The three pool sizes start at Druid's own defaults, so they fall back to those
 * values when omitted.
 */
package cn.obvario.store.datasource;

import com.alibaba.druid.pool.DruidAbstractDataSource;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据源配置 leyekeji.store.datasource.*
 */
@ConfigurationProperties(prefix = "leyekeji.store.datasource")
public class DataSourceProperties {

    private String url;

    /**
     * Boxed Integer, so an absent setting stays null rather than becoming 0.
     */
    private Integer port;

    private String database;

    private String username;

    private String password;

    /**
     * A value of at least 1 makes the pool open connections while it starts.
     */
    private int initialSize = DruidAbstractDataSource.DEFAULT_INITIAL_SIZE;

    private int minIdle = DruidAbstractDataSource.DEFAULT_MIN_IDLE;

    private int maxActive = DruidAbstractDataSource.DEFAULT_MAX_ACTIVE_SIZE;

    private String testSql;

    /**
     * The test points this at a MyBatis config file on the classpath. When it is unset, the
     * session factory has no mapped statements.
     */
    private String configLocation;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getInitialSize() {
        return initialSize;
    }

    public void setInitialSize(int initialSize) {
        this.initialSize = initialSize;
    }

    public int getMinIdle() {
        return minIdle;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }

    public int getMaxActive() {
        return maxActive;
    }

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public String getTestSql() {
        return testSql;
    }

    public void setTestSql(String testSql) {
        this.testSql = testSql;
    }

    public String getConfigLocation() {
        return configLocation;
    }

    public void setConfigLocation(String configLocation) {
        this.configLocation = configLocation;
    }
}
