/*
 * Loads the RRA settings from an XML file and keeps them as lists of plain beans that the getters
 * return. Spring binds the "rra" properties through the setters, including the file name. Then
 * load builds a schema-validating Apache Commons Configuration builder, parses each section into
 * fresh bean lists and hashes the file. Each update method edits the builder's cached XML tree,
 * then saves it to disk and recomputes the hash through onConfigChange. It then re-parses only the
 * section it touched, so the getters match the saved file. load must run before any update method,
 * because only load sets rraBuilder.
 */
package com.raldaro.rra.config;

import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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

/**
 * Spring binds properties prefixed "rra" through the public setters of this bean. load reads
 * getConfigFilename, so that value has to be bound before load runs.
 */
@Configuration
@ConfigurationProperties(prefix="rra")
public class RraConfig {
    //-------------------------------------------------------
    // Member Variables
    //-------------------------------------------------------
    private final Logger logger = LoggerFactory.getLogger("rra");                                           
    /**
     * Names a JVM system property that holds the directory of the configuration file. When it is
     * unset, load uses the working directory ".".
     */
    private final static String CONFIG_BASE_PATH_PROPERTY = "rra.conf.path";
    private String serverVersion;
    private String configFilename;
    private String configFilePath;
    private String updateDirectory;
    /**
     * Whatever is bound here is replaced in parseConfiguration by the root element's id attribute,
     * or by "none" when that attribute is absent.
     */
    private String id;
    /**
     * Stays empty until the first successful hash. A later failed hash leaves the previous value
     * in place.
     */
    private String md5sum = "";

    public void setServerVersion(final String version) { 
        serverVersion = version;
    }
    public String getServerVersion() { 
        return serverVersion;
    }

    public void setConfigFilename(final String filename) { 
        configFilename = filename;
    }
    public String getConfigFilename() { 
        return configFilename;
    }

    public String getConfigFilePath() { 
        return configFilePath;
    }

    public void setUpdateDirectory(final String directory) {
        updateDirectory = directory;
    }
    public String getUpdateDirectory() {
        return updateDirectory;
    }

    public void setId(final String id) {
        this.id = id;
    }
    public String getId() {
        return id;
    }

    /**
     * Returns the first seven hex digits of the MD5 of the file content that comes before any
     * "<!-- MD5:" footer. It returns an empty string if no hash has succeeded yet.
     */
    public String getMD5() { 
        return md5sum;
    }

    private SystemInformation systemInformation;

    public void setSystemInformation(final SystemInformation systemInformation) {
        this.systemInformation = systemInformation;
    }
    public SystemInformation getSystemInformation() {
        return systemInformation;
    }

    /**
     * Holds the four id-info names. parseSystemInformation builds a new instance each time and
     * fills missing names with "", so the getters do not return null after a parse.
     */
    public static class SystemInformation {
        private String systemName = "";
        private String locationName = "";
        private String railroadName = "";
        private String subdivisionName = "";

        public void setSystemName(final String systemName) {
            this.systemName = systemName;
        }
        public void setLocationName(final String locationName) {
            this.locationName = locationName;
        }
        public void setRailroadName(final String railroadName) {
            this.railroadName = railroadName;
        }
        public void setSubdivisionName(final String subdivisionName) {
            this.subdivisionName = subdivisionName;
        }
        public String getSystemName() {
            return this.systemName;
        }
        public String getLocationName() {
            return this.locationName;
        }
        public String getRailroadName() {
            return this.railroadName;
        }
        public String getSubdivisionName() {
            return this.subdivisionName;
        }
        @Override
        public String toString() {
            // Joins the four names with colons inside braces. With names A, B, C and D it gives
            // "{A:B:C:D}".
            return "{" + 
                getSystemName() + ":" +
                getLocationName() + ":" +
                getRailroadName() + ":" + 
                getSubdivisionName() + "}";
        }
    }

    private List<DtmfCommand> dtmfCommands;

    public void setDtmfCommands(final List<DtmfCommand> commands) {
        dtmfCommands = commands;
    }
    public List<DtmfCommand> getDtmfCommands() {
        return dtmfCommands;
    }

