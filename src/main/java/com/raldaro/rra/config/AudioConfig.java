/*
 * Loads an XML audio-indication file at startup, validates it against a schema read from the
 * working directory, and exposes its clips as AudioClip objects. load builds the file path, parses
 * the file through a Commons Configuration builder and keeps that builder. addAudioClip,
 * updateAudioClip and deleteAudioClip edit that builder's configuration, save it to the same file
 * and reparse, so getAudioClips reflects each edit. The edit methods need load to have completed
 * first.
 */
package com.raldaro.rra.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.configuration2.ImmutableHierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.resolver.DefaultEntityResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Configuration
@ConfigurationProperties(prefix = "rra.audio")
public class AudioConfig {
    private final Logger logger = LoggerFactory.getLogger( "rra" );

    /**
     * Names the JVM system property holding the config directory; when it is unset, load uses ".".
     */
    private static final String CONFIG_BASE_PATH_PROPERTY = "rra.conf.path";

    /**
     * Set by Spring through setConfigFilename under the rra.audio prefix; configFilePath is filled
     * in only by load.
     */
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

    private String id;
    /**
     * Each parse swaps in a new list rather than editing this one, so a list a caller obtained
     * earlier keeps the clips from before an edit.
     */
    private List<AudioClip> audioClips;

    /**
     * The "none" event default applies only when setEventTrigger is never called. parseAudioClips
     * always calls it, with "" for a clip that has no event element.
     */
    public static class AudioClip {
        private String id;
        private String filename = "";
        private String bitSpec;
        private List<String> digitalInputs;
        private String eventTrigger = "none";
        private int repeatPeriod = 0;

        public AudioClip() {
            digitalInputs = new ArrayList<>();
        }

        public void setId(final String id) {
            this.id = id;
        }
        public void setFilename(final String filename) {
            this.filename = filename;
        }
        public void setBitSpec(final String bitSpec) {
            this.bitSpec = bitSpec;
        }
        public void setDigitalInputs(final List<String> digitalInputs) {
            this.digitalInputs = digitalInputs;
        }
        public void setEventTrigger(final String eventTrigger) {
            this.eventTrigger = eventTrigger;
        }
        public void setRepeatPeriod(final int repeatPeriod) {
            this.repeatPeriod = repeatPeriod;
        }

        public String getId() {
            return id;
        }
        public String getFilename() {
            return filename;
        }
        public String getBitSpec() {
            return bitSpec;
        }
        public List<String> getDigitalInputs() {
            return digitalInputs;
        }
        public String getEventTrigger() {
            return eventTrigger;
        }
        public int getRepeatPeriod() {
            return repeatPeriod;
        }

        /**
         * Joins all six fields with colons inside braces, so a null id or bit spec prints as
         * "null".
         */
        @Override
        public String toString() {
            return "{" + getId() + ":" + getFilename() + ":" +
                    getBitSpec() + ":" +
                    getDigitalInputs() + ":" +
                    getEventTrigger() + ":" +
                    getRepeatPeriod() + "}";
        }
    }

    public void setId(final String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }
    public void setAudioClips(final List<AudioClip> audioClips) {
        this.audioClips = audioClips;
    }
    public List<AudioClip> getAudioClips() {
        return audioClips;
    }

    /**
     * Kept from load so edits and saves go back to the file that was parsed; it stays null until
     * load succeeds.
     */
    private FileBasedConfigurationBuilder<XMLConfiguration> rraBuilder;

    private static final String CONFIG_SCHEMA_FILENAME = "rra-audio-config.xsd";

    /**
     * Any system id ending in the schema filename, whatever directory or host precedes it, is
     * answered from a file of that name in the working directory. Every other entity goes to
     * DefaultEntityResolver.
     */
    private static class LocalSchemaResolver extends DefaultEntityResolver {
        private final ResourceLoader resourceLoader;

        public LocalSchemaResolver(final ResourceLoader resourceLoader) {
            this.resourceLoader = resourceLoader;
        }

