package com.jk39.crawlingengine.spider.robotstxt;

/**
 * Settings of RobotstxtServer. Only the records for every agent ("User-agent: *") are obeyed,
 * since the user agent may change with every request.
 */
public class RobotstxtConfig {
}