    /**
     * One DTMF command element: the cmd attribute, its bits text and the ids of the outputs it
     * drives.
     */
    public static class DtmfCommand {
        private String command;
        private String bitSpec;
        /**
         * Starts empty. The parser replaces it with the list of output ids, which is empty when
         * the element has none.
         */
        private List<String> digitalOutputs = new ArrayList<>();

        public void setCommand(final String command) {
            this.command = command;
        }
        public void setBitSpec(final String bitSpec) {
            this.bitSpec = bitSpec;
        }
        public void setDigitalOutputs(final List<String> outputs) {
            digitalOutputs = outputs;
        }
        public String getCommand() {
            return this.command;
        }
        public String getBitSpec() {
            return this.bitSpec;
        }
        public List<String> getDigitalOutputs() {
            return this.digitalOutputs;
        }
        @Override
        public String toString() {
            return "{" + 
                getCommand() + ":" +
                getBitSpec() + ":" +
                getDigitalOutputs() + "}";
        }
    }

    private List<DigitalInput> digitalInputs;

    public void setDigitalInputs(final List<DigitalInput> digitalInputs) {
        this.digitalInputs = digitalInputs;
    }
    public List<DigitalInput> getDigitalInputs() {
        return digitalInputs;
    }

    public static class DigitalInput {
        private String id;
        private String mnemonic;
        private String bitSpec;

        public void setId(final String id) {
            this.id = id;
        }
        public void setMnemonic(final String mnemonic) {
            this.mnemonic = mnemonic;
        }
        public void setBitSpec(final String bitSpec) { 
            this.bitSpec = bitSpec;
        }
        public String getId() {
            return this.id;
        }
        public String getMnemonic() {
            return this.mnemonic;
        }
        public String getBitSpec() {
            return this.bitSpec;
        }
        @Override
        public String toString() {
            return "{" + 
                getId() + ":" +
                getMnemonic() + ":" + 
                getBitSpec() + "}";
        }
    }

    /**
     * Holds one entry per system_state state element. The accessors below use singular names but
     * store and return the whole list.
     */
    private List<SystemState> systemStateInputs;

    public void setSystemStateInput(final List<SystemState> systemStateInput) { 
        this.systemStateInputs = systemStateInput;
    }
    public List<SystemState> getSystemStateInput() { 
        return systemStateInputs;
    }

    /**
     * setId and getId store into and return stateID, the id attribute of a state element.
     */
    public static class SystemState {
        private String stateID;
        private String bitSpec;

        public void setId(final String stateID) { 
            this.stateID = stateID;
        }
        public void setBitSpec(final String bitSpec) { 
            this.bitSpec = bitSpec;
        }
        public String getId() { 
            return stateID;
        }
        public String getBitSpec() { 
            return bitSpec;
        }
        @Override
        public String toString() { 
            return "{" +
                getId() + ":" +
                getBitSpec() + "}";
        }
    }

    private List<DigitalOutput> digitalOutputs;

    public void setDigitalOutputs(final List<DigitalOutput> digitalOutputs) {
        this.digitalOutputs = digitalOutputs;
    }
    public List<DigitalOutput> getDigitalOutputs() {
        return digitalOutputs;
    }

    public static class DigitalOutput {
        private String id;
        private String mnemonic;
        private String bitSpec;

        public void setId(final String id) {
            this.id = id;
        }
        public void setMnemonic(final String mnemonic) {
            this.mnemonic = mnemonic;
        }
        public void setBitSpec(final String bitSpec) {
            this.bitSpec = bitSpec;
        }
        public String getId() {
            return this.id;
        }
        public String getMnemonic() {
            return this.mnemonic;
        }
        public String getBitSpec() {
            return this.bitSpec;
        }
        @Override
        public String toString() {
            return "{" + 
                getId() + ":" + 
                getMnemonic() + ":" + 
                getBitSpec() + "}";
        }
    }

    //-------------------------------------------------------
    // Configuration Loading
    //-------------------------------------------------------
    private FileBasedConfigurationBuilder<XMLConfiguration> rraBuilder;