        @Override
        public InputSource resolveEntity(final String publicId, final String systemId)
                throws SAXException {
            if (systemId.endsWith(CONFIG_SCHEMA_FILENAME)) {
                InputStream stream = null;
                try {
                    // The "file:" prefix makes the ResourceLoader read from the filesystem,
                    // relative to the process working directory, rather than from the classpath.
                    stream = resourceLoader.getResource("file:" + CONFIG_SCHEMA_FILENAME).getInputStream();
                } catch (IOException e) {
                    // no error handling.
                }
                // A failed open leaves stream null and becomes a SAXException, which aborts
                // parsing and so aborts load.
                if (stream != null) {
                    final InputSource source = new InputSource(stream);
                    source.setPublicId(publicId);
                    source.setSystemId(systemId);
                    return source;
                } else {
                    throw new SAXException("Schema '" + CONFIG_SCHEMA_FILENAME + "' is not available");
                }
            } else {
                return super.resolveEntity(publicId, systemId);
            }
        }
    }

    @Autowired
    private ResourceLoader resourceLoader;

    @PostConstruct
    public void load() throws ConfigurationException {
        // With the property unset and filename "audio.xml" this gives "./audio.xml"; with the
        // property set to "/etc/rra" it gives "/etc/rra/audio.xml".
        configFilePath = System.getProperty(CONFIG_BASE_PATH_PROPERTY, ".") + "/" + getConfigFilename();

        final EntityResolver resolver = new LocalSchemaResolver(resourceLoader);
        final Parameters params = new Parameters();
        final FileBasedConfigurationBuilder<XMLConfiguration> builder =
                new FileBasedConfigurationBuilder<>(XMLConfiguration.class)
                            .configure(params.xml()
                                       .setFileName(configFilePath)
                                       .setEntityResolver(resolver)
                                       .setSchemaValidation(true));
        final XMLConfiguration config = builder.getConfiguration();
        parseConfiguration(config);
        // The builder is stored only after a successful parse.
        rraBuilder = builder;
    }

    private void parseConfiguration(final ImmutableHierarchicalConfiguration config) {
        // A root element without an id attribute gets the id "none".
        if (config.containsKey("[@id]")) {
            setId(config.getString("[@id]"));
        } else {
            setId("none");
        }

        parseAudioClips(config);
    }

    private void parseAudioClips(final ImmutableHierarchicalConfiguration config) {
        // configurationAt-style lookups throw a ConfigurationRuntimeException unless the key
        // selects exactly one node, so the file needs exactly one indications/audio element.
        final ImmutableHierarchicalConfiguration audioConfig = config.immutableConfigurationAt("indications.audio");
        final List<ImmutableHierarchicalConfiguration> audioClips = audioConfig.immutableConfigurationsAt("clip");

        final List<AudioClip> clips = new ArrayList<>();
        for (final ImmutableHierarchicalConfiguration audioClipConfig : audioClips) {
            AudioClip audioClip = new AudioClip();
            // Missing id or bits elements give null. A missing filename or event gives "", a
            // missing repeat gives 0 and missing inputs give an empty list.
            audioClip.setId(audioClipConfig.getString("[@id]"));
            audioClip.setBitSpec(audioClipConfig.getString("bits"));
            audioClip.setFilename(audioClipConfig.getString("filename",""));
            audioClip.setEventTrigger(audioClipConfig.getString("event",""));
            audioClip.setRepeatPeriod(audioClipConfig.getInt("repeat", 0));
            // Collects every inputs/input value of this clip in document order.
            audioClip.setDigitalInputs(audioClipConfig.getList(String.class, "inputs.input", new ArrayList<>()));

            clips.add(audioClip);
        }

        setAudioClips(clips);
    }

