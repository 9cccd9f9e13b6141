package com.valvalia.enterprise.sbh.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Stand-in for the server's file helpers: a whole file as a string, and back. */
public class FileUtil {

  public static String fileToString(String name) throws IOException {
    return new String(Files.readAllBytes(Paths.get(name)), StandardCharsets.UTF_8);
  }

  public static void stringToFile(String content, String name) throws IOException {
    Files.write(Paths.get(name), content.getBytes(StandardCharsets.UTF_8));
  }
}
