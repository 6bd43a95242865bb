/*
 * Shared constants: the platform's file separator and the addresses that mail from the log sender
 * goes to.
 */
package com.dalsatix.android.gaiagps.util;

import java.io.File;

public class ApplicationConstants {
	public static final String FILE_SEPARATOR = File.separator;

	/** Feedback, crash and log mails go to these addresses. */
	public static final String[] DEV_EMAIL_IDS = new String[] { "support@app.example" };
}
