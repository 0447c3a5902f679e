package com.obvaren.gespage.container;

import java.io.ByteArrayOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

// Flux qui envoie au logger, à chaque flush, le texte reçu
public class LoggingOutputStream extends ByteArrayOutputStream {

	private Logger logger;
	private Level level;

	public LoggingOutputStream(Logger logger, Level level) {
		this.logger = logger;
		this.level = level;
	}

	@Override
	public synchronized void flush() {
		String record = toString();
		reset();
		// retire le saut de ligne final ; une ligne vide n'est pas loggée
		if (record.endsWith(System.lineSeparator()))
			record = record.substring(0, record.length() - System.lineSeparator().length());
		if (record.length() > 0)
			logger.logp(level, "", "", record);
	}
}
