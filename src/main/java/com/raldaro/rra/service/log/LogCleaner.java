/*
 * Deletes regular files older than a retention period from a fixed log directory and from the
 * subdirectories directly inside it, optionally keeping only files whose path ends in one of the
 * given suffixes. run() is the entry point; it hands the root to cleanDirectory, which asks
 * shouldFileBeDeleted about each non-directory entry. Any exception stops the pass and is logged
 * rather than thrown out of run().
 */
package com.raldaro.rra.service.log;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogCleaner implements Runnable {

	private final int logFileRetentionDays;
	private final List<String> logExtensions;
	private static final Logger logger = LoggerFactory.getLogger("rra");

	public LogCleaner(int logFileRetentionDays, List<String> logExtensions) {
		this.logFileRetentionDays = logFileRetentionDays;
		this.logExtensions = logExtensions;
	}

	public LogCleaner(int logFileRetentionDays) {
		this.logFileRetentionDays = logFileRetentionDays;
		// With no suffix list, every regular file old enough is deleted.
		this.logExtensions = null;
	}

	@Override
	public void run() {
		logger.info("Removing log files older than {} days", logFileRetentionDays);
		try {
			cleanDirectory(Paths.get("/media/sdcard/logs"), true);
		} catch(Exception e) {
			logger.error("Error cleaning up log directory", e);
		}
	}

	private void cleanDirectory(Path path, boolean recursive) throws IOException {
		try (DirectoryStream<Path> dirContents = Files.newDirectoryStream(path) ) {
			for (Path p : dirContents) {
				if (Files.isDirectory(p) && recursive) {
					// Passing false limits the walk to one level: a directory found inside a
					// subdirectory goes to shouldFileBeDeleted, which rejects it because it is not
					// a regular file.
					cleanDirectory(p, false);
				} else {
					if (shouldFileBeDeleted(p)) {
						logger.debug("Removing old log file: {}", p);
						FileUtils.deleteQuietly(p.toFile());
					}
				}
			}
		}
	}

	private boolean shouldFileBeDeleted(Path path) {
		if (Files.isRegularFile(path)) {
			long now = System.currentTimeMillis();
			long maxDiff = TimeUnit.DAYS.toMillis(logFileRetentionDays);
			boolean extensionMatches = false;

			if (logExtensions != null) {
				for (String logExtension : logExtensions) {
					// Matching is on the end of the whole path string, so a suffix of ".log"
					// matches "a.log".
					if (path.toString().endsWith(logExtension)) {
						extensionMatches = true;
						break;
					}
				}
			} else {
				extensionMatches = true;
			}
			// The age test is strict, so a file is deleted only once its age exceeds the limit;
			// with 7 days, maxDiff is 604800000 ms and a file exactly that old is kept.
			return (extensionMatches && (now - path.toFile().lastModified()) > maxDiff);
		}
		return false;
	}
}
