/*
 * Wraps the central database used for proxy records and dial logs. init reads connection-pool
 * settings from Configuration, opens the database named by MAIN_DATABASE_NAME and starts a fixed
 * pool of write threads; both are kept in static fields shared by every method, so init must run
 * before any other call. The getters run a SELECT, map the first four columns of each row into an
 * HttpProxySetting and return the list, logging SQLException instead of throwing. writeProxy and
 * updateProxyState hand their statements to the thread pool, while writeExclusiveProxy and logDial
 * run on the caller's thread.
 */
package com.jk39.crawlingengine.resource;

import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.core.HttpProxySetting;
import com.galroren.database.DataReader;
import com.galroren.database.Database;
import com.galroren.database.DatabaseManager;
import com.galroren.initialization.InitialLock;
import com.galroren.initialization.Initializer;
import com.galroren.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据管理
 * 
 */
public class DatabaseHelper {

	private final static Logger LOGGER = LoggerFactory.getLogger(DatabaseHelper.class);

	public final static String MAIN_DATABASE_NAME = "cedb"; // 中心数据库

	/**
	 * Size of the pool created in init; with two threads, writes submitted by writeProxy and
	 * updateProxyState may run at the same time and finish in a different order from the one they
	 * were submitted in.
	 */
	private static int DB_WRITE_ASYNC_THREADS = 2; // 异步写数据库线程数

	private static InitialLock lock = new InitialLock();

	/**
	 * Assigned in init and used by every query and write method without a null check.
	 */
	private static Database db;

	/**
	 * Serves only writeProxy and updateProxyState.
	 */
	private static ExecutorService executorWriteAsync;

	@Initializer
	public static void init() {
		lock.doInit(new Runnable() {

			public void run() {
				// 当没有配置数据库时，这些代码将全部屏蔽
				if (StringUtils.isEmpty(Configuration.getMain("driverClass"))) {
					return;
				}

				// 初始化数据库连接池
				Properties props = new Properties();
				// Properties rejects null values, so once driverClass is set every key read below
				// must exist in the main configuration, or setProperty throws NullPointerException
				// and init fails.
				props.setProperty("DriverClass", Configuration.getMain("driverClass"));
				props.setProperty("JdbcUrl", Configuration.getMain("jdbcUrl"));

				props.setProperty("user", Configuration.getMain("user"));
				props.setProperty("password", Configuration.getMain("password"));
				props.setProperty("maxIdleTime", Configuration.getMain("maxIdleTime"));
				props.setProperty("initialPoolSize", Configuration.getMain("initialPoolSize"));
				props.setProperty("minPoolSize", Configuration.getMain("minPoolSize"));
				props.setProperty("idleConnectionTestPeriod", Configuration.getMain("idleConnectionTestPeriod"));
				props.setProperty("unreturnedConnectionTimeout", Configuration.getMain("unreturnedConnectionTimeout"));
				props.setProperty("maxPoolSize", Configuration.getMain("maxPoolSize"));
				db = DatabaseManager.getDatabase(MAIN_DATABASE_NAME, props);

				// 异步数据写入线程
				executorWriteAsync = Executors.newFixedThreadPool(DB_WRITE_ASYNC_THREADS);
			}
		});
	}

