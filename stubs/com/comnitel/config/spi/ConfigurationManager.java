package com.comnitel.config.spi;

import com.comnitel.config.url.URLPropertiesConfiguration;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;

/**
 * Stand-in for the platform's configuration manager: looks configurations up as property files
 * under one directory.
 */
public class ConfigurationManager {

  private final File dir;

  public ConfigurationManager(File dir) {
    this.dir = dir;
  }

  /** Returns the configuration of that type and name; an unknown name fails. */
  public Object lookup(String type, String name) throws FileNotFoundException, MalformedURLException {
    File file = new File(new File(dir, type), name + ".properties");
    if (!file.isFile()) {
      throw new FileNotFoundException("No " + type + " configuration " + name + " at " + file);
    }
    return new URLPropertiesConfiguration(file.toURI().toURL());
  }
}
