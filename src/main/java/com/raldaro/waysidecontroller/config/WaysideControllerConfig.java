package com.raldaro.waysidecontroller.config;

import com.google.common.primitives.Bytes;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * load() needs controllerConfigFilename bound from the wayside-controller properties before it
 * runs. The id and controllers values it then parses from the XML file replace whatever was bound
 * for them.
 */
@Configuration
@ConfigurationProperties(prefix="wayside-controller")
public class WaysideControllerConfig {
	// System property naming the directory where the config is to be found, e.g.:
	// -Dwaysidecontroller.conf.path=<path to dir> (defaults to the current directory)
	private static final String CONFIG_BASE_PATH_PROPERTY = "waysidecontroller.conf.path";
	
	// ID of the wayside ("none" if not given in the config file)
	private String id;
	// md5 of config file
	private String md5sum = "";
	// The name of the wayside controller configuration file (must exist in the config base dir)
	private String controllerConfigFilename;
	// full path of wayside controller configuration file
	private String configFilePath;
	// ArrayList of wayside controllers
	private List<Controller>controllers;
	
	public void setControllerConfigFilename(String filename) {this.controllerConfigFilename = filename;}
	public String getControllerConfigFilename() {return controllerConfigFilename;}
	public String getConfigFilePath() {return configFilePath;}
	
	private final Logger logger = LoggerFactory.getLogger("rra");
	private FileBasedConfigurationBuilder<XMLConfiguration> waysideBuilder;
		
	public void setId(String id) {this.id = id;}
	public String getId() {return id;}
	
	public String getMD5() {return md5sum;}
	
	public void setControllers(List<Controller>controllers) {this.controllers = controllers;}
	public List<Controller> getControllers() {return this.controllers;}
	
	public static class Controller {
		private String id;
		private String url;
		private boolean isEnabled;
		private int numControlBits;
		private int numIndicationBits;
		private int pollInterval;
		private int recallInterval;
		private boolean useSecurePoll;
		private boolean useControlCheckback;
		
		public Controller() {}
		
		public Controller(String id, String url) {
			this.id = id;			
			this.url = url;
		}
		
		public void setId(String id) {this.id = id;}
		public void setUrl(String url) {this.url = url;}
		public void setEnabled(boolean isEnabled) {this.isEnabled = isEnabled;}
		public void setNumControlBits(int numControlBits) {this.numControlBits = numControlBits;}
		public void setNumIndicationBits(int numIndicationBits) {this.numIndicationBits = numIndicationBits;}
		public void setPollInterval(int interval) {this.pollInterval = interval;}
		public void setRecallInterval(int interval) {this.recallInterval = interval;}
		public void setUseSecurePoll(boolean enable) {this.useSecurePoll = enable;}
		public void setUseControlCheckback(boolean enable) {this.useControlCheckback = enable;}
		public String getId() {return id;}
		public String getUrl() {return url;}
		public boolean isEnabled() {return isEnabled;}
		public int getNumControlBits() {return numControlBits;}
		public int getNumIndicationBits() {return numIndicationBits;}
		public int getPollInterval() {return pollInterval;}
		public int getRecallInterval() {return recallInterval;}
		public boolean getUseSecurePoll() {return useSecurePoll;}
		public boolean getUseControlCheckback() {return useControlCheckback;}
	}
	
	/**
	 * The schema is validated when the file is read, so an invalid file throws
	 * ConfigurationException and stops bean initialisation. waysideBuilder is stored only after
	 * parsing succeeds, and updateController relies on it being set.
	 */
	@PostConstruct
    public void load() throws ConfigurationException {
		// Determine full path for wayside configuration file: base path/wayside controller config filename
		configFilePath = System.getProperty(CONFIG_BASE_PATH_PROPERTY, ".") + "/" + getControllerConfigFilename();
		Parameters params = new Parameters();
		FileBasedConfigurationBuilder<XMLConfiguration> builder =
		    new FileBasedConfigurationBuilder<XMLConfiguration>(XMLConfiguration.class)
		    .configure(params.xml()
		        .setFileName(configFilePath)
		        .setSchemaValidation(true));
		XMLConfiguration config = builder.getConfiguration();
	    parseConfiguration(config);
	    waysideBuilder = builder;
	    determineMD5();
	}
	
	/**
	 * The hash covers only the bytes before the first "<!-- MD5:" marker, so a checksum line
	 * written into the file, and anything after it, does not change the result. On any failure the
	 * error is logged and md5sum keeps its previous value, which is "" before the first success.
	 */
	private void determineMD5() {
		// Generate MD5 of wayside config file
		try {
			byte[] data = Files.readAllBytes(Paths.get(getConfigFilePath()));
			byte[] fileData = data;
			int md5LineStart = Bytes.indexOf(data, "<!-- MD5:".getBytes());
			if (md5LineStart != -1) { 
				// MD5 present in file - need to MD5 the file data (everything above the MD5 line)
				// without the MD5 line itself...
				fileData = new byte[md5LineStart];
				System.arraycopy(data, 0, fileData, 0, md5LineStart);
			}		
			byte[] hash = MessageDigest.getInstance("MD5").digest(fileData);
			// "%032x" zero-pads to 32 hex digits, so a leading byte below 0x10 keeps its '0'. Only
			// the first 7 characters are kept: a digest starting 0x0a 0x1b 0x2c 0x3d gives
			// "0a1b2c3".
			md5sum = String.format("%032x", new BigInteger(1, hash)).substring(0, 7);
		} catch (Exception e) {
			logger.error("Error determining MD5 of wayside configuration file", e);
		}
	}
	
