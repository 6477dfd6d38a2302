/*
 * Holds the engine's settings in one static Properties that intialize loads from a file; it must
 * run before any getter, or properties is still null. Getters build keys as ce.main.<key> or
 * ce.plugin.<plugin>.<suffix> and return raw strings. Separate helpers parse ints, booleans and
 * lists split on '|' or ':'. A missing or unreadable file is only logged, so the process keeps
 * running and lookups return null for keys that were not loaded.
 */
package com.jk39.crawlingengine.booter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * funcation: 配置文件读取类
 */
public class Configuration {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(Configuration.class);

    private static Properties properties;

    /**
     * Both are regex patterns for String.split, hence the escapes. For example, 'a:1|b:2' splits
     * on the first into 'a:1' and 'b:2', and each of those splits on the second into a name and a
     * value.
     */
    private static final String CONF_ARRAY_ONE_TOKEN = "\\|";
    private static final String CONF_ARRAY_TWO_TOKEN = "\\:";
    private static final String CONF_PREFIX = "ce.";
    private static final String CONF_TYPE_MAIN_FMT = "ce.main.%s";
    private static final String CONF_TYPE_PLUGIN_FMT = "ce.plugin.%s.";

    /**
     * 函数功能:读取给定路径的配置文件。
     * 
     * @param confFile
     */
    public static void intialize(String confFile) {
        properties = new Properties();
        // try-with-resources closes the stream even when load throws.
        try (FileInputStream in = new FileInputStream(confFile)) {
            properties.load(in);
        } catch (FileNotFoundException ex) {
            LOGGER.error(ex.getMessage(), ex);
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /**
     * 函数功能：将配置值转为整形返回。
     * 
     * @param confValue
     * @return
     */
    public static int getInteger(String confValue) {
        // Throws NumberFormatException for null or non-numeric text, such as the result of a
        // lookup for a missing key.
        return Integer.parseInt(confValue);
    }

    /**
     * 函数功能：将配置值转为布尔型返回。
     * 
     * @param confValue
     * @return
     */
    public static boolean getBoolean(String confValue) {
        // Never throws: only 'true' in any case gives true, and null or any other text gives
        // false.
        return Boolean.parseBoolean(confValue);
    }

    /**
     * 函数功能：将配置值按照竖线格式进行切分，返回。
     * 
     * @param confValue
     * @return
     */
    public static String[] getArrayOne(String confValue) {
        // Throws NullPointerException on null. String.split drops trailing empty pieces, so 'a|b|'
        // yields two elements.
        return confValue.split(CONF_ARRAY_ONE_TOKEN);
    }

    /**
     * 函数功能：将配置值按照冒号：格式进行切分，返回。
     * 
     * @param confValue
     * @return
     */
    public static String[] getArrayTwo(String confValue) {
        return confValue.split(CONF_ARRAY_TWO_TOKEN);
    }

    /**
     * 函数功能：返回配置文件读取的全部属性。
     * 
     * @return
     */
    public static Properties getRawConfig() {
        return properties;
    }

    /**
     * 函数功能：取出配置文件中的ce.main.key。
     * 
     * @param key
     * @return
     */
    public static String getMain(String key) {
        // For example, getMain("queueHosts") reads the property ce.main.queueHosts.
        return properties.getProperty(String.format(CONF_TYPE_MAIN_FMT, key));
    }

    /**
     * 函数功能：取出配置文件中的ce.main.deployPlugins，以字符串形式返回。
     * 
     * @return
     */
    public static String getDeployPlugins() {
        return getMain("deployPlugins");
    }

    /**
     * 函数功能:取出配置文件中的ce.main.queueHosts，以字符串形式返回。
     * 
     * @return
     */
    public static String getQueueHostConf() {
        return getMain("queueHosts");
    }

    /**
     * 函数功能:取出配置文件中的ce.main.cacheHosts，以字符串形式返回。
     * 
     * @return
     */
    public static String getCacheHostConf() {
        return getMain("cacheHosts");
    }

    /**
     * 函数功能：取出配置文件中的ce.plugin中的className，以字符串形式返回。
     * 
     * @return
     */
    public static String getPluginClassName(String plugin) {
        // The plugin format already ends with a dot, so plugin 'x' becomes the key
        // ce.plugin.x.className.
        return properties.getProperty(String.format(CONF_TYPE_PLUGIN_FMT,
                plugin) + "className");
    }

    /**
     * 函数功能：取出配置文件中的ce.plugin中的 intervalInSeconds，以字符串形式返回。
     * 
     * @return
     */
    public static String getPluginIntervalInSeconds(String plugin) {
        return properties.getProperty(String.format(CONF_TYPE_PLUGIN_FMT,
                plugin) + "intervalInSeconds");
    }

    /**
     * 函数功能:取出配置文件中的ce.plugin中的queueName，并以字符串形式返回。
     * 
     * @return
     */
    public static String getPluginQueueName(String plugin) {
        return properties.getProperty(String.format(CONF_TYPE_PLUGIN_FMT,
                plugin) + "queueName");
    }

    /**
     * 函数功能：取出配置文件中的ce.plugin中的 plugin+Key。
     * 
     * @param plugin
     * @return
     */
    public static String getPluginConf(String plugin, String key) {
        // Generic form of the plugin getters above: ce.plugin.<plugin>. followed by key as given.
        return properties
                .getProperty(String.format(CONF_TYPE_PLUGIN_FMT, plugin) + key);
    }
}
