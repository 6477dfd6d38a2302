/*
 * Picks an HTTP or HTTPS proxy for each crawl request and hands it to the subclass's two-argument
 * crawl. config reads the useProxy and exclusiveProxy plugin flags. The one-argument crawl decodes
 * the request's raw bytes into a SimpleVO. When an area or ISP is given, it takes a proxy from a
 * queue named after their hex forms, refilling that queue from the database when it is empty;
 * otherwise it uses the shared pool or a random alive entry of the exclusive pool. Exceptions
 * other than CrawlingException are logged and rethrown as REMOTE_ERROR.
 */
package com.jk39.crawlingengine.core;

import com.jk39.crawlingengine.booter.Configuration;
import com.jk39.crawlingengine.booter.CrawlingException;
import com.jk39.crawlingengine.booter.CrawlingResultCode;
import com.jk39.crawlingengine.resource.DatabaseHelper;
import com.jk39.crawlingengine.resource.QueueHelper;
import com.galroren.serialization.protobuf.ProtoEntity;
import com.galroren.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;

/**
 * all subclasses shall support Java's multi-thread program, different thread inst;
 * as every subclass object maybe used as Thread instance 
 * @see PluginAbst
 */
public abstract class HttpProxyCrawlingProviderBase extends CrawlingProviderBase {
	
	public static final String HTTP_PROXY_SETTING_QUEUE_NAME = "ce_http_proxy_pool";
	public static final String HTTPS_PROXY_SETTING_QUEUE_NAME = "ce_https_proxy_pool";
	/**
	 * The two %s slots take the toHexStr forms of the target area and ISP.
	 */
	public static final String HTTP_PROXY_SETTING_QUEUE_NAME_FMT = "ce_http_proxy_pool.%s.%s";
	public static final String HTTPS_PROXY_SETTING_QUEUE_NAME_FMT = "ce_https_proxy_pool.%s.%s";
	/**
	 * The exclusive pool has one name for both HTTP and HTTPS, and fetchOneAlive reads it in full.
	 */
	public static final String HTTP_PROXY_SETTING_QUEUE_EX_NAME = "ce_http_proxy_pool_ex";
	
	/**
	 * Stays false unless config sets it, and then crawl passes a null proxy to the subclass.
	 */
	protected boolean useProxy;
	protected boolean exclusiveProxy = false;
	/**
	 * Starts false here; when true, the queues and database lookups use their HTTPS variants.
	 */
	protected boolean isHttps = false;
	
	@Override
	public void config(Properties conf) throws CrawlingException {
		super.config(conf);
		// Boolean.parseBoolean maps a missing value to false, while an exception from the lookup
		// is swallowed and leaves the field unchanged.
		try {
			useProxy = Boolean.parseBoolean(Configuration.getPluginConf(this.deployName, "useProxy"));
		} catch (Exception e) {}
		try {
			exclusiveProxy = Boolean.parseBoolean(Configuration.getPluginConf(this.deployName, "exclusiveProxy"));
		} catch (Exception e) {}
	}

	public abstract boolean crawl(CrawlingContext ctx, HttpProxySetting proxy) throws CrawlingException;
	
