/*
 * Holds a server-sent domain list with a timestamp, an enable flag, a host and two weight
 * integers; each domain entry has its own priority, its scheme and a list of DNS IPs with
 * priorities.
 */
package com.jalnevik.coincola.model.network.retrofit.response;

import androidx.annotation.Nullable;

import java.util.List;

public class DomainResponse {
	public long      timestamp;
	/**
	 * Nullable, so check it before iterating.
	 */
	@Nullable
	public List<DomainItem> domains;
	public boolean enable;
	public String host;
	public int weight_priority;
	public int weight_speed;
	
	public static class DomainItem{
		public String id;
		public String domain;
		public int priority;
		public String scheme;
		public List<DnsItem> dns;
	}
	
	public static class DnsItem{
		public int priority;
		public String ip;
	}
}