    /**
     * Runs once after injection. It sets configFilePath, then reads and validates the file, then
     * parses it. Only after that does it keep the builder and hash the file, and that order
     * matters because determineMD5 reads configFilePath.
     */
    @PostConstruct
    public void load() throws ConfigurationException {
        // With the property unset and a configFilename of "rra.xml", this gives "./rra.xml".
        configFilePath = System.getProperty(CONFIG_BASE_PATH_PROPERTY, ".") + "/" + getConfigFilename();

        // Resolve the XML schema from a local file instead of downloading it
        final EntityResolver resolver = new LocalSchemaResolver(resourceLoader);

        final Parameters params = new Parameters();
        // Schema validation is on, and schema lookups go through the resolver. A file that fails
        // validation makes getConfiguration throw ConfigurationException, and the bean fails to
        // initialise.
        final FileBasedConfigurationBuilder<XMLConfiguration> builder = new FileBasedConfigurationBuilder<XMLConfiguration>(XMLConfiguration.class)
                .configure(params.xml()
                    .setFileName(configFilePath)
                    .setEntityResolver(resolver)
                    .setSchemaValidation(true));
        // The builder caches this configuration. The update methods later call getConfiguration on
        // the same builder and mutate the cached tree before saving it.
        final XMLConfiguration config = builder.getConfiguration();
        parseConfiguration(config);
        // Assigned only after parsing succeeds. All update methods dereference rraBuilder, so they
        // rely on load having completed.
        rraBuilder = builder;

        determineMD5();
    }

    /**
     * Hashes the file exactly as it sits on disk. It is called at load and after every save, so
     * getMD5 follows the latest saved content.
     */
    private void determineMD5() { 
        try { 
            final byte[] data = Files.readAllBytes(Paths.get(getConfigFilePath()));
            byte[] fileData = data;
            // If the file includes a footer with the MD5, exclude it
            final int md5LineStart = Bytes.indexOf(data, "<!-- MD5:".getBytes());
            if (md5LineStart != -1) { 
                fileData = new byte[md5LineStart];
                System.arraycopy(data, 0, fileData, 0, md5LineStart);
            }
            final byte[] hash = MessageDigest.getInstance("MD5").digest(fileData);
            // BigInteger with signum 1 reads the digest as a positive number. %032x pads it back
            // to 32 hex digits, so a leading 0x0a byte still yields "0a…" before the cut to seven
            // characters.
            md5sum =  String.format("%032x", new BigInteger(1, hash)).substring(0, 7);
        } catch(Exception e) { 
            logger.error("Error determining MD5 of RRA configuration file", e);
        }
    }

    /**
     * Fills the id and then every section from the same tree. Each section parser replaces its
     * list as a whole rather than merging into it.
     */
    private void parseConfiguration(final ImmutableHierarchicalConfiguration config) {
        if (config.containsKey("[@id]")) { 
            setId(config.getString("[@id]"));
        } else {
            setId("none");
        }

        parseSystemInformation(config);
        parseDtmfCommands(config);
        parseDigitalInputs(config);
        parseSystemStateInputs(config);
        parseDigitalOutputs(config);
    }

    private void parseSystemInformation(final ImmutableHierarchicalConfiguration config) { 
        final SystemInformation sysInfo = new SystemInformation();
        sysInfo.setSystemName         (config.getString("id-info.system-name", ""));
        sysInfo.setLocationName       (config.getString("id-info.location-name", ""));
        sysInfo.setRailroadName       (config.getString("id-info.railroad-name", ""));
        sysInfo.setSubdivisionName    (config.getString("id-info.subdivision-name", ""));
        setSystemInformation(sysInfo);
    }

    private void parseDtmfCommands(final ImmutableHierarchicalConfiguration config) {
        // immutableConfigurationAt expects the key to select one node. The controls.dtmf element
        // therefore has to exist in the file.
        ImmutableHierarchicalConfiguration dtmfConfig = config.immutableConfigurationAt("controls.dtmf");
        // Returns one sub-configuration per command element, in document order. The update and
        // delete methods count positions in that same order to build their "command(n)" keys.
        final List<ImmutableHierarchicalConfiguration> dtmfCommands = dtmfConfig.immutableConfigurationsAt("command");
        final List<DtmfCommand> commands = new ArrayList<>();

        for (ImmutableHierarchicalConfiguration dtmfCommandConfig : dtmfCommands) { 
            final DtmfCommand dtmfCommand = new DtmfCommand();
            dtmfCommand.setCommand(dtmfCommandConfig.getString("[@cmd]"));
            dtmfCommand.setBitSpec(dtmfCommandConfig.getString("bits"));
            // Passing an empty list as the default means a command without outputs gets an empty
            // list, not null.
            dtmfCommand.setDigitalOutputs(dtmfCommandConfig.getList(String.class, "outputs.output", new ArrayList<>()));
            commands.add(dtmfCommand);
        }
        setDtmfCommands(commands);
    }

