package com.obvaren.gespage.container;

import java.util.logging.Level;

// Niveaux de log des lignes écrites sur la console (System.out / System.err)
public class StdOutErrLevel extends Level {

	public static final Level STDOUT = new StdOutErrLevel("STDOUT", Level.INFO.intValue() + 1);
	public static final Level STDERR = new StdOutErrLevel("STDERR", Level.WARNING.intValue() + 1);

	private StdOutErrLevel(String name, int value) {
		super(name, value);
	}
}
