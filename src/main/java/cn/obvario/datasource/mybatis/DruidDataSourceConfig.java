/*
 * Builds the application's primary Druid connection pool from the bound DataSourceProperties, then
 * a MyBatis SqlSessionFactory over the injected DataSource. When the open flag is not "true", an
 * unconfigured pool is returned and no connection is attempted. Otherwise the username and
 * password are checked, the pool is configured for MySQL, and one test connection is opened. Any
 * failed check or test connection ends the JVM with status -1.
 */
package cn.obvario.datasource.mybatis;

import cn.obvario.datasource.DataSourceProperties;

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

@Configuration
@EnableConfigurationProperties({ DataSourceProperties.class })
public class DruidDataSourceConfig {
	
	private Logger logger = Logger.getLogger(this.getClass().getName());

	private static final String DEFAULT_CONFIG_LOCATION = "application-mybatis-config.xml";
	
	private static final String OPEN = "true";

	@Autowired
	private DataSourceProperties dataSourceProperties;

	@Bean
	@Primary
	public DruidDataSource dataSource() {
		DruidDataSource datasource = new DruidDataSource();
		// The comparison is null-safe and ignores case, so a missing open property counts as
		// disabled and "TRUE" counts as enabled.
		if(!StringUtils.equalsIgnoreCase(dataSourceProperties.getOpen(), OPEN)) {
			logger.warning("数据库未启用,如需启用,请设置 ly.store.datasource.open = true ,并配置必填参数 ");
			return new DruidDataSource();
		}
		
		//参数检查
		String exitMsg = null;
		if (StringUtils.isBlank(dataSourceProperties.getUsername())) {
			exitMsg  = "ly.store.datasource.username 必填";
			logger.warning("用户名必填。如无需数据源,请设置ly.store.datasource.open = false");
		} else if (StringUtils.isBlank(dataSourceProperties.getPassword())) {
			exitMsg  = "ly.store.datasource.password 必填";
		} else if (StringUtils.isBlank(dataSourceProperties.getPassword())) {
			exitMsg  = "ly.store.datasource.password.mapper-locations必填";
		} 
		
		// Only the first failing check sets exitMsg, and any message stops the process before the
		// pool is configured.
		if(StringUtils.isNotBlank(exitMsg)) {
			logger.warning("数据库连接失败:"+exitMsg+". 若无需数据源,请设置ly.store.datasource.open = false");
			System.exit(-1);
		}
		try {
			String prefix = "jdbc:mysql://";
			String suffix = "?zeroDateTimeBehavior=convertToNull&serverTimezone=GMT%2B8&allowMultiQueries=true&useAffectedRows=true";
			//创建数据源
			final String url  = prefix+dataSourceProperties.getUrl()+suffix;
			datasource.setUrl(url);
			datasource.setUsername(dataSourceProperties.getUsername());
			datasource.setPassword(dataSourceProperties.getPassword());
			datasource.setDriverClassName("com.mysql.cj.jdbc.Driver");
			// configuration
			datasource.setInitialSize(dataSourceProperties.getInitialSize());
			datasource.setMinIdle(dataSourceProperties.getMinIdle());
			datasource.setMaxActive(dataSourceProperties.getMaxActive());
			// Callers wait up to 60 s for a connection. The evictor runs every 60 s and may drop
			// connections idle for 5 minutes.
			datasource.setMaxWait(60000);
			datasource.setTimeBetweenEvictionRunsMillis(60000);
			datasource.setMinEvictableIdleTimeMillis(300000);
			datasource.setValidationQuery(dataSourceProperties.getTestSql());
			// Idle connections are validated with the testSql query, while borrow and return skip
			// validation.
			datasource.setTestWhileIdle(true);
			datasource.setTestOnBorrow(false);
			datasource.setTestOnReturn(false);
			datasource.setLogAbandoned(true);
			datasource.setFilters("stat,wall");
		} catch (Exception e) {
			// Setup errors are only logged here, so the test connection below is what stops
			// startup.
			logger.warning("数据库连接发生错误,请检查配置"+e.getMessage());
		}
		this.checkDataSource(datasource);
		return datasource;
	}
	
	
	
	
	/***
	 * 数据源快速检查
	 * @param datasource
	 */
	private void checkDataSource(DruidDataSource datasource) {
		// 检查数据源
		Connection connection = null;
		try {
			// Druid initialises the pool on its first getConnection, so a bad URL, bad credentials
			// or an unreachable server fail here.
			connection = datasource.getConnection();
		} catch (Exception e) {
			logger.warning("数据库连接发生错误,请检查配置. 若无需数据源,请设置ly.store.datasource.open = false");
			e.printStackTrace();
			System.exit(-1);
		} finally {
			if (connection != null) {
				try {
					// Closing hands the test connection back to the pool.
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
					System.exit(-1);
				}
			}
		}
		logger.warning("数据源=>"+dataSourceProperties.getUrl()+"连接成功");
	}

	@Bean
	public SqlSessionFactory sqlSessionFactory(DataSource ds) throws Exception {
		SqlSessionFactoryBean sqlSessionFactoryBean = new SqlSessionFactoryBean();
		sqlSessionFactoryBean.setDataSource(ds);
		PathMatchingResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();

		String configLocation = dataSourceProperties.getConfigLocation();
		// A blank configLocation falls back to application-mybatis-config.xml, which is resolved
		// as a single resource.
		if (StringUtils.isBlank(configLocation)) {
			configLocation = DEFAULT_CONFIG_LOCATION;
		}
		String mapperLocations = dataSourceProperties.getMapperLocations();
		if (StringUtils.isBlank(mapperLocations)) {
			// The classpath*: pattern searches every classpath root for files ending in Mapper.xml
			// at the root level.
			mapperLocations = "classpath*:*Mapper.xml";
		}
		//xml映射配置文件
		sqlSessionFactoryBean.setConfigLocation(resourcePatternResolver.getResource(configLocation));
		//mybatis的xml SQL映射文件
		sqlSessionFactoryBean.setMapperLocations(resourcePatternResolver.getResources(mapperLocations));
		// getObject builds the factory from the data source, config file and mapper files set
		// above.
		return sqlSessionFactoryBean.getObject();
	}

}
