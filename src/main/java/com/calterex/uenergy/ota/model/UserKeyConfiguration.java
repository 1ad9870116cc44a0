package com.calterex.uenergy.ota.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user key configuration, a properties file:
 * confirmation_method (0x02 or 0x04 asks for host validation) and
 * upgrade_behaviour (1 or 4 sets the application on the chip).
 */
public class UserKeyConfiguration {
	private int mConfirmationMethod;
	private int mUpgradeBehaviour;

	public UserKeyConfiguration() {
	}

	public void load(String path) {
		try {
			InputStream in = new FileInputStream(path);
			load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void load(InputStream in) {
		Properties properties = new Properties();
		try {
			properties.load(in);
			mConfirmationMethod = Integer.decode(properties.getProperty(
					"confirmation_method", "0").trim());
			mUpgradeBehaviour = Integer.decode(properties.getProperty(
					"upgrade_behaviour", "0").trim());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	public int getConfirmationMethod() {
		return mConfirmationMethod;
	}

	public int getUpgradeBehaviour() {
		return mUpgradeBehaviour;
	}
}
