/*
 * Keeps the target device's port, host, name, model, app type and credential in one static
 * Settings2 object behind a lazily created singleton. Accessors touch that object directly, and
 * reset replaces it, so every string returns to "" and the port to 0.
 */
package com.ralverio.companionutil;

public class DeviceSettings {
    static final class Settings2
    {
        public int port = 0;
        public String host = "";
        public String name = "";
        public String model = "";
        public String appType = "";
        public String credential = "";
    }
    /**
     * Shared static state; WakeupSender reads its port to choose the app type it sends.
     */
    private static Settings2 settings;    
    
    private static DeviceSettings instance = null;

    public static DeviceSettings getInstance() {
		if (instance == null) {
			instance = new DeviceSettings();
			ensureSettings(false);
		}
		return instance;
	}

    /// @param clear デフォルト設定に戻す場合はtrue
    private static void ensureSettings(boolean clear)
    {
        // A true clear always replaces the object; false only fills in a missing one.
        if (clear || settings == null)
        {
        	settings = new Settings2();
        }
    }

    private DeviceSettings()
    {
    }

	protected void setPort(int port_) {
		settings.port = port_;
	}

	protected int getPort() {
		return settings.port;
	}

	protected void setHost(String hostname_) {
		settings.host = hostname_;
	}

	protected String getHost() {
		return settings.host;
	}

	protected void setName(String name_) {
		settings.name = name_;
	}

	protected String getName() {
		return settings.name;
	}

	protected void setModel(String model_) {
		settings.model = model_;
	}

	protected String getModel() {
		return settings.model;
	}
	
	protected void setAppType(String app_type_) {
		settings.appType = app_type_;
	}

	protected String getAppType() {
		return settings.appType;
	}

	protected void setCredential(String cred_) {
		settings.credential = cred_;
	}

	protected String getCredential() {
		return settings.credential;
	}

	protected void reset()
	{
		ensureSettings(true);
	}
}
