/*
 * Talks to the MPact server over HTTP or HTTPS: it logs in, reads the global config, site tags,
 * categories and the site owning given tag MACs, and posts tag and neighbor status. Public methods
 * either start an AsyncTask that calls a package-private fetch method on a pool thread, or forward
 * to the ServerTaskManager under its lock; the tasks and manager call back in here and results go
 * to the ConnectionCallback. Every request passes through httpGet or postStatus, which share the
 * protocol chosen at login, the proxy rules and the timeouts. Failed logins back off through a
 * Timer driven by static fields.
 */
package com.zebra.mpact.mpactclient.ServerConnection;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.zebra.mpact.mpactclient.JSON.ConfigData;
import com.zebra.mpact.mpactclient.JSON.ConfigResponse;
import com.zebra.mpact.mpactclient.JSON.SiteTag;
import com.zebra.mpact.mpactclient.MPactBeaconType;
import com.zebra.mpact.mpactclient.MPactLogLevel;
import com.zebra.mpact.mpactclient.MPactLogZone;
import com.zebra.mpact.mpactclient.MPactLogger;
import com.zebra.mpact.mpactclient.MPactServerInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that communicates with an MPact server
 * Callers of the functions that call the server can catch the exception if needed to find out whether the request failed
 */
public class ServerClient {

	/**
	 * The tasks log through this field as well, always in the server zone.
	 */
	MPactLogger logger = MPactLogger.getInstance();

	private Timer loginTimer;
	/**
	 * Initial delay of the poll timer in ms. It is static like currentLoginTimeout, so every
	 * instance shares it, and loginRequest sets it to the current timeout after each attempt.
	 */
	private static long pollDelay = 100L;
	private static final long MaxLoginTimeout = 5*60*1000; //LoginServer timeout in ms. 5 minutes
	private static final long MinLoginTimeout = 10*1000; //LoginServer timeout in ms
    /**
     * Starts at 10000 ms, doubles after each failed login up to 300000 ms, and returns to 10000 ms
     * on success; it is also the poll timer's period.
     */
    private static long currentLoginTimeout = MinLoginTimeout; //LoginServer timeout in ms

    /**
     * Status JSON objects waiting to be posted; queueTagStatus replaces the contents and
     * sendPendingStatus removes one per call.
     */
    ConcurrentLinkedQueue pendingStatus;

	/**
	 * True while sendPendingStatus is posting, so an overlapping call skips instead of sending in
	 * parallel.
	 */
	private AtomicBoolean sending;

	/**
	 * Scheme for every URL built here; it stays "https" until loginRequest sets it from
	 * serverInfo.getUseHTTPS.
	 */
	private String protocol = "https";

	/**
	 * Callback functions for return values
	 */

	private ConnectionCallback callback = null;

	/**
	 * Each call into the scheduler from this class and from the tasks holds its monitor, because
	 * the calls come from pool threads and public callers.
	 */
	ServerTaskManager scheduler;

	/**
	 * The queue and flag are created first; the scheduler is built with this client and started
	 * last, so both exist by the time it runs.
	 */
	public ServerClient(ConnectionCallback callback)
	{
		this.callback = callback;
        pendingStatus = new ConcurrentLinkedQueue();
        sending = new AtomicBoolean();
        ConnectionListener listener = new ConnectionListener();
        scheduler = new ServerTaskManager(this);
        scheduler.setListener(listener);
		scheduler.setEnabled(true);
        scheduler.start();
	}

	/**
	 * Reads result.data.items[0].attributes.config. A missing level, an empty items array or
	 * malformed JSON raises an exception, which is logged at debug level and gives a null return.
	 */
	private ConfigData parseConfig(InputStream stream) throws IOException, UnsupportedEncodingException {
		InputStreamReader reader = new InputStreamReader(stream,"UTF-8");
		ConfigData res = null;
		try {
			Gson gson = new Gson();
			ConfigResponse response= gson.fromJson(reader, ConfigResponse.class);
			res = response.result.data.items[0].attributes.config;
		}
		catch (Exception ex) 
		{
			logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Not able to parse config data. Exception = " + ex);
		}
		return res;
	}	
	