    private void parseDigitalInputs(final ImmutableHierarchicalConfiguration config) { 
        ImmutableHierarchicalConfiguration dioConfig = config.immutableConfigurationAt("controls.dio_in");
        final List<ImmutableHierarchicalConfiguration> digitalInputs = dioConfig.immutableConfigurationsAt("input");
        final List<DigitalInput> inputs = new ArrayList<>();

        for (ImmutableHierarchicalConfiguration digitalInputConfig : digitalInputs) { 
            final DigitalInput digitalInput = new DigitalInput();
            digitalInput.setId(digitalInputConfig.getString("[@id]"));
            // mnemonic defaults to "", while bits has no default. A missing bits element therefore
            // leaves the bit spec null.
            digitalInput.setMnemonic(digitalInputConfig.getString("mnemonic", ""));
            digitalInput.setBitSpec(digitalInputConfig.getString("bits"));  
            inputs.add(digitalInput);
        }
        setDigitalInputs(inputs);
    }

    private void parseSystemStateInputs(final ImmutableHierarchicalConfiguration config) { 
        ImmutableHierarchicalConfiguration dioConfig = config.immutableConfigurationAt("controls.system_state");
        final List<ImmutableHierarchicalConfiguration> stateInputs = dioConfig.immutableConfigurationsAt("state");
        final List<SystemState> inputs = new ArrayList<>();

        for (ImmutableHierarchicalConfiguration stateInputConfig : stateInputs) { 
            final SystemState stateInput = new SystemState();
            stateInput.setId(stateInputConfig.getString("[@id]"));
            stateInput.setBitSpec(stateInputConfig.getString("bits"));
            inputs.add(stateInput);
        }
        setSystemStateInput(inputs);
    }

    private void parseDigitalOutputs(final ImmutableHierarchicalConfiguration config) {
        // Outputs are read from the indications branch, not from controls like the other sections.
        final ImmutableHierarchicalConfiguration dioConfig = config.immutableConfigurationAt("indications.dio_out");
        final List<ImmutableHierarchicalConfiguration> digitalOutputs = dioConfig.immutableConfigurationsAt("output");
        final List<DigitalOutput> outputs = new ArrayList<>();

        for (ImmutableHierarchicalConfiguration digitalOutputConfig : digitalOutputs) { 
            final DigitalOutput digitalOutput = new DigitalOutput();
            digitalOutput.setId(digitalOutputConfig.getString("[@id]"));
            digitalOutput.setBitSpec(digitalOutputConfig.getString("bits"));   
            digitalOutput.setMnemonic(digitalOutputConfig.getString("mnemonic", ""));
            outputs.add(digitalOutput);
        }
        setDigitalOutputs(outputs);
    }

    //-------------------------------------------------------
    // Configuration Updates
    // 
    // These methods merge updates into the internally cached
    // rraBuilder object and tell it to save its configuration
    // to disk.
    //-------------------------------------------------------

    public void addDtmfCommand(final String command, final String bitSpec, final String digoutId) throws ConfigurationException {
        logger.debug("Add DTMF Command: {}:{}:{}", command, bitSpec, digoutId);
        // Index -1 makes the expression engine add a new command node. Keys without an index, like
        // the next two, attach to the last command node, which is the one just created.
        rraBuilder.getConfiguration().addProperty("controls.dtmf.command(-1)[@cmd]", command);
        rraBuilder.getConfiguration().addProperty("controls.dtmf.command.bits", bitSpec);
        // A null digoutId or "NONE" in any case adds the command with no output.
        if (digoutId != null && ! digoutId.equalsIgnoreCase("NONE")) { 
            rraBuilder.getConfiguration().addProperty("controls.dtmf.command.outputs.output", digoutId);
        }
        // The file is saved and re-hashed first. The DTMF list is then rebuilt from the cached
        // tree, so getDtmfCommands includes the new command.
        onConfigChange(rraBuilder);
        parseDtmfCommands(rraBuilder.getConfiguration());
    }