	/**
	 * The controller list is rebuilt from scratch on every call. protocol must be present, because
	 * it is lower-cased without a null check.
	 */
	private void parseConfiguration(ImmutableHierarchicalConfiguration config) {
		// Parse wayside controller components (ids, urls) from XML config file
		if (config.containsKey("[@id]")) {
		    // Use ID attribute of wayside if present in config file
			setId(config.getString("[@id]"));
		} else {
			// No ID attribute - use default
			setId("none");
		}
	    //Config contains list of controllers...
	    List<ImmutableHierarchicalConfiguration> controllerConfigs = config.immutableConfigurationsAt("controller");
	    //Construct ArrayList
	    List<Controller> controllers = new ArrayList<Controller>();
	    for (ImmutableHierarchicalConfiguration controllerConfig: controllerConfigs) {
	    	String id = controllerConfig.getString("id");
	    	String protocol = controllerConfig.getString("protocol").toLowerCase();
	    	String ipAddress = controllerConfig.getString("ip_address");
	    	String ipPort = controllerConfig.getString("ip_port");
	    	// Example URL string: modbus-tcp://192.168.33.191:502?slaveAddress=5
		    String url = protocol + "://" + ipAddress + ":" + ipPort;  
		    
	    	// unit_address is optional and is only ever added as the slaveAddress query parameter.
	    	if (controllerConfig.containsKey("unit_address")) {
	    		url = url + "?slaveAddress=" + controllerConfig.getString("unit_address");
	    	}
	    	Controller controller = new Controller(id, url);
	    	
	    	// No attribute for "enabled" in config file means the controller is enabled
	    	controller.setEnabled(  controllerConfig.getBoolean("[@enabled]",true));
	    	
	    	// Word counts become bit counts at 8 per word, so control_words of 4 gives 32 control
	    	// bits.
	    	controller.setNumControlBits( 8 * controllerConfig.getInt("control_words") );
	    	
	    	controller.setNumIndicationBits( 8 * controllerConfig.getInt("indication_words") );
	    	
	    	controller.setPollInterval(controllerConfig.getInt("poll_interval"));
	    		    	
	    	// With no recall_interval, a poll_interval of 1000 gives a recall interval of 5000.
	    	if (controllerConfig.containsKey("recall_interval")) {
		    	controller.setRecallInterval(controllerConfig.getInt("recall_interval"));
	    	} else {
	    		// Default recall interval is five times the poll interval
	    		controller.setRecallInterval( 5 * controllerConfig.getInt("poll_interval")  );
	    	}
	    	
	    	// Defaults to no secure poll or control check back
	    	controller.setUseSecurePoll( controllerConfig.getBoolean("use_secure_poll", false) );
	    	controller.setUseControlCheckback( controllerConfig.getBoolean("use_control_checkback", false) );
	    	
	    	// Add to ArrayList
	    	controllers.add(controller);
	    }
	    setControllers(controllers);
	}
	
	/**
	 * Updates config and writes updated settings to disk, then reloads the controller list.
	 */
	public void updateController(String id, Map<String, String> params) throws ConfigurationException {
		// Controllers are matched by the first element whose id equals the given id. Keys absent
		// from params are passed to setProperty as null; only "enabled" has a default.
		logger.debug("Update Controller: {}:{}", id, params);
		
		boolean foundMatchingController = false;
		
		ImmutableHierarchicalConfiguration configuration = this.waysideBuilder.getConfiguration();
		// Get wayside controllers list and loop through to find the ID matching the one we need to update.
		List<ImmutableHierarchicalConfiguration> waysideControllers = configuration.immutableConfigurationsAt("controller");
		// index counts every controller element in document order, so "controller(index)"
		// addresses the same element the loop is on.
		int index = 0;
    	for (ImmutableHierarchicalConfiguration controllerConfig: waysideControllers) {
		    if (id.equals(controllerConfig.getString("id"))) {
		    foundMatchingController = true;
		    	// Found controller to update
		    	String controllerElement = "controller(" + index + ")";
		    	// Update config object (which is mapped to XML document)
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + "[@enabled]", params.getOrDefault("enabled", "true"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".protocol", params.get("protocol"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".unit_address", params.get("unit-addr"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".ip_address", params.get("ip-addr"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".ip_port", params.get("ip-port"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".control_words", params.get("control-words"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".indication_words", params.get("indication-words"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".poll_interval", params.get("poll-interval"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".recall_interval", params.get("recall-interval"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".use_secure_poll", params.get("secure-poll"));
		    	this.waysideBuilder.getConfiguration().setProperty(controllerElement + ".use_control_checkback", params.get("control-checkback"));
		    	break;
		    }
		    index++;
    	}
    	// With no match, the file and md5sum are left untouched, but the list is still re-parsed
    	// below.
    	if (foundMatchingController==true) {
    		//Target controller was found and updated and needs to be written to disk
    		this.waysideBuilder.save();
    		// Rehashing must follow the save, because the hash is read from the file on disk.
    		determineMD5();
    	}	
    	
    	//Update config data object
    	parseConfiguration(this.waysideBuilder.getConfiguration());
	}
	
}