	private MPactServerInfo serverInfo;
	public void setServerInfo(MPactServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}
	private InputStream httpGet(String aCommand, String aQuery) throws IOException
	{
		String request;
		if (serverInfo.getPort() == -1)
			request = String.format(protocol + "://%s/%s/%s", serverInfo.getHost(), aCommand, aQuery);
		else
			request = String.format(protocol + "://%s:%d/%s/%s", serverInfo.getHost(), serverInfo.getPort(), aCommand, aQuery);

		URL url  = new URL(request);

		HttpURLConnection urlConnection;

		// With override off, the system's proxy selection applies. With override on, a null proxy
		// address forces a direct connection; otherwise an HTTP proxy at the configured address
		// and port is used.
		if (!serverInfo.isOverrideSystemProxy()) {
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		else {
			if (serverInfo.getProxyServerAddress() == null) {
                urlConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			}
			else {
			    urlConnection = (HttpURLConnection) url.openConnection(
					new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverInfo.getProxyServerAddress(), serverInfo.getProxyServerPort())));
	        }
		}

        trustAll(urlConnection);
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        // When NetworkUtils reports no active network, the request is never sent and the
        // IOException is reported as a failure by the calling task.
        if (NetworkUtils.isNetworkAvailable()) {
		    urlConnection.connect();
        }
        else {
            throw new IOException("A connected active network unavailable.");
        }
		InputStream res;
        // The code is only logged; getInputStream below throws an IOException for error statuses,
        // which is how HTTP failures reach callers.
        int HttpResult = urlConnection.getResponseCode();
        logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Response code: " + HttpResult);
        res = urlConnection.getInputStream();

