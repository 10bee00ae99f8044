/*
 * Reads a JSON file at startup and turns its frequencies object into an insertion-ordered map from
 * key to integer, exposed through getFrequencies. The builder is not kept, so the map reflects the
 * file only as it was read in load.
 */
package com.raldaro.rra.config;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.StreamSupport;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.JSONConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "rra")
public class RadioConfig {
    private final Logger logger = LoggerFactory.getLogger( "rra" );

    /**
     * System property naming the config directory; when it is unset, load uses ".".
     */
    private final static String CONFIG_BASE_PATH_PROPERTY = "rra.conf.path";

    private String configFilename;

    /**
     * Bound by Spring as radioConfigFilename under the rra prefix; load appends it to the
     * directory, for example "./radio.json".
     */
    public void setRadioConfigFilename(final String filename) {
        configFilename = filename;
    }
    public String getRadioConfigFilename() {
        return configFilename;
    }

    private Map<String, Integer> frequencies;

    public Map<String, Integer> getFrequencies() {
        return frequencies;
    }
    public void setFrequencies(final Map<String, Integer> frequencies) {
        this.frequencies = frequencies;
    }

    @PostConstruct
    public void load() throws ConfigurationException {
        final String configFilePath = System.getProperty(CONFIG_BASE_PATH_PROPERTY, ".") + "/" + getRadioConfigFilename();

        final Parameters params = new Parameters();
        final FileBasedConfigurationBuilder<JSONConfiguration> builder =
                new FileBasedConfigurationBuilder<>(JSONConfiguration.class)
                .configure(params.hierarchical()
                   .setFileName(configFilePath));
        final JSONConfiguration config = builder.getConfiguration();
        parseConfiguration(config);
    }

    private void parseConfiguration(final JSONConfiguration config) {
        // Throws a ConfigurationRuntimeException unless "frequencies" selects exactly one node.
        final ImmutableHierarchicalConfiguration frequenciesConfig=
                config.configurationAt("frequencies");

        // Wraps the key iterator so it can be streamed. A nested value yields dotted leaf keys
        // such as "band.low" rather than the parent name.
        final Iterable<String> iterable = () -> frequenciesConfig.getKeys();
        // The LinkedHashMap keeps keys in getKeys order, so {"fm1": 101, "fm2": 95} becomes
        // fm1=101, fm2=95. A value that is not an integer makes getInt throw.
        final Map<String, Integer> radioFrequencies = StreamSupport.stream(iterable.spliterator(), false)
                .collect(LinkedHashMap::new,
                        (map, item) -> map.put(item, frequenciesConfig.getInt(item)),
                        Map::putAll);

        setFrequencies(radioFrequencies);
    }
}
