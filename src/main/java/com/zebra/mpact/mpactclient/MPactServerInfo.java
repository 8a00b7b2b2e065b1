package com.zebra.mpact.mpactclient;

/**
 * Where and how the client reaches the location server. A port of -1 means the protocol's own.
 */
public class MPactServerInfo
{
	private String host = "";
	private int port = -1;
	private String loginID;
	private String password;
	private boolean useHTTPS;
	private boolean authenticate;
	private boolean overrideSystemProxy;
	private String proxyServerAddress;
	private int proxyServerPort;

	public String getHost() { return host; }

	public void setHost(String host) { this.host = host; }

	public int getPort() { return port; }

	public void setPort(int port) { this.port = port; }

	public String getLoginID() { return loginID; }

	public void setLoginID(String loginID) { this.loginID = loginID; }

	public String getPassword() { return password; }

	public void setPassword(String password) { this.password = password; }

	public boolean getUseHTTPS() { return useHTTPS; }

	public void setUseHTTPS(boolean useHTTPS) { this.useHTTPS = useHTTPS; }

	/** Whether the server's certificate is checked; when not, every certificate is trusted. */
	public boolean getAuthenticate() { return authenticate; }

	public void setAuthenticate(boolean authenticate) { this.authenticate = authenticate; }

	public boolean isOverrideSystemProxy() { return overrideSystemProxy; }

	public void setOverrideSystemProxy(boolean overrideSystemProxy) { this.overrideSystemProxy = overrideSystemProxy; }

	/** With the system proxy overridden: the proxy to use, or null for none. */
	public String getProxyServerAddress() { return proxyServerAddress; }

	public int getProxyServerPort() { return proxyServerPort; }
}