	/**
	 * 转义拼入SQL字符串字面量的值
	 */
	private static String escapeSql(String value) {
		// Backslashes are doubled first, then each single quote becomes two, so a'b\c becomes
		// a''b\\c inside the quoted literal.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	// 拨号代理配置

	/**
	 * 获取拨号代理配置
	 * 
	 * @param area
	 *            地区
	 * @param carrier
	 *            运营商
	 */
	public static List<HttpProxySetting> getProxies(String area, String carrier) {
		DataReader reader = null;
		List<HttpProxySetting> proxies = new ArrayList<HttpProxySetting>();
		try {
			// A null or empty filter becomes an empty string, which turns the pattern into '%%'
			// and matches every non-null value of the column.
			if (StringUtils.isEmpty(area)) {
				area = "";
			}
			if (StringUtils.isEmpty(carrier)) {
				carrier = "";
			}
			// Matches substrings of area and carrier, keeps only rows with state exactly 1, and
			// lists the newest logdt first.
			reader = db.executeReader(
					"SELECT ip, port, publicip, area FROM ce_proxy WHERE state = 1 AND area LIKE '%" + escapeSql(area) + "%' AND carrier LIKE '%" + escapeSql(carrier) + "%' ORDER BY logdt DESC");
			// Columns are read by 1-based position in SELECT order; if a SQLException occurs
			// mid-read, the rows collected so far are still returned.
			while (reader.read()) {
				HttpProxySetting vo = new HttpProxySetting();
				vo.setIp(reader.getString(1));
				vo.setPort(reader.getInt(2));
				vo.setPublicIp(reader.getString(3));
				vo.setArea(reader.getString(4));
				proxies.add(vo);
			}
		} catch (SQLException e) {
			LOGGER.error("getProxies err.", e);
		} finally {
			// reader stays null when executeReader throws, so the close is guarded.
			if (reader != null) {
				reader.close();
			}
		}
		return proxies;
	}
	
	/**
	 * 获取拨号代理配置
	 * 
	 * @param area
	 *            地区
	 * @param carrier
	 *            运营商
	 */
	public static List<HttpProxySetting> getHttpsProxies(String area, String carrier) {
		DataReader reader = null;
		List<HttpProxySetting> proxies = new ArrayList<HttpProxySetting>();
		try {
			if (StringUtils.isEmpty(area)) {
				area = "";
			}
			if (StringUtils.isEmpty(carrier)) {
				carrier = "";
			}
			// Same filter and order as getProxies, plus https = 1.
			reader = db.executeReader(
					"SELECT ip, port, publicip, area FROM ce_proxy WHERE state = 1 AND https = 1 AND area LIKE '%" + escapeSql(area) + "%' AND carrier LIKE '%" + escapeSql(carrier) + "%' ORDER BY logdt DESC");
			while (reader.read()) {
				HttpProxySetting vo = new HttpProxySetting();
				vo.setIp(reader.getString(1));
				vo.setPort(reader.getInt(2));
				vo.setPublicIp(reader.getString(3));
				vo.setArea(reader.getString(4));
				proxies.add(vo);
			}
		} catch (SQLException e) {
			LOGGER.error("getHttpsProxies err.", e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return proxies;
	}

	/**
	 * 获取所有拨号代理配置
	 * 
	 */
	public static List<HttpProxySetting> getAllProxies() {
		DataReader reader = null;
		List<HttpProxySetting> proxies = new ArrayList<HttpProxySetting>();
		try {
			// No state, https or area filter: every row in ce_proxy is returned, newest logdt
			// first.
			reader = db.executeReader(
					"SELECT ip, port, publicip, area FROM ce_proxy ORDER BY logdt DESC");
			while (reader.read()) {
				HttpProxySetting vo = new HttpProxySetting();
				vo.setIp(reader.getString(1));
				vo.setPort(reader.getInt(2));
				vo.setPublicIp(reader.getString(3));
				vo.setArea(reader.getString(4));
				proxies.add(vo);
			}
		} catch (SQLException e) {
			LOGGER.error("getAllProxies err.", e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return proxies;
	}

	/**
	 * 
	 * @param ip 代理ip
	 * @param port 代理端口
	 * @param publicIp 公网ip
	 * @param area 地区
	 * @param carrier 运营商
	 * @param https https是否可用
	 * @param state 状态
	 * @param fromTag 标签
	 */
	public static void writeProxy(final String ip, final int port, final String publicIp, final String area, final String carrier, final int https, final int state, final String fromTag) {
		// Returns before the row is written, and SQL errors are only logged.
		executorWriteAsync.submit(new Runnable() {

			@Override
			public void run() {
				try {
					// When the insert hits an existing unique key, only publicip, https and state
					// are overwritten, and area, carrier and fromtag keep their stored values; the
					// last three arguments bind the UPDATE placeholders.
					db.executeNonQuery("INSERT INTO ce_proxy (ip, port, publicip, area, carrier, https, state, fromtag) VALUES(?,?,?,?,?,?,?,?) ON DUPLICATE KEY UPDATE publicip = ?,https = ?,state = ?", ip, port, publicIp, area, carrier, https, state, fromTag, publicIp, https, state);
				} catch (SQLException e) {
					LOGGER.error("writeProxy err.", e);
				}
			}
		});
	}

	public static void updateProxyState(final String ip, final int port, final int state) {
		// Queued like writeProxy, so the caller gets no result; if no row matches ip and port,
		// nothing changes and nothing is logged.
		executorWriteAsync.submit(new Runnable() {

			@Override
			public void run() {
				try {
					db.executeNonQuery("UPDATE ce_proxy SET state = ? WHERE ip = ? AND port = ?", state, ip, port);
				} catch (SQLException e) {
					LOGGER.error("updateProxyState err.", e);
				}
			}
		});
	}

	/**
	 * 写排他代理
	 * 
	 */
	public static void writeExclusiveProxy(final String ip, final int port, final String publicIp, final String area, final String carrier, final long state) {
		try {
			// Runs on the caller's thread, unlike writeProxy; a duplicate key overwrites publicip,
			// area, carrier and state.
			db.executeNonQuery("INSERT INTO ce_proxy_ex (ip, port, publicip, area, carrier, state) VALUES(?,?,?,?,?,?) ON DUPLICATE KEY UPDATE publicip = ?, area = ?, carrier = ?, state = ?", ip, port, publicIp, area, carrier, state, publicIp, area, carrier, state);
		} catch (SQLException e) {
			LOGGER.error("writeExclusiveProxy err.", e);
		}
	}

	/**
	 * 获取排他代理配置
	 */
	public static List<HttpProxySetting> getExclusiveProxies() {
		DataReader reader = null;
		List<HttpProxySetting> proxies = new ArrayList<HttpProxySetting>();
		try {
			// Any positive state counts here, whereas getProxies requires state to be exactly 1.
			reader = db.executeReader("SELECT ip, port, publicip, area FROM ce_proxy_ex WHERE state > 0 ORDER BY logdt DESC");
			while (reader.read()) {
				HttpProxySetting vo = new HttpProxySetting();
				vo.setIp(reader.getString(1));
				vo.setPort(reader.getInt(2));
				vo.setPublicIp(reader.getString(3));
				vo.setArea(reader.getString(4));
				proxies.add(vo);
			}
		} catch (SQLException e) {
			LOGGER.error("getExclusiveProxies err.", e);
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return proxies;
	}

	// 拨号日志

	/**
	 * 写入拨号效果数据
	 * 
	 * @param ip
	 *            代理IP地址
	 * @param dialMs
	 *            拨号耗时，毫秒
	 * @param tag
	 *            标签 "区域"
	 */
	public static void logDial(final String ip, final String publicIp, final int dialMs, final String tag) {
		try {
			// logdt comes from the database server's NOW(), not from the caller's clock.
			db.executeNonQuery("INSERT INTO ce_dial_log (ip, publicip, dialms, tag, logdt) VALUES(?,?,?,?,NOW())", ip, publicIp, dialMs, tag);
		} catch (SQLException e) {
			LOGGER.error("logDial err.", e);
		}
	}

}
