/*
 * Talks to an HTTP registration service. Register records this node and stores the service base
 * URL, which the other calls build their requests on. Known connections are cached in a static
 * list, fetched from getconnections on first use and refetched after a successful register or
 * statistics update. The public calls catch and log exceptions and return a default code, an empty
 * string or null instead.
 */
package com.lanrelin.PPR.Registration;

import com.lanrelin.PPR.HelperModel.Utils;
import com.lanrelin.PPR.Logic.PPRLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PprRegistration extends ConnectionRegistry{

	private static final Gson gson = new Gson();
	/**
	 * Cache of connections; null until the first fetch, and replaced whole by each fetch rather
	 * than changed in place.
	 */
	private static List<ConnectionRegistry> nodesAddresses;
	/**
	 * Base URL with scheme and trailing slash once Register has run; empty before that, so other
	 * calls build paths with no host.
	 */
	private static String pprServiceURL = "";
	
	private static synchronized String getPprServiceURL(){
		return pprServiceURL;
	}
	
	private static synchronized void setPprServiceURL(String url){
		pprServiceURL = url;
	}
	
	public static synchronized int Register(String pprServiceURL, long connectionID, long connectionType, String nodeType, String description, String ipAddress, int port, String protocol){
		int resp = 21901;
	    try{
	    	if(!pprServiceURL.startsWith("http://") && !pprServiceURL.startsWith("https://"))
	    		pprServiceURL = "http://" + pprServiceURL;
	    	if(!pprServiceURL.endsWith("/"))
	    		pprServiceURL = pprServiceURL + "/";
	    	setPprServiceURL(pprServiceURL);
	    	String url = pprServiceURL + "register?connectionID=" + connectionID + "&connectionType=" + connectionType + "&nodeType=" + URLEncoder.encode(nodeType, StandardCharsets.UTF_8) + "&protocol=" + URLEncoder.encode(protocol, StandardCharsets.UTF_8) + "&host=" + URLEncoder.encode(ipAddress, StandardCharsets.UTF_8) + "&port=" + port + "&description=" + URLEncoder.encode(description, StandardCharsets.UTF_8);
	    	List<String> httpResp = Utils.sendHttp("GET", url, 10000);
	    	// Utils.sendHttp's list holds the status code text at index 0 and the body at index 1.
	    	// Only a "200" reply replaces the default code with the parsed body and refreshes the
	    	// connection cache.
	    	if (httpResp.get(0).equals("200")){
	    		resp = Integer.parseInt(httpResp.get(1));
	    		getNodesAddresses(getPprServiceURL(), true);
	    	}
	    }
    	catch(Exception ex){
    		PPRLogger.getInstance().ERROR(ex, "URL " + pprServiceURL + " connectionID: " + connectionID + " connectionType: " + connectionType + " descrption: " + description + " port: " + port + " protocol: " + protocol, "Registration");
         }
		return resp;
    }
	
	/**
	 * Uses the URL stored by Register. Returns the server's number on a 200 reply, else the same
	 * default as Register.
	 */
	public static synchronized int updateDestination(long connectionID, long connectionType, int destinationID, int destinationType){
		int resp = 21901;
	    try{
	    	String url = getPprServiceURL() + "updatedestination?connectionID=" + connectionID + "&connectionType=" + connectionType + "&destinationConnectionID=" + destinationID + "&destinationConnectionType=" + destinationType;
	    	List<String> httpResp = Utils.sendHttp("GET", url, 10000);
	    	if (httpResp.get(0).equals("200"))
	    		resp = Integer.parseInt(httpResp.get(1));
	    }
    	catch(Exception ex){
    		PPRLogger.getInstance().ERROR(ex, "URL " + getPprServiceURL() + " connectionID: " + connectionID + " connectionType: " + connectionType + " destinationConnectionID: " + destinationID + " destinationConnectionType: " + destinationType, "Registration");
         }
		return resp;
    }
	
	/**
	 * Searches the cache, fetching it if absent, then refetches once and searches again, so a
	 * connection registered since the last fetch is still found. Gives null when neither pass
	 * matches or a fetch throws.
	 */
	public static ConnectionRegistry getNodeAddress(long connectionID, long connectionType){
		try {
			ConnectionRegistry node;
			Iterator<ConnectionRegistry> iterator = getNodesAddresses(getPprServiceURL(), false).iterator();
			while( iterator.hasNext() ){
				node = iterator.next();
				if(node.getConnectionID() == connectionID && node.getConnectionType() == connectionType)
					return node;
			}

		    iterator = getNodesAddresses(getPprServiceURL(), true).iterator();
		    while( iterator.hasNext() ){
		    	node = iterator.next();
		    	if(node.getConnectionID() == connectionID && node.getConnectionType() == connectionType)
		    		return node;
		    }
		}
		catch(Exception ex){
			PPRLogger.getInstance().ERROR(ex, "ServerNode: " + connectionID + "-" + connectionType, "Registration");
		}
		return null;
	}
	
	public static ConnectionRegistry getNodeIDTypeX(String ipAddress, int port){
		try {
			ConnectionRegistry node;
			Iterator<ConnectionRegistry> iterator = getNodesAddresses(getPprServiceURL(), false).iterator();
			while( iterator.hasNext() ){
				node = iterator.next();
				if(node.getHost().equals(ipAddress) && node.getPort() == port){
					return node;
				}
			}

		    iterator = getNodesAddresses(getPprServiceURL(), true).iterator();
		    while( iterator.hasNext() ){
		    	node = iterator.next();
		    	if(node.getHost().equals(ipAddress) && node.getPort() == port){
		    		return node;
		    	}
		    }
		}
		catch(Exception ex){
			PPRLogger.getInstance().ERROR(ex, "ipAddress: " + ipAddress + " port" + port, "Registration");
		}
		return null;
	}
	
	/**
	 * Without reloadFlag the fetch happens only while the cache is null; with it every call
	 * fetches. The returned reference is the cache itself.
	 */
	public static List<ConnectionRegistry> getNodesAddresses(String url, boolean reloadFlag){
		try {
			if(!reloadFlag){
				if(nodesAddresses == null)
					setNodesAddresses(url);
			}
			else
				setNodesAddresses(url);
		} catch (Exception ex) {
			PPRLogger.getInstance().ERROR(ex, "URL: " + url + " reload: " + reloadFlag, "Registration");
		}
		return nodesAddresses;
	} 
	
	private static synchronized void setNodesAddresses(String url){
		try {
			// The cache is reset before the request, so a failed or non-200 fetch leaves an empty
			// list rather than the old entries.
			nodesAddresses = new ArrayList<ConnectionRegistry>();
			List<String> httpResp = Utils.sendHttp("GET", url + "getconnections", 10000);
			if(httpResp.get(0).equals("200")){
				nodesAddresses = gson.fromJson(httpResp.get(1), new TypeToken<List<ConnectionRegistry>>(){}.getType());
			}
			PPRLogger.getInstance().DEBUG(nodesAddresses.toString(), "URL: ", "Registration");
		} catch (Exception ex) {
			PPRLogger.getInstance().ERROR(ex, "URL: " + url, "Registration");
		}
	} 
	
	/**
	 * Posts form-encoded fields to updateStatistics. A 200 reply of 0 or 1 is turned into 21910,
	 * other numbers pass through, and the cache is refetched; otherwise the default is kept.
	 */
	public static synchronized int updateStatistics(long connectionID, long connectionType, String statistics){
		int resp = 21911;
	    try{
	    	String url = getPprServiceURL() + "updateStatistics";
	    	String body = "connectionID=" + connectionID + "&connectionType=" + connectionType + "&statistics=" + URLEncoder.encode(statistics, StandardCharsets.UTF_8);
	    	List<String> httpResp = Utils.sendPOST(url, body, null);
	    	if (httpResp.get(0).equals("200")){
	    		resp = Integer.parseInt(httpResp.get(1));
	    		if(resp == 0 || resp == 1)
	    			resp = 21910;
	    		getNodesAddresses(getPprServiceURL(), true);
	    	}
	    }
    	catch(Exception ex){
    		PPRLogger.getInstance().ERROR(ex, "URL " + pprServiceURL + " connectionID: " + connectionID + " connectionType: " + connectionType + " statistics: " + statistics);
         }
		return resp;
    }
	
	/**
	 * Returns the body of a 200 reply as is, and an empty string otherwise.
	 */
	public static String getDBStatistics(long clientID, long clientType){
		String resp = "";
	    try{
	    	String url = getPprServiceURL() + "getStatistics?connectionID=" + clientID + "&connectionType=" + clientType;
	    	List<String> httpResp = Utils.sendHttp("GET", url, 10000);
	    	if (httpResp.get(0).equals("200")){
	    		resp = httpResp.get(1);
	    	}
	    }
    	catch(Exception ex){
    		PPRLogger.getInstance().ERROR(ex, "clientID: " + clientID + " clientType: " + clientType, "Registration");
         }
		return resp;
    }
	
}
