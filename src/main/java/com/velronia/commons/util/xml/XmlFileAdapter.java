package com.velronia.commons.util.xml;

import com.velronia.commons.util.config.ConfigurationAdapter;

/**
 * Name under which configuration classes extend ConfigurationAdapter, which does the XML work.
 */
public class XmlFileAdapter extends ConfigurationAdapter {
}