    /**
     * The key "clip(-1)" appends a new clip element. The following keys have no index, and when
     * adding, the engine resolves an ambiguous "clip" to the last clip, which is the one just
     * created, so each property lands on the new clip.
     */
    public void addAudioClip(final String id, final String filename, final String bitSpec,
                             final List<String> diginIds, final String event, int repeatPeriod)
            throws ConfigurationException {
        logger.debug("Add Audio Clip: {}:{} {} {} {} {}", id, filename, bitSpec, diginIds,
                event, repeatPeriod);

        String newEvent = event;
        // A null or empty event is stored as "none", unlike parsing, where an absent event element
        // yields "".
        if ((newEvent == null) || (newEvent.equals(""))) {
            newEvent = "none";
        }

        rraBuilder.getConfiguration().addProperty("indications.audio.clip(-1)[@id]", id);
        rraBuilder.getConfiguration().addProperty("indications.audio.clip.filename", filename);
        rraBuilder.getConfiguration().addProperty("indications.audio.clip.bits", bitSpec);
        rraBuilder.getConfiguration().addProperty("indications.audio.clip.event", newEvent);
        // Stored as minutes times 60, so 5 is saved as 300. parseAudioClips reads it back
        // unscaled, so getRepeatPeriod then returns 300.
        rraBuilder.getConfiguration().addProperty("indications.audio.clip.repeat", repeatPeriod * 60);
        // Only the first id in diginIds is written, so a clip added here has at most one input.
        if (diginIds != null && !diginIds.isEmpty()) {
            rraBuilder.getConfiguration().addProperty("indications.audio.clip.inputs.input", diginIds.get(0));
        }

        // save writes the whole configuration to configFilePath. The reparse then adds the new
        // clip to audioClips.
        rraBuilder.save();
        parseAudioClips(rraBuilder.getConfiguration());
    }

    /**
     * The filename is never changed here. index counts clip elements in document order, so
     * clip(index) in the setProperty keys addresses the same element that matched.
     */
    public void updateAudioClip(final String id, final String bitSpec,
                                final String diginId, final String event, int repeatPeriod)
            throws ConfigurationException
    {
        logger.debug("Update Audio Clip: {}:{} {} {} {}", id, bitSpec, diginId, event, repeatPeriod);

        String newEvent = event;
        if ((newEvent == null) || (newEvent.equals(""))) {
            newEvent = "none";
        }

        final List<ImmutableHierarchicalConfiguration> audioClips =
                rraBuilder.getConfiguration().immutableConfigurationsAt("indications.audio.clip");
        int index = 0;
        for (final ImmutableHierarchicalConfiguration audioClipConfig : audioClips) {
            String clipId = audioClipConfig.getString("[@id]");
            // Only the first clip whose id matches is changed, because of the break below. If none
            // matches, nothing is saved, but the reparse still runs.
            if (id.equals(clipId)) {
                rraBuilder.getConfiguration().setProperty("indications.audio.clip(" + index + ").bits", bitSpec);
                rraBuilder.getConfiguration().setProperty("indications.audio.clip(" + index + ").event", newEvent);
                rraBuilder.getConfiguration().setProperty("indications.audio.clip(" + index + ").repeat", repeatPeriod * 60);
                // All existing inputs are removed before at most one new input is added. Inputs
                // [a, b] with diginId "c" become [c], and a diginId of null or "none" in any case
                // leaves no inputs.
                rraBuilder.getConfiguration().clearTree("indications.audio.clip(" + index + ").inputs.input");
                if ((diginId != null) && !diginId.equalsIgnoreCase("NONE")) {
                    rraBuilder.getConfiguration()
                              .addProperty("indications.audio.clip(" + index + ").inputs.input", diginId);
                }

                rraBuilder.save();
                break;
            }

            index++;
        }
        parseAudioClips(rraBuilder.getConfiguration());
    }

    /**
     * Removes only the first clip whose id matches, taking its whole subtree. If none matches, the
     * file is not saved, but audioClips is still rebuilt.
     */
    public void deleteAudioClip(final String id) throws ConfigurationException {
        logger.debug("Delete Audio Clip: {}", id);

        final List<ImmutableHierarchicalConfiguration> audioClips =
                rraBuilder.getConfiguration().immutableConfigurationsAt("indications.audio.clip");
        int index = 0;
        for (final ImmutableHierarchicalConfiguration audioClipConfig : audioClips) {
            String clipId = audioClipConfig.getString("[@id]");
            if (id.equals(clipId)) {
                rraBuilder.getConfiguration().clearTree("indications.audio.clip(" + index + ")");
                rraBuilder.save();
                break;
            }

            index++;
        }
        parseAudioClips(rraBuilder.getConfiguration());
    }
}
