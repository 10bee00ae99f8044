/*
 * Loads logger settings from an XML file of variable elements whose name attribute has the form
 * logger.setting, and groups them by logger name into LoggerConfig entries. load builds the path,
 * parses once and keeps the builder. updateLoggingLevel rewrites one level value through that
 * builder, saves the file and reparses into the same map. The map is never cleared, so reparsing
 * only updates or adds entries.
 */
package com.raldaro.rra.config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "rra.log")
public class LogConfig {
    private final Logger logger = LoggerFactory.getLogger( "rra" );

    private static final String CONFIG_BASE_PATH_PROPERTY = "rra.conf.path";

    private String configFilename;
    private String configFilePath;

    public void setConfigFilename(final String filename) {
        configFilename = filename;
    }
    public String getConfigFilename() {
        return configFilename;
    }
    public String getConfigFilePath() {
        return configFilePath;
    }

    /**
     * A concurrent map, so callers iterating the live map returned by getLoggerParams do not hit
     * ConcurrentModificationException while a reparse writes to it.
     */
    private final Map<String, LoggerConfig> loggerParams = new ConcurrentHashMap<>();

    public static class LoggerConfig {
        private final String name;
        private String level;
        /**
         * Stays 0 when the file has no history variable for this logger.
         */
        private int maxHistory;

        public LoggerConfig(String name) {
            this.name = name;
        }

        public void setLevel(final String level) {
            this.level = level;
        }
        public void setMaxHistory(final int maxHistory) {
            this.maxHistory = maxHistory;
        }

        public String getName() {
            return name;
        }
        public String getLevel() {
            return level;
        }
        public int getMaxHistory() {
            return maxHistory;
        }

        @Override
        public String toString() {
            return "{" + getName() + ":" + getLevel() + ":" + getMaxHistory() + "}";
        }
    }

    private FileBasedConfigurationBuilder<XMLConfiguration> logBuilder;

    public Map<String, LoggerConfig> getLoggerParams() {
        return loggerParams;
    }

    @PostConstruct
    public void load() throws ConfigurationException {
        // With the property unset and filename "log.xml" this gives "./log.xml".
        configFilePath = System.getProperty(CONFIG_BASE_PATH_PROPERTY, ".") + "/" + getConfigFilename();

        final Parameters params = new Parameters();
        final FileBasedConfigurationBuilder<XMLConfiguration> builder =
                new FileBasedConfigurationBuilder<>(XMLConfiguration.class)
                            .configure(params.xml()
                                       .setFileName(configFilePath));
        final XMLConfiguration config = builder.getConfiguration();
        parseConfiguration(config);
        // Stored only after a successful parse; updateLoggingLevel needs this builder, so load
        // must have completed.
        logBuilder = builder;
    }

    private void parseConfiguration(final ImmutableHierarchicalConfiguration config) {
        final List<ImmutableHierarchicalConfiguration> loggingParameters =
                config.immutableConfigurationsAt("variable");
        for (final ImmutableHierarchicalConfiguration varConfig : loggingParameters) {
            String varName = varConfig.getString("[@name]");
            String varValue = varConfig.getString("[@value]");
            // Splits on a literal dot, so "root.level" gives ["root", "level"]. With "a.b.level",
            // the logger is "a" and the setting is "b", which matches nothing. A name with no dot
            // has no second token and throws ArrayIndexOutOfBoundsException.
            String varTokens[] = varName.split("[.]");
            String loggerName = varTokens[0];
            String loggerVar = varTokens[1];

            LoggerConfig loggerConfig;
            // Existing entries are reused, so separate variables merge: "root.level"=INFO plus
            // "root.history"=7 give {root:INFO:7}. An entry is created even when its setting is
            // ignored.
            if (loggerParams.containsKey(loggerName)) {
                loggerConfig = loggerParams.get(loggerName);
            } else {
                loggerConfig = new LoggerConfig(loggerName);
                loggerParams.put(loggerName, loggerConfig);
            }

            if (loggerVar.equals("level")) {
                loggerConfig.setLevel(varValue);
            } else if (loggerVar.equals("history")) {
                // A non-numeric history value throws NumberFormatException and stops the parse
                // partway through.
                loggerConfig.setMaxHistory(Integer.parseInt(varValue));
            }
        }

        logger.debug("Logger Parameters: {}", loggerParams);
    }

    /**
     * Only changes an existing loggerName.level variable and never adds one. When none matches,
     * nothing is saved, but the reparse still runs.
     */
    public void updateLoggingLevel(final String loggerName, final String level) throws ConfigurationException {
        logger.debug("Update Logging Level: {}:{}", loggerName, level);

        final List<ImmutableHierarchicalConfiguration> loggingParameters =
                logBuilder.getConfiguration().immutableConfigurationsAt("variable");
        int index = 0;
        for (final ImmutableHierarchicalConfiguration varConfig : loggingParameters) {
            String varName = varConfig.getString("[@name]");
            String varTokens[] = varName.split("[.]");
            String loggerVar = varTokens[1];

            if (loggerVar.equals("level") && loggerName.equals(varTokens[0])) {
                // index counts variable elements in document order, so variable(index) is the
                // element that matched. Only the first match is changed.
                logBuilder.getConfiguration().setProperty("variable(" + index + ")[@value]", level);
                logBuilder.save();
                break;
            }

            index++;
        }
        // The reparse updates the existing LoggerConfig objects in place, so references taken
        // before the call see the new level.
        parseConfiguration(logBuilder.getConfiguration());
    }

}