    public void deleteDtmfCommand(final String command) throws ConfigurationException {
        logger.debug("Delete DTMF Command: {}", command);
        // Walks the commands in document order, and index tracks the position of the current one.
        // Only the first command whose cmd attribute equals the argument is acted on.
        final List<ImmutableHierarchicalConfiguration> dtmfCommands = rraBuilder.getConfiguration().immutableConfigurationsAt("controls.dtmf.command");
        int index = 0;
        for (ImmutableHierarchicalConfiguration dtmfCommandConfig : dtmfCommands) {
            if (command.equals(dtmfCommandConfig.getString("[@cmd]"))) {
                // Removes the whole command element, including bits and outputs. If no command
                // matches, nothing is saved and the file and hash stay as they were.
                rraBuilder.getConfiguration().clearTree("controls.dtmf.command(" + index + ")");
                onConfigChange(rraBuilder);
                break;
            }
            ++index;
        }
        // Re-parsing runs even when nothing was deleted. The list then simply matches the
        // unchanged tree.
        parseDtmfCommands(rraBuilder.getConfiguration());
    }

    /**
     * Only keys present in the map are written, so absent names keep their current values. The
     * method saves and re-parses even when the map holds none of the four keys.
     */
    public void updateSystemInformation(final Map<String, String> systemInfo) throws ConfigurationException {
        logger.debug("Update System Information: {}", systemInfo);
        if (systemInfo.containsKey("system-name")) { 
            rraBuilder.getConfiguration().setProperty("id-info.system-name", systemInfo.get("system-name"));
        }
        if (systemInfo.containsKey("location-name")) { 
            rraBuilder.getConfiguration().setProperty("id-info.location-name", systemInfo.get("location-name"));
        }
        if (systemInfo.containsKey("railroad-name")) { 
            rraBuilder.getConfiguration().setProperty("id-info.railroad-name", systemInfo.get("railroad-name"));
        }
        if (systemInfo.containsKey("subdivision-name")) { 
            rraBuilder.getConfiguration().setProperty("id-info.subdivision-name", systemInfo.get("subdivision-name"));
        }
        onConfigChange(rraBuilder);
        parseSystemInformation(rraBuilder.getConfiguration());
    }

    public void updateDtmfCommand(final String command, final String bitSpec, final String digoutId) throws ConfigurationException {
        logger.debug("Update DTMF Command: {}:{}:{}", command, bitSpec, digoutId);
        final List<ImmutableHierarchicalConfiguration> dtmfCommands = rraBuilder.getConfiguration().immutableConfigurationsAt("controls.dtmf.command");
        int index = 0;
        for (ImmutableHierarchicalConfiguration dtmfCommandConfig : dtmfCommands) {
            if (command.equals(dtmfCommandConfig.getString("[@cmd]"))) {
                rraBuilder.getConfiguration().setProperty("controls.dtmf.command(" + index + ").bits", bitSpec);
                // Every existing output under the matched command is cleared before at most one is
                // added back. After an update, a command therefore drives zero or one output.
                rraBuilder.getConfiguration().clearTree("controls.dtmf.command(" + index + ").outputs.output");
                // The same rule applies as in addDtmfCommand: a null digoutId, or "NONE" in any
                // case, leaves the command without an output.
                if (digoutId != null && ! digoutId.equalsIgnoreCase("NONE")) { 
                    rraBuilder.getConfiguration().addProperty("controls.dtmf.command(" + index + ").outputs.output", digoutId);
                }
                onConfigChange(rraBuilder);
                break;
            }
            ++index;
        }
        parseDtmfCommands(rraBuilder.getConfiguration());
    }

    /**
     * Finds the first input whose id attribute equals inputID and overwrites its mnemonic and
     * bits. An unmatched id changes nothing, so no save happens.
     */
    public void updateDigitalInput(final String inputID, final String mnemonic, final String bitSpec) throws ConfigurationException {
        logger.debug("Update Digital Input: {}:{}:{}", inputID, mnemonic, bitSpec);
        final List<ImmutableHierarchicalConfiguration> digitalInputs = rraBuilder.getConfiguration().immutableConfigurationsAt("controls.dio_in.input");
        int index = 0;
        for (ImmutableHierarchicalConfiguration digitalInputConfig : digitalInputs) {
            if (inputID.equals(digitalInputConfig.getString("[@id]"))) { 
                rraBuilder.getConfiguration().setProperty("controls.dio_in.input(" + index + ").mnemonic", mnemonic);
                rraBuilder.getConfiguration().setProperty("controls.dio_in.input(" + index + ").bits", bitSpec);
                onConfigChange(rraBuilder);
                break;
            }
            ++index;
        }
        parseDigitalInputs(rraBuilder.getConfiguration());
    }

