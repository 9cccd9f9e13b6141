package com.comnitel.config.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Stand-in for the platform's configuration held as properties at a URL.
 */
public class URLPropertiesConfiguration {

  private final URL url;

  public URLPropertiesConfiguration(URL url) {
    this.url = url;
  }

  public Properties getProperties() throws IOException {
    Properties props = new Properties();
    try (InputStream in = url.openStream()) {
      props.load(in);
    }
    return props;
  }
}
