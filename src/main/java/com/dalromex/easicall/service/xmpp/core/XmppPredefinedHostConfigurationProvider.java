/*
 * Chooses connection settings for an XMPP login by host name. When the class loads, a static map
 * from host key to factory is filled with the Gmail and Facebook factories. getConfiguration looks
 * up the requested host and falls back to a default factory that copies its arguments unchanged.
 * The predefined configurations subclass the plain value holder and rewrite getters at read time.
 * Because the map is static, factories added through registerFactory on any instance are seen by
 * every instance.
 */
package com.dalromex.easicall.service.xmpp.core;

import com.dalromex.easicall.util.StringUtils;
import com.jalvatra.util.Log;

import java.util.HashMap;
import java.util.Map;

public class XmppPredefinedHostConfigurationProvider {
	/**
	 * Keyed by each factory's getHost value. Lookups are exact, case-sensitive string matches, so
	 * "Gmail.com" falls through to the default factory.
	 */
	private static final Map<String, ConnectionConfigurationFactory> mConfigurationFactories = new HashMap<String, ConnectionConfigurationFactory>();
	/**
	 * Used for any host without a map entry, including a null host.
	 */
	private static final ConnectionConfigurationFactory DEFAULT_FACTORY = new ConnectionConfigurationFactory();

	static {
		// Static initializers run in textual order, so this block runs after the map field above
		// is created; placed before that field, init would put into a null map.
		init();
	}

	private static void init() {
		ConnectionConfigurationFactory[] factories = { new GmailConnectionConfigurationFactory(), new FacebookConnectionConfigurationFactory() };

		for (ConnectionConfigurationFactory f : factories) {
			mConfigurationFactories.put(f.getHost(), f);
		}
	}

	public void registerFactory(ConnectionConfigurationFactory factory) {
		String host = factory.getHost();

		// Blank hosts and duplicates are refused, so a predefined entry such as gmail.com cannot
		// be replaced here.
		if (StringUtils.isNullOrEmptyWhenTrimmed(host) || mConfigurationFactories.containsKey(host)) {
			throw new IllegalArgumentException(String.format("Host: %s", host));
		}

		mConfigurationFactories.put(host, factory);
	}

	public ConnectionConfiguration getConfiguration(String login, String host, int port,
			String serviceName) {
		ConnectionConfiguration config;
		ConnectionConfigurationFactory factory = mConfigurationFactories.get(host);

		if (factory != null) {
			Log.d(String.format("XMPP - using predefined configuration for: %s", host));
		} else {
			factory = DEFAULT_FACTORY;
		}

		config = factory.createConfiguration(login, host, port, serviceName);

		return config;
	}

	private static class GmailConnectionConfiguration extends ConnectionConfiguration {
		private static final String HOST = "gmail.com";

		public GmailConnectionConfiguration(String login, String host, int port, String serviceName) {
			super(login, host, port, serviceName);
		}

		@Override
		public String getLogin() {
			String login = super.getLogin();
			String defaultPostfix = "@" + HOST;

			// Appends the domain only when the login has no @ at all; a null login would throw
			// here.
			if (login.indexOf("@") < 0) {
				login += defaultPostfix;
			}

			return login;
		}

		@Override
		public String getHost() {
			// The passed host is ignored: the server to connect to is fixed, while the service
			// name stays the account domain.
			return "talk.google.com";
		}

		@Override
		public String getServiceName() {
			String serviceName = super.getServiceName();

			if (StringUtils.isNullOrEmptyWhenTrimmed(serviceName)) {
				serviceName = HOST;
			}

			return serviceName;
		}

	}

	private static class FacebookConnectionConfiguration extends ConnectionConfiguration {
		private static final String HOST = "facebook.com";

		public FacebookConnectionConfiguration(String login, String host, int port, String serviceName) {
			super(login, host, port, serviceName);
		}

		@Override
		public String getHost() {
			return "chat." + HOST;
		}
	}

	public static class ConnectionConfiguration {
		private String mLogin;
		private String mHost;
		private int mPort;
		private String mServiceName;

		public ConnectionConfiguration(String login, String host, int port, String serviceName) {
			this.mLogin = login;
			this.mHost = host;
			this.mPort = port;
			this.mServiceName = serviceName;
		}

		public String getLogin() {
			return mLogin;
		}

		public String getHost() {
			return mHost;
		}

		public int getPort() {
			return mPort;
		}

		public String getServiceName() {
			return mServiceName;
		}
	}

	public static class FacebookConnectionConfigurationFactory extends ConnectionConfigurationFactory {
		@Override
		public ConnectionConfiguration createConfiguration(String login, String host, int port, String serviceName) {
			return new FacebookConnectionConfiguration(login, host, port, serviceName);
		}

		@Override
		public String getHost() {
			return "facebook.com";
		}
	}

	public static class GmailConnectionConfigurationFactory extends ConnectionConfigurationFactory {
		@Override
		public ConnectionConfiguration createConfiguration(String login, String host, int port, String serviceName) {
			return new GmailConnectionConfiguration(login, host, port, serviceName);
		}

		@Override
		public String getHost() {
			return "gmail.com";
		}
	}

	public static class ConnectionConfigurationFactory {
		public String getHost() {
			return null;
		}

		public ConnectionConfiguration createConfiguration(String login, String host, int port, String serviceName) {
			return new ConnectionConfiguration(login, host, port, serviceName);
		}
	}
}
