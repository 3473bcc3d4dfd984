package com.velronia.commons.util.config;

/**
 * Name under which readers of downloaded XML extend ConfigurationAdapter, which does the XML work.
 */
public class XmlConfigReader extends ConfigurationAdapter {
}