		return  res;
	}

	private String readString(InputStream stream, int maxSize) throws IOException, UnsupportedEncodingException {
		Reader reader = new InputStreamReader(stream,"UTF-8");
		char[] buffer = new char[maxSize];
		reader.read(buffer);
		return new String(buffer);
	}	
	
	/**
	 * Posts json to .../proc/save/ followed by aCommand, using the same host, port, proxy and
	 * timeout rules as httpGet.
	 */
	private void postStatus(String aCommand, JSONObject json) throws IOException
	{
		String request;
		if (serverInfo.getPort() == -1)
			request = String.format( protocol + "://%s/stats/services/rest/v1/proc/save/", serverInfo.getHost()) + aCommand;
		else
			request = String.format( protocol + "://%s:%d/stats/services/rest/v1/proc/save/", serverInfo.getHost(), serverInfo.getPort()) + aCommand;
		URL url  = new URL(request);
		HttpURLConnection urlConnection = null;

		if (!serverInfo.isOverrideSystemProxy()) {
			urlConnection = (HttpURLConnection) url.openConnection();
		}
		else {
			if (serverInfo.getProxyServerAddress() == null) {
                urlConnection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
			}
			else {
			    urlConnection = (HttpURLConnection) url.openConnection(
						new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverInfo.getProxyServerAddress(), serverInfo.getProxyServerPort())));
			}
		}
        trustAll(urlConnection);
        urlConnection.setReadTimeout(10000);
        urlConnection.setConnectTimeout(15000);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Content-Language", "en-US");

        urlConnection.setUseCaches(false);
        urlConnection.setDoInput(true);
        urlConnection.setDoOutput(true);
        // Besides refusing to post without a network, this resets the login backoff to its minimum
        // before the body is written.
        if (NetworkUtils.isNetworkAvailable()) {
            currentLoginTimeout = MinLoginTimeout;
        }
        else {
            throw new IOException("A connected active network unavailable.");
        }
		DataOutputStream dataOS = new DataOutputStream(urlConnection.getOutputStream());
		dataOS.writeBytes(json.toString());

		// Flush and close connection to the output stream
		dataOS.flush();
		dataOS.close();

		// Reading the reply completes the exchange, and getInputStream throws for error statuses,
		// so a failed post reaches the caller; the reply text itself is not returned.
		InputStream is = urlConnection.getInputStream();

		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuffer response = new StringBuffer();
		while((line = rd.readLine()) != null) {
			response.append(line);
			response.append('\r');
		}
		rd.close();
	}
	
	/**
	 * Returns the whole items array, or null if parsing throws; the count is logged only when an
	 * array came back.
	 */
	private SiteTag[] parseTags(InputStream stream) throws IOException, UnsupportedEncodingException
	{
		InputStreamReader reader = new InputStreamReader(stream,"UTF-8");
		SiteTag[] tags = null;
		try {
			Gson gson = new Gson();
			ConfigResponse response = gson.fromJson(reader, ConfigResponse.class);
			tags = response.result.data.items;
		}
		catch (Exception ex) 
		{
			logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Not able to parse place holder data. Exception = " + ex);
		}
		if (tags != null)
		{	
			logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Tags In Site: " + tags.length);
		}
		return tags;		
	}

	/**
	 * A null site is still passed to callback.sendMessage and then returned, and SiteLookupTask
	 * treats null as site not found.
	 */
	String fetchSiteForTags(String[] taMacs) throws IOException
	{
		InputStream stream = openSiteForTags(taMacs);
		String site = parseSite(stream);
		if (callback != null)
		{
			callback.sendMessage(site);
		}
		return site;
	}
    /**
     * Posts {"clID": source, "Tags": [...]} built from the set to updateStatusForNeighboringTags.
     * If building the object throws a JSONException, the trace is printed and the post still goes
     * ahead with whatever was added.
     */
    final void updateNeighboringStatus(Set neighborsTag, String _source) throws IOException{
		JSONArray tagsToUpdate = new JSONArray(neighborsTag);
		JSONObject json = new JSONObject();
		try {
			json.put("clID", _source);
			json.put("Tags", tagsToUpdate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		postStatus("updateStatusForNeighboringTags", json);
	}

	/**
	 * Same parsing as parseTags; it differs only in its log text, so a failure also yields null.
	 */
	private SiteTag[] parseCategories(InputStream stream) throws IOException, UnsupportedEncodingException
	{
		InputStreamReader reader = new InputStreamReader(stream,"UTF-8");
		SiteTag[] categoryTags = null;
		try {
			Gson gson = new Gson();
			ConfigResponse response = gson.fromJson(reader, ConfigResponse.class);
			categoryTags = response.result.data.items;
		}
		catch (Exception ex) 
		{
			logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Not able to parse cvl data. Exception = " + ex);
		}
		if (categoryTags != null)
		{	
			logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Categories In Site: " + categoryTags.length);
		}
		return categoryTags;		
	}

	
	private InputStream openSiteForTags(String[] taMacs) throws UnsupportedEncodingException, IOException
	{
		boolean first = true;
		// Each MAC is URL-encoded, and the first flag puts ';' only between MACs: ["AA:BB","CC"]
		// gives siteForTagsProc?q=taMacs=AA%3ABB;CC,INCLUDE=siID;taMac. An empty array gives
		// "taMacs=,INCLUDE=...".
		String query = "siteForTagsProc?q=taMacs=";
		
		for (String mac : taMacs)
		{
			if (!first)
			{
				query += ";";
			}
			query += URLEncoder.encode(mac ,"UTF-8");
			first = false;
		}
		query +=",INCLUDE=siID;taMac";

		logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Get siteForTagsProc: " + query);
		
		return httpGet("stats/services/rest/v1/feature/list", query);
	}
	
	private String parseSite(InputStream stream) throws IOException, UnsupportedEncodingException
	{
		InputStreamReader reader = new InputStreamReader(stream,"UTF-8");
		String site = null;
		
		try {
			Gson gson = new Gson();
			ConfigResponse response = gson.fromJson(reader, ConfigResponse.class);
			// A null data block leaves site null without an exception, while an empty items array
			// throws and is caught below.
			if (response.result.data != null)
			{	
				site = response.result.data.items[0].site.id;
			}
		}
		catch (Exception ex) 
		{
			logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Not able to parse tag data. Exception = " + ex);
		}
		if (site != null)
		{	
			logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Site: " + site);
		}
		return site;		
	}
	
	/**
	 * A null tag array from a failed parse is still handed to callback.setSiteTags.
	 */
	void fetchCategories(String aSite) throws IOException
	{
		InputStream stream = cvlInSiteRequest(aSite);
		SiteTag[] tags = parseCategories(stream);
		if (callback != null)
		{
			callback.setSiteTags(tags);
		}
	}
	
	private InputStream openTagsInSite(String site) throws UnsupportedEncodingException, IOException
	{
		final String query = String.format("tagsInSite?q=siID=%s,INCLUDE=taMac;phMajor;phMinor;phID;TagStatus_ts;enableNotificationRegions;proximity;overrideProfGlobalSettings",
				URLEncoder.encode(site ,"UTF-8"));
		// The logged port is the raw value, so it shows -1 when the URL has no port.
		logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Get TagsInSite from " + protocol + "://" + serverInfo.getHost() + ":"+serverInfo.getPort());
		return httpGet("stats/services/rest/v1/feature/list", query);
	}
	private InputStream cvlInSiteRequest(String siteName) throws UnsupportedEncodingException, IOException
	{
		final String query = String.format("cvlInSite?q=siID=%s,INCLUDE=cvName;caName;phMajor;phMinor;phID;enableNotificationRegions",
				URLEncoder.encode(siteName ,"UTF-8"));

		logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Get cvlInSite from " + protocol + "://" + serverInfo.getHost() + ":"+serverInfo.getPort());
		return httpGet("stats/services/rest/v1/feature/list", query); 
	}
	void fetchTagsInSite(String siteName) throws IOException
	{	
		InputStream stream = openTagsInSite(siteName);
		SiteTag[] tags = parseTags(stream);
		if (callback != null)
		{
			callback.setServerTags(tags);
		}
	}

	// Set on this client's own connections only (see trustAll), never as the app's defaults
	private HostnameVerifier hostnameVerifier;
	/**
	 * Null until installTrustAllSsl succeeds; while it is null, trustAll changes nothing.
	 */
	private SSLSocketFactory trustAllFactory;

	/**
	 * Builds a TLS context from TrustAllManager and keeps its socket factory together with a
	 * TrustAllHostnameVerifier. If a step throws, the trace is printed and the factory keeps its
	 * earlier value. This runs on every HTTPS login that does not authenticate.
	 */
	private void installTrustAllSsl() {
		try {
			hostnameVerifier = new TrustAllHostnameVerifier(this);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, new X509TrustManager[] {new TrustAllManager(this)}, new java.security.SecureRandom());
			trustAllFactory = sc.getSocketFactory();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void trustAll(HttpURLConnection urlConnection) {
		// Applies only to HTTPS connections, and only when authentication is off and the factory
		// exists; every other connection keeps its default settings.
		if (trustAllFactory != null && !serverInfo.getAuthenticate() && urlConnection instanceof HttpsURLConnection) {
			((HttpsURLConnection) urlConnection).setSSLSocketFactory(trustAllFactory);
			((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
		}
	}

	/**
	 * Picks the scheme before anything else, because every later request reuses protocol. It then
	 * sends a GET to stats/dsr/login_submit with URL-encoded credentials.
	 */
	private InputStream loginRequest() throws IOException
	{
		if(serverInfo.getUseHTTPS()) {
			protocol = "https";
			if(!serverInfo.getAuthenticate())
				installTrustAllSsl();
		}
		else {
			protocol = "http";
		}
		final String query = String.format("login_submit?username=%s&password=%s&auth_service=local",
				URLEncoder.encode(serverInfo.getLoginID(),"UTF-8"), URLEncoder.encode(serverInfo.getPassword(),"UTF-8"));

		logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Logging in to " + protocol+"://" + serverInfo.getHost() + ":"+serverInfo.getPort());

		InputStream inputStream;
		try {
			inputStream = httpGet("stats/dsr", query);
			// On success the backoff returns to 10000 ms and any retry timer is stopped.
			currentLoginTimeout = MinLoginTimeout;
			pollDelay = MinLoginTimeout;
			cancelPollTimer();
		}
		catch(SocketTimeoutException ste) {
			// Backoff from 10000 ms: 20000, 40000, 80000, 160000, then 320000 capped to 300000.
			// The timer is cancelled before restarting, because startPollTimer does nothing while
			// a timer exists and the new period would otherwise be ignored.
			currentLoginTimeout *= 2;
			currentLoginTimeout = ((currentLoginTimeout <= MaxLoginTimeout) ? currentLoginTimeout : MaxLoginTimeout);
			pollDelay = currentLoginTimeout;
			Log.d("loginServer", "currentLoginTimeout:" + currentLoginTimeout);
			cancelPollTimer();
			startPollTimer();
			throw ste;
		}
		catch(IOException ex) {
			// Other IOExceptions get the same backoff and retry timer; SocketTimeoutException is a
			// subclass, caught above first. Both are rethrown so the caller sees the failure.
			currentLoginTimeout *= 2;
			currentLoginTimeout = ((currentLoginTimeout <= MaxLoginTimeout) ? currentLoginTimeout : MaxLoginTimeout);
			pollDelay = currentLoginTimeout;
			Log.d("loginServer", "currentLoginTimeout:" + currentLoginTimeout);
			cancelPollTimer();
			startPollTimer();
			throw ex;
		}
		return inputStream;
	}

	/**
	 * Success means only that no exception was thrown; up to 500 chars of the reply are consumed
	 * and then discarded.
	 */
	final void login() throws IOException {
		readString(loginRequest(), 500);
		logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Logged in to server");
	}

	/**
	 * compareAndSet lets one caller in at a time, and a concurrent caller returns without sending.
	 * The flag is cleared on every path before a rethrow, so a failed post cannot block later
	 * sends. If statuses remain after a send, another update is scheduled.
	 */
	final void sendPendingStatus() throws IOException, Exception {
		if (sending.compareAndSet(false, true)) {
		    try {
		        JSONObject json = (JSONObject) pendingStatus.poll();
				if (json != null) {
					postStatus("ss/updateClientStatus", json);
				}
				sending.compareAndSet(true, false);
		    } catch (IOException ex) {
				sending.compareAndSet(true, false);
		        throw(ex);
		    } catch (Exception e) {
				sending.compareAndSet(true, false);
		        throw (e);
		    }
		    if (pendingStatus.size() > 0) {
		        scheduler.scheduleStatusUpdate();
            }
		}
	}
	
	
	/**
	 * Fixed query for the GlobalSettings device config of type Tag.
	 */
	private InputStream configRequest() throws IOException
	{
		String query = "DeviceConfig?q=id=GlobalSettings,dcType=Tag";
		logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Get Config from " + protocol + "://" + serverInfo.getHost() + ":"+serverInfo.getPort());
		return httpGet("stats/services/rest/v1/feature/list", query); 
	}

	/**
	 * Parsing and the log line run even without a callback. Each numeric field goes through
	 * Integer.parseInt, which throws NumberFormatException on a null or non-numeric string, and
	 * that reaches ConfigTask as a failure.
	 */
	final void fetchConfig() throws IOException
	{
		InputStream stream = configRequest();
		ConfigData conf = parseConfig(stream);
		logger.log(MPactLogZone.MPactLogZoneServer, MPactLogLevel.MPactLogLevelDebug,"Config: UUID=" + conf.uuid + " beaconMode=" + conf.beaconMode);
		if (callback != null)
		{
			MPactBeaconType type;
			// Only 1, 2 and 4 are mapped; any other value, including 3, selects MPact.
			switch (Integer.parseInt(conf.beaconMode))
			{
				case 1:
					type =  MPactBeaconType.BatterySave;
					break;
				case 2:
					type = MPactBeaconType.iBeacon;
					break;
				case 4:
					type = MPactBeaconType.SecureCast;
					break;
				default:
					type = MPactBeaconType.MPact;
					break;
			}

			// 4 is used when the field is absent or not 1–3: 1 gives 0.5, 2 gives 4, 3 gives
			// 99999.
			double sensitivity = 4;
			if (conf.sensitivity != null)
			{
				switch (Integer.parseInt(conf.sensitivity))
				{
					case 1:
						sensitivity = 0.5;
						break;
					case 2:
						sensitivity = 4;
						break;
					case 3:
						sensitivity = 99999;
						break;
					default:
						sensitivity = 4;
						break;
				}
			}

			// The server value is used as is, and 3500 applies only when the field is absent.
			long timeout;
			if (conf.timeout != null)
			{
				timeout = Integer.parseInt(conf.timeout);
				
			}
			else
				timeout = 3500;

			callback.updateConfig(conf.uuid, type, sensitivity, timeout);
			// Becomes true once any of the up to four setScanPeriod calls returns true; each slot
			// is sent only when its field is present, with the last argument false.
			boolean allFound = false;

			if (conf.notification1 != null)
			{
				allFound = callback.setScanPeriod(1,Integer.parseInt(conf.notification1),false);
			}
			if (conf.notification2 != null)
			{
				boolean found = callback.setScanPeriod(2,Integer.parseInt(conf.notification2),false);
				allFound = allFound || found;
			}
			if (conf.notification3 != null)
			{
				boolean found = callback.setScanPeriod(3,Integer.parseInt(conf.notification3),false);
				allFound = allFound || found;
			}
			if (conf.notification4 != null)
			{
				boolean found = callback.setScanPeriod(4,Integer.parseInt(conf.notification4),false);
				allFound = allFound || found;
			}

			// apply the notification settings if any of them was accepted
			if (allFound)
			{
				callback.setScanPeriod(0, 0, true);
			}

		}
	}	

	/**
	 * Externally exposed functions
	 */

	public void requestLogin() {
		//if serverInfo is not set, return
		if (serverInfo != null) {
			// Nothing happens when serverInfo is unset or its host is empty.
			if(serverInfo.getHost().isEmpty())
				return;
			synchronized (scheduler) {
				scheduler.requestLogin();
			}
		}
	}

	/**
	 * From API 11 the thread-pool executor is used, because execute() there runs tasks one at a
	 * time on a serial executor; older versions use execute. The other async launchers below
	 * follow the same pattern.
	 */
	public void fetchTags(String siteName)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new TagTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, siteName);
		}
		else { 
			new TagTask(this).execute(siteName);
		}	  
	}

	/**
	 * Builds the status record with source "BLE", and a JSONException means nothing is queued. The
	 * queue is cleared before the new record is added, so only the newest status waits; the
	 * scheduler is then asked to send it.
	 */
	public void queueTagStatus (String taMac, int value, String _uqID, String _broadcastName, String siID)
	{
        JSONObject json = new JSONObject();
        try {
            json.put("clName", _broadcastName);
            json.put("clUqID", _uqID);
            json.put("taMac", taMac);
            json.put("tsBL", value);
            json.put("siID", siID);
            json.put("source", "BLE");
        } catch (JSONException e) {
            json = null;
            e.printStackTrace();
        }
        if (json != null) {
            pendingStatus.clear();
            pendingStatus.offer(json);
            synchronized (scheduler) {
                scheduler.scheduleStatusUpdate();
            }

        }
    }

    public void queueNeighborStatus (Set neighborTags, String _source) {
		synchronized (scheduler) {
			scheduler.queueNeighborUpdate(neighborTags, _source);
		}
	}

    public void lookupSites(String[] tags)
    {
        synchronized (scheduler) {
            scheduler.lookupSites(tags);
        }
    }

	public void resetTaskManager() {
		synchronized (scheduler) {
			scheduler.reset();
		}
	}

	public void fetchCategoriesAsync(String aSite)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new CategoriesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, aSite);
		}
		else { 
			new CategoriesTask(this).execute(aSite);
		}	  
	}

	/**
	 * Skipped when serverInfo is unset or its host is empty. The set and the source are passed as
	 * the StoreTask's two parameters.
	 */
	public void startNeighborUpdate(Set neighborsTag, String _source) {
		if (serverInfo != null) {
			if(serverInfo.getHost().isEmpty())
				return;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new StoreTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, neighborsTag, _source);
			} else {
				new StoreTask(this).execute(neighborsTag, _source);
			}
		}
	}

    public void lookupSiteAsync(String[] taMac)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new SiteLookupTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, taMac);
        }
        else {
            new SiteLookupTask(this).execute(taMac);
        }
    }

	public void pauseWorker() {
		synchronized (scheduler) {
			scheduler.pause();
		}
	}

	/**
	 * Only the poll timer is cancelled; the scheduler is left running.
	 */
	public void stop() {
		cancelPollTimer();
	}

	/**
	 * Does nothing while a timer exists. PollTask first runs after pollDelay ms and then every
	 * currentLoginTimeout ms, using the values read when the timer is created.
	 */
	public void startPollTimer()
	{
		if (loginTimer == null)
		{
			loginTimer = new Timer();
			loginTimer.scheduleAtFixedRate(new PollTask(this), pollDelay, currentLoginTimeout /* ms */);
		}
	}

	public void cancelPollTimer() {
		if (loginTimer != null)
		{
			// A cancelled Timer accepts no new tasks, so the field is nulled and the next
			// startPollTimer builds a fresh one.
			loginTimer.cancel();
			loginTimer = null;
		}			
	}

	/**
	 * Starts a LoginTask with no arguments.
	 */
	public void sendStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new LoginTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else {
			new LoginTask(this).execute();
		}
	}

    public void startTagSync() {
        // Guarded the same way as startNeighborUpdate: no serverInfo or an empty host means no
        // sync.
        if (serverInfo != null) {
			if(serverInfo.getHost().isEmpty())
				return;
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new SyncTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new SyncTask(this).execute();
			}
		}
    }

	public void fetchConfigAsync() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new ConfigTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else { 
			new ConfigTask(this).execute();
		}	  

	}

	/**
	 * Asks the callback to flush its reports; this does nothing when no callback was given.
	 */
	public void notifyCallback() {
		if (callback != null)
		{
			callback.flushReports();
		}
	}
}
