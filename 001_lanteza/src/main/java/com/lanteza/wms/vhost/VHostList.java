/*
 * Keeps the configured virtual host entries in a map keyed by name and tells registered listeners
 * when entries are created, updated or destroyed. loadConfig reads the file whose location
 * Bootstrap reports. reloadConfig wraps that load in a mark-and-sweep pass over each entry's
 * visited flag. Reads of names and items return copies taken under the map lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList {
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

	public void loadConfig() {
		String vhostXMLPath = Bootstrap.getVHostsXMLURL();
		// With no path, nothing is loaded and a message goes to standard output.
		if (vhostXMLPath != null)
			VHostListUtils.loadConfigFile(this, vhostXMLPath);
		else
			System.out.println(FileChunk.getChars(698 / 153, ""));
	}

	/**
	 * The order is unmark, load, then sweep. Any entry the load does not mark visited is
	 * destroyed, and listeners get onVHostItemDestroy before it leaves the map.
	 */
	public void reloadConfig() {
		this.markAllUnvisited();
		this.loadConfig();
		this.removeUnvisitedItems();
	}

	final private void markAllUnvisited() {
		synchronized (vhostMap) {
			for (VHostItem vhostItem : vhostMap.values())
				vhostItem.setVisited(false);
		}
	}

	final private void removeUnvisitedItems() {
		synchronized (vhostMap) {
			// Iterates over a copy of the keys, because removing from a HashMap while iterating
			// its own key set throws ConcurrentModificationException. The destroy callbacks run
			// while the map lock is held.
			for (String name : new ArrayList<String>(vhostMap.keySet())) {
				VHostItem existingVHostItem = vhostMap.get(name);
				if (!existingVHostItem.isVisited()) {
					this.notifyVHostItemDestroy(existingVHostItem);
					vhostMap.remove(name);
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy. Callers that change or iterate it should hold the same map
	 * lock the other methods use.
	 */
	public Map<String, VHostItem> getVHostMap() {
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify vhostItemNotify) {
		synchronized (listeners) {
			listeners.add(vhostItemNotify);
		}
	}

	public void removeVHostItemListener(IVHostItemNotify vhostItemNotify) {
		synchronized (listeners) {
			listeners.remove(vhostItemNotify);
		}
	}

	public void notifyVHostItemCreate(VHostItem vhostItem) {
		ArrayList<IVHostItemNotify> curListeners = null;
		synchronized (listeners) // local var used to avoid
									// "ConcurrentModificationException"
		{
			curListeners = new ArrayList<IVHostItemNotify>(listeners);
		}

		// Callbacks run outside the listener lock, so a listener added or removed during them only
		// affects the next notification.
		for (IVHostItemNotify vhostItemNotify : curListeners)
			vhostItemNotify.onVHostItemCreate(vhostItem);
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem) {
		ArrayList<IVHostItemNotify> curListeners = null;
		synchronized (listeners) // local var used to avoid
									// "ConcurrentModificationException"
		{
			curListeners = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify vhostItemNotify : curListeners)
			vhostItemNotify.onVHostItemUpdate(vhostItem);
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem) {
		ArrayList<IVHostItemNotify> curListeners = null;
		synchronized (listeners) // local var used to avoid
									// "ConcurrentModificationException"
		{
			curListeners = new ArrayList<IVHostItemNotify>(listeners);
		}

		for (IVHostItemNotify vhostItemNotify : curListeners)
			vhostItemNotify.onVHostItemDestroy(vhostItem);
	}
	
	/**
	 * The list is a snapshot, so later changes to the map do not show up in it.
	 */
	public List<String> getVHostNames() {
		synchronized (vhostMap) {
			return new ArrayList<String>(vhostMap.keySet());
		}
	}

	public List<VHostItem> getVHostItems() {
		synchronized (vhostMap) {
			return new ArrayList<VHostItem>(vhostMap.values());
		}
	}
}
