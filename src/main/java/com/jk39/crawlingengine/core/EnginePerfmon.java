/*
 * Declares the performance counter categories the engine reports and gives static lookups that
 * return one counter per deployment name. initialize asks PerformanceCounterFactory once for each
 * of the six holder classes before any named lookup. Each holder carries one SmartCounter field,
 * marked with its category and counter name; a lookup asks the factory for the holder under a name
 * and returns that field. The shown code never calls the holders' setters, so the returned counter
 * is whatever the factory-supplied holder carries. NUMBER counters are bumped with increase(),
 * while the TRANSACTION counter is used through begin() and the Stopwatch it returns.
 */
package com.jk39.crawlingengine.core;

import com.galroren.diagnostic.perfmon.PerformanceCounter;
import com.galroren.diagnostic.perfmon.PerformanceCounterCategory;
import com.galroren.diagnostic.perfmon.PerformanceCounterFactory;
import com.galroren.diagnostic.perfmon.PerformanceCounterType;
import com.galroren.diagnostic.perfmon.SmartCounter;

public class EnginePerfmon {
	public static void initialize(){
		PerformanceCounterFactory.getCounters(Crawler4jPagesCounter.class, "");
	    PerformanceCounterFactory.getCounters(Crawler4jLinksCounter.class, "");
	    PerformanceCounterFactory.getCounters(Crawler4jSizeCounter.class, "");
	    PerformanceCounterFactory.getCounters(JobCounter.class, "");
	    PerformanceCounterFactory.getCounters(CrawlingDispCounter.class, "");
	    PerformanceCounterFactory.getCounters(CrawlingCounter.class, "");
	}
	
    /**
     * Holds a NUMBER counter for processed pages under category "crawler4j-pages".
     */
    @PerformanceCounterCategory("crawler4j-pages")
    public static class Crawler4jPagesCounter {
        @PerformanceCounter  (name = "totalPages", 
                              type = PerformanceCounterType.NUMBER)
        private SmartCounter totalProcessedPages;

        public SmartCounter getTotalProcessedPages() {
            return totalProcessedPages;
        }
        public void setTotalProcessedPages(SmartCounter pages) {
            totalProcessedPages = pages;
        }
    }
    
    /**
     * Holds a NUMBER counter for links under category "crawler4j-links".
     */
    @PerformanceCounterCategory("crawler4j-links")
    public static class Crawler4jLinksCounter {
        @PerformanceCounter  (name = "totalLinks", 
                              type = PerformanceCounterType.NUMBER)
        private SmartCounter totalLinks;
        
        public SmartCounter getTotalLinks() {
            return totalLinks;
        }
        
        public void setTotalLinks(SmartCounter links) {
            totalLinks = links;
        }
    }
    
    /**
     * Holds a NUMBER counter for size under category "crawler4j-size".
     */
    @PerformanceCounterCategory("crawler4j-size")
    public static class Crawler4jSizeCounter {
        @PerformanceCounter  (name = "totalSize", 
                              type = PerformanceCounterType.NUMBER)
        private SmartCounter totalSize;
        
        public SmartCounter getTotalSize() {
            return totalSize;
        }
        
        public void setTotalSize(SmartCounter size) {
            totalSize = size;
        }
    }
    
    //--------------------------------------------------
    // job counter for schedule job
    @PerformanceCounterCategory("schedule-job")
    public static class JobCounter {
        /**
         * CrawlingJob adds one here on each scheduled firing of a provider, keyed by its deploy
         * name.
         */
        @PerformanceCounter (name = "total", 
                             type = PerformanceCounterType.NUMBER)
        private SmartCounter total;
        
        public SmartCounter getTotal() {
            return total;
        }
        
        public void setTotal(SmartCounter total) {
            this.total = total;
        }
    }
    
    //--------------------------------------------------
    // timeout counter for dispatched crawling
    @PerformanceCounterCategory("crawling-disp")
    public static class CrawlingDispCounter {
	    /**
	     * SessObj.handleTimeout adds one here each time it cancels a dispatched crawl that ran
	     * past its deadline.
	     */
	    @PerformanceCounter (name = "timeouts",
	    					 type = PerformanceCounterType.NUMBER)
	    private SmartCounter timeouts;

	    public SmartCounter getTimeouts() {
	        return timeouts;
	    }
	
	    public void setTimeouts(SmartCounter timeouts) {
	        this.timeouts = timeouts;
	    }
	}
    
    //--------------------------------------------------
    // transaction counter for crawling requests
    @PerformanceCounterCategory("crawling-req")
    public static class CrawlingCounter {
    	/**
    	 * A TRANSACTION counter. Both crawl loops call begin() before crawl and end() or fail() on
    	 * the returned Stopwatch, so it tracks timed requests and their failures.
    	 */
    	@PerformanceCounter (name = "tx", 
    						 type = PerformanceCounterType.TRANSACTION)
	    private SmartCounter tx;

	    public SmartCounter getTx() {
	        return tx;
	    }
	    
	    public void setTx(SmartCounter tx) {
	        this.tx = tx;
	    }
	}
	
	/**
	 * Each lookup asks the factory for the holder under the given name, so different deploy names
	 * get separate counters.
	 */
	public static SmartCounter getCrawler4jPagesCounter(String name) {
	    Crawler4jPagesCounter c 
	        = PerformanceCounterFactory.getCounters(Crawler4jPagesCounter.class, name);
	    return c.getTotalProcessedPages();
	}
	
	public static SmartCounter getCrawler4jLinksCounter(String name) {
	    Crawler4jLinksCounter c 
	        = PerformanceCounterFactory.getCounters(Crawler4jLinksCounter.class, name);
	    return c.getTotalLinks();
	}
	
	public static SmartCounter getCrawler4jSizeCounter(String name) {
	    Crawler4jSizeCounter c 
	        = PerformanceCounterFactory.getCounters(Crawler4jSizeCounter.class, name);
	    return c.getTotalSize();
	}
	
	/**
	 * Takes the provider's deploy name, so each scheduled provider is counted apart.
	 */
	public static SmartCounter getJobCounter(String name) {
	    JobCounter c = PerformanceCounterFactory.getCounters(JobCounter.class, name);
	    return c.getTotal();
	}
	
	public static SmartCounter getCrawlingDispCounter(String name) {
	    CrawlingDispCounter c = PerformanceCounterFactory.getCounters(CrawlingDispCounter.class, name);
	    return c.getTimeouts();
	}
	
	/**
	 * Called once per task, inside the crawl runnable in dispatch mode, so the timing begins when
	 * a pool thread picks the task up, not when it is submitted.
	 */
	public static SmartCounter getCrawlingCounter(String name) {
	    CrawlingCounter c = PerformanceCounterFactory.getCounters(CrawlingCounter.class, name);
	    return c.getTx();
	}
}
