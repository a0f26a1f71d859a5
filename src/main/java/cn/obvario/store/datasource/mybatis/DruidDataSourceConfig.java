/*
 * Builds a MySQL Druid connection pool from the bound DataSourceProperties and a MyBatis
 * SqlSessionFactory on top of it. dataSource() is marked primary, so it is the pool injected
 * wherever a DataSource is requested, including sqlSessionFactory's parameter, which makes Spring
 * create and check the pool first. Startup stops the whole process if a required property is blank
 * or the first test connection fails.
 */
package cn.obvario.store.datasource.mybatis;

import cn.obvario.store.datasource.DataSourceProperties;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 总连接池
 */
@Configuration
@EnableConfigurationProperties(value = {DataSourceProperties.class})
class DruidDataSourceConfig {

    // Every message from this class, including the success notice, is logged at WARNING level.
    private Logger logger = Logger.getLogger("StoreDruidDataSourceConfig");

    // Has no resource prefix, so the resolver looks it up relative to the classpath.
    private static final String DEFAULT_CONFIG_LOCATION = "application-mybatis-config.xml";

    @Autowired
    private DataSourceProperties dataSourceProperties;

    /**
     * 注入数据源Bean 此处添加@Primary注解),自动使用该数据源取代底层的数据源
     */
    @Bean
    @Primary
    public DruidDataSource dataSource() {
        String exitMsg = null;
        // Checks run in the order url, port, database, username, password, and only the first gap
        // is reported; with both port and password unset, only the port message is logged.
        if (StringUtils.isBlank(dataSourceProperties.getUrl())) {
            exitMsg = "请配置leyekeji.store.datasource.url";
        } else if (null == dataSourceProperties.getPort()) {
            exitMsg = "请配置leyekeji.store.datasource.port ";
        } else if (StringUtils.isBlank(dataSourceProperties.getDatabase())) {
            exitMsg = "请配置leyekeji.store.datasource.database ";
        } else if (StringUtils.isBlank(dataSourceProperties.getUsername())) {
            exitMsg = "请配置leyekeji.store.datasource.username ";
        } else if (StringUtils.isBlank(dataSourceProperties.getPassword())) {
            exitMsg = "请配置leyekeji.store.datasource.password";
        }
        if (StringUtils.isNotBlank(exitMsg)) {
            logger.warning("数据库连接被拒绝 " + exitMsg + " 如无需数据源,请移除store.datasource引用");
            // Ends the JVM with status -1 instead of throwing, so Spring never sees a bean
            // creation failure.
            System.exit(-1);
        }
        DruidDataSource datasource = new DruidDataSource();
        try {
            String prefix = "jdbc:mysql://";
            String suffix = "?zeroDateTimeBehavior=convertToNull&serverTimezone=GMT%2B8&allowMultiQueries=true&useAffectedRows=true";
            String url = prefix + dataSourceProperties.getUrl() + ":" + dataSourceProperties.getPort() + "/" + dataSourceProperties.getDatabase() + suffix;
            datasource.setUrl(url);
            datasource.setUsername(dataSourceProperties.getUsername());
            datasource.setPassword(dataSourceProperties.getPassword());
            datasource.setDriverClassName("com.mysql.cj.jdbc.Driver");
            //configuration
            datasource.setInitialSize(dataSourceProperties.getInitialSize());
            datasource.setMinIdle(dataSourceProperties.getMinIdle());
            datasource.setMaxActive(dataSourceProperties.getMaxActive());
            // Values are in milliseconds: a borrower waits at most 60 s, the evictor runs every 60
            // s, and a connection idle for 5 minutes or more can be evicted.
            datasource.setMaxWait(60000);
            datasource.setTimeBetweenEvictionRunsMillis(60000);
            datasource.setMinEvictableIdleTimeMillis(300000);
            //测试语句
            datasource.setValidationQuery(dataSourceProperties.getTestSql());
            // The test query runs only on idle connections, not on each borrow or return, which
            // saves a round trip per checkout.
            datasource.setTestWhileIdle(true);
            datasource.setTestOnBorrow(false);
            datasource.setTestOnReturn(false);
            datasource.setLogAbandoned(true);
            // 配置监控统计拦截的filters
            datasource.setFilters("stat,wall");
        } catch (Exception e) {
            // Configuration errors are only logged here; the connection attempt in checkDataSource
            // then decides whether startup continues.
            logger.warning("数据库连接发生错误,请检查配置" + e.getMessage());
        }
        checkDataSource(datasource);
        return datasource;
    }

    /**
     * 检测数据库是否能连接上
     */
    private void checkDataSource(DruidDataSource datasource) {
        Connection connection = null;
        try {
            // The first getConnection call on a Druid pool also initializes it, so a bad URL or
            // bad credentials show up here.
            connection = datasource.getConnection();
        } catch (Exception e) {
            logger.warning("数据库连接发生错误,请检查配置. 若无需数据库,请设置ly.store.datasource.open = false");
            e.printStackTrace();
            System.exit(-1);
        } finally {
            if (connection != null) {
                try {
                    // The probe connection is released at once; a failure while closing also ends
                    // the process.
                    connection.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                    System.exit(-1);
                }
            }
        }
        // Reached only after a successful connection, because every failure path above exits.
        logger.warning("数据库=>" + dataSourceProperties.getUrl() + "连接成功");
    }

    /**
     * 创建SqlSessionFactory
     */
    @Bean
    public SqlSessionFactory sqlSessionFactory(DataSource ds) throws Exception {
        SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
        sqlSessionFactoryBean.setDataSource(ds);
        PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
        String configLocation = dataSourceProperties.getConfigLocation();
        // A null or blank configured location falls back to the default file.
        if (StringUtils.isBlank(configLocation)) {
            configLocation = DEFAULT_CONFIG_LOCATION;
        }
        sqlSessionFactoryBean.setConfigLocation(resourcePatternResolver.getResource(configLocation));
        // getObject builds the factory from the parsed config file; a missing or malformed file
        // surfaces as an exception that fails context startup.
        return sqlSessionFactoryBean.getObject();
    }


}