    /**
     * Only the bits of the first state with a matching id are replaced. An unknown id leaves the
     * file untouched.
     */
    public void updateSystemStateInput(final String inputID, final String bitSpec) throws ConfigurationException {
        logger.debug("Update System State Input: {}:{}", inputID, bitSpec);
        final List<ImmutableHierarchicalConfiguration> stateInputs = rraBuilder.getConfiguration().immutableConfigurationsAt("controls.system_state.state");
        int index = 0;
        for (ImmutableHierarchicalConfiguration stateInputConfig : stateInputs) { 
            if (inputID.equals(stateInputConfig.getString("[@id]"))) {
                rraBuilder.getConfiguration().setProperty("controls.system_state.state(" + index + ").bits", bitSpec);
                onConfigChange(rraBuilder);
                break;
            }
            ++index;
        }
        parseSystemStateInputs(rraBuilder.getConfiguration());
    }

    /**
     * Same matching as updateDigitalInput, but it walks indications.dio_out.output. The output is
     * found by its position among the output elements.
     */
    public void updateDigitalOutput(final String outputID, final String mnemonic, final String bitSpec) throws ConfigurationException {
        logger.debug("Update Digital Output: {}:{}:{}", outputID, mnemonic, bitSpec);
        final List<ImmutableHierarchicalConfiguration> digitalOutputs = rraBuilder.getConfiguration().immutableConfigurationsAt("indications.dio_out.output");
        int index = 0;
        for (ImmutableHierarchicalConfiguration digitalOutputConfig : digitalOutputs) { 
            if (outputID.equals(digitalOutputConfig.getString("[@id]"))) {
                rraBuilder.getConfiguration().setProperty("indications.dio_out.output(" + index + ").mnemonic", mnemonic);
                rraBuilder.getConfiguration().setProperty("indications.dio_out.output(" + index + ").bits", bitSpec);
                onConfigChange(rraBuilder);
                break;
            }
            ++index;
        }
        parseDigitalOutputs(rraBuilder.getConfiguration());
    }

    /**
     * save writes the builder's current tree to the file it was created from. Re-hashing straight
     * after means getMD5 reflects what was just written.
     */
    private void onConfigChange(FileBasedConfigurationBuilder<?> rraBuilder) throws ConfigurationException {
        rraBuilder.save();
        determineMD5();
    }

    //-------------------------------------------------------
    // XML Schema Handling
    //-------------------------------------------------------
    private final static String CONFIG_SCHEMA_FILENAME = "rra-config.xsd";

    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Makes the schema validation that load enables read a local schema file. All other entities
     * go to the default resolver.
     */
    private static class LocalSchemaResolver extends DefaultEntityResolver {
        private final ResourceLoader resourceLoader;

        public LocalSchemaResolver(ResourceLoader resourceLoader) { 
           this.resourceLoader = resourceLoader;
        }

        @Override
        public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException {
            // The match is by suffix, so any system id ending in rra-config.xsd is served from the
            // local file.
            if (systemId.endsWith(CONFIG_SCHEMA_FILENAME)) {
                InputStream stream = null;
                try { 
                    // The "file:" prefix makes the loader open a file-system resource. Because the
                    // path is relative, it is looked up from the process's working directory.
                    stream = resourceLoader.getResource("file:" + CONFIG_SCHEMA_FILENAME).getInputStream();
                } catch(IOException e) { 
                }
                // If opening failed, the IOException above leaves stream null. This branch then
                // throws, which makes the validating load fail.
                if (stream != null) {
                    final InputSource source = new InputSource(stream);
                    source.setPublicId(publicId);
                    source.setSystemId(systemId);
                    return source;
                } else {
                    throw new SAXException("Schema '" + CONFIG_SCHEMA_FILENAME + "' is not available");
                }
            }
            // Entities other than the config schema are handled by DefaultEntityResolver.
            return super.resolveEntity(publicId, systemId);
        }
    }
}
