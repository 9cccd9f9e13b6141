package com.comnitel.config;

import com.comnitel.config.spi.ConfigurationManager;

import java.io.File;

/**
 * Stand-in for the platform's configuration service: named configurations are read from
 * {@code <dir>/<type>/<name>.properties}, where {@code <dir>} is the system property
 * {@code com.comnitel.config.dir} (default {@code config}).
 */
public class ConfigurationManagerFactory {

  public static ConfigurationManager getInstance() {
    return new ConfigurationManager(new File(System.getProperty("com.comnitel.config.dir", "config")));
  }
}
