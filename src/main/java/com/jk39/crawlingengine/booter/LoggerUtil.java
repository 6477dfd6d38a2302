package com.jk39.crawlingengine.booter;

import com.galroren.initialization.Initializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

/**
 * 日志工具。
 * 
 *
 */
public class LoggerUtil {

	/** The Constant CONFIG_ROOT. */
	public static final String CONFIG_ROOT = System.getProperty("user.dir")+ File.separator;	

	 /**
     * 初始化日志参数。
     * 
     * @throws FileNotFoundException If the named file does not exist, is a directory rather than a regular file,
     *                               or for some other reason cannot be opened for reading.
     * @throws IOException           If an I/O error occurred
     */
        @Initializer
    public static void init() throws IOException
    {
    	// 将参数读入，然后放入Properties类的实例中。
        Properties properties = new Properties(); 
        //实例化一个输入流。
        try (FileInputStream in = new FileInputStream(CONFIG_ROOT+"log4j.properties")) {
            // 输入流的载入。
            properties.load(in);
        }
        //取出参数。
        String logFileName = properties.getProperty("log4j.appender.logfile.file");
        // 日志文件名追加服务名和进程id
        properties.setProperty("log4j.appender.logfile.file", String.format("%s-%s-%s", logFileName, ServiceVar.serviceName, getPid()));
        //实例化一个日志配置对象。将参数放入给对象中。
        PropertyConfigurator.configure(properties);
    }
    // 函数功能：获得当前进程id。
    private static int getPid() {
        // The pid returned here becomes the last part of the log file name: file ce.log, service
        // ce, pid 4321 gives ce.log-ce-4321.
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        // Expected form is pid@host, e.g. "4321@node" gives 4321.
        String name = runtime.getName();
        try {
            return Integer.parseInt(name.substring(0, name.indexOf('@')));
        }
        catch (Exception e) {
            // A name without a leading numeric part before '@' yields -1, which then appears in
            // the log file name.
            return -1;
        }
    }
}