	/** inherited method, shall NOT add "Synchronized" or "Lock", this method
	 * will be called by multiple Thread at same time*/
	@Override
	public boolean crawl(CrawlingContext ctx) throws CrawlingException {
		try {
			HttpProxySetting proxy = new HttpProxySetting();
			if(useProxy){
				SimpleVO vo = new SimpleVO();
				// The request's raw bytes carry the target area and ISP that decide which pool is
				// used.
				ProtoEntity.parseFrom(vo, ctx.getRawData());
				/** firstly use vo information to fetch proxies
				 *  secondly fetch proxies from queue pool*/
				if(StringUtils.isNotEmpty(vo.getTargetArea()) || StringUtils.isNotEmpty(vo.getTargetIsp())){
					// For example, area "AB" with an empty ISP gives "ce_http_proxy_pool.4142.".
					String queueName = String.format(isHttps ? HTTPS_PROXY_SETTING_QUEUE_NAME_FMT : HTTP_PROXY_SETTING_QUEUE_NAME_FMT, toHexStr(vo.getTargetArea()), toHexStr(vo.getTargetIsp()));
					proxy = QueueHelper.popAndPushEntity(proxy, queueName);
					// null means this area/ISP queue had nothing to give, so it is rebuilt from
					// the database.
					if(proxy == null){
						List<HttpProxySetting> settings = isHttps ? DatabaseHelper.getHttpsProxies(vo.getTargetArea(), vo.getTargetIsp()) : DatabaseHelper.getProxies(vo.getTargetArea(), vo.getTargetIsp());
						// With no matching proxies the subclass is never called and the crawl
						// reports false.
						if(settings.size() <= 0)
							return false;
						List<ProtoEntity> settingsTemp = new ArrayList<ProtoEntity>();
						// The loop leaves proxy set to the last setting in the list, which this
						// request uses, while every setting goes into the queue.
						for (HttpProxySetting setting : settings) {
							proxy = setting;
							settingsTemp.add(setting);
						}
						QueueHelper.pushEntityBatch(queueName, settingsTemp);
						// The expiry grows with the pool size: four proxies give 90 * 4 = 360.
						QueueHelper.expireQueue(queueName, 90 * settings.size());
					}
				} else {
					// The exclusive pool ignores isHttps and the area/ISP fields.
					if(exclusiveProxy)
						proxy = fetchOneAlive(HTTP_PROXY_SETTING_QUEUE_EX_NAME);
					else 
						if(isHttps)
							proxy = QueueHelper.popAndPushEntity(proxy, HTTPS_PROXY_SETTING_QUEUE_NAME);
						else
							proxy = QueueHelper.popAndPushEntity(proxy, HTTP_PROXY_SETTING_QUEUE_NAME);
				}
			} else {
				// A null proxy tells the subclass that no proxy is wanted.
				proxy = null;
			}
			return crawl(ctx, /** keep null parameter for situation that Ip is not needed */proxy);
		} catch (CrawlingException ce) {
			// Rethrown unchanged so its own result code survives instead of being replaced by
			// REMOTE_ERROR.
			throw ce;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new CrawlingException(CrawlingResultCode.REMOTE_ERROR.intValue(), "Err.", e);
		}
	}

	/**
	 * Decodes every entry of the queue, keeps those whose regTs is positive, and returns one of
	 * them at random. It returns null when the queue is empty or none of its entries is alive.
	 */
	private HttpProxySetting fetchOneAlive(String queueExName) throws Exception {
		List<byte[]> dataList = QueueHelper.queueAll(queueExName);
		if(dataList == null || dataList.size() == 0)
			return null;
		List<HttpProxySetting> aliveList = new ArrayList<HttpProxySetting>();
		for (byte[] data : dataList) {
			HttpProxySetting setting = new HttpProxySetting();
			ProtoEntity.parseFrom(setting, data);
			if(setting.getRegTs() > 0)
				aliveList.add(setting);
		}
		if(aliveList.size() > 0)
			return aliveList.get(new Random(System.currentTimeMillis()).nextInt(aliveList.size()));
		else
			return null;
	}
	
	/**
	 * Turns each byte of the string, in the default charset, into hex and uppercases the result;
	 * null gives null.
	 */
	private String toHexStr(String str){
		if(str == null)
			return str;
		byte[] bt = str.getBytes();
		String hex = "";
		for (int i = 0; i < bt.length; i++) {
			String hexShort = Integer.toHexString(bt[i]);
			// Negative bytes widen to values like "ffffffc3", so only the last two digits are
			// kept. A byte below 16 yields a single digit; for example, 10 gives "a".
			hexShort = hexShort.length() > 2 ? hexShort.substring(hexShort.length() - 2) : hexShort;
			hex += hexShort;
		}
		return hex.toUpperCase();
	}
}
