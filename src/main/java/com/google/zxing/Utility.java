/*
 * Writes each given message to a java.util.logging Logger at WARNING level.
 */
package com.google.zxing;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Utility {
    private static final boolean PRINT_LOG = true;
    private Logger logger = Logger.getLogger("com.lanmenix.easytong");

    public void printLog(String log) {
        this.logger.log(Level.WARNING, log);
    }
}
