/*
 * A size-bounded cache: the HashMap holds the values and the LinkedList keeps the keys, newest
 * first. put moves its key to the front, and once the list grows past maxSize, it evicts the last
 * key from both structures; for example, with maxSize 2, putting a, b and c evicts a.
 */
package com.syvovio.camp.kcore.tools.map;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TCLinkedHashMap<K, V> {

	private int maxSize = 100;
	private int maxLocatin = 20;
	private Map<K, V> map = new HashMap<K, V>();
	private LinkedList<K> list = new LinkedList<K>();

	public TCLinkedHashMap() {
	}

	public TCLinkedHashMap(int maxSize) {
		this.maxSize = maxSize;
	}

	public TCLinkedHashMap(int maxSize, int maxLocatin) {
		this.maxSize = maxSize;
		this.maxLocatin = maxLocatin;
	}

	public V get(K key) {
		// A hit moves its key to the front only when it sits past index maxLocatin; with the
		// default 20, a key at index 21 moves, one at 20 stays. Each lookup scans the list
		// linearly.
		if (map.containsKey(key) && list.contains(key)
				&& list.indexOf(key) > maxLocatin) {
			list.remove(key);
			list.add(0, key);
		}
		return map.get(key);
	}

	public void put(K key, V value) {
		if (list.contains(key)) {
			list.remove(key);
		}
		map.put(key, value);
		list.add(0, key);
		if (list.size() > maxSize) {
			list.getLast();
			map.remove(list.getLast());
			list.removeLast();
		}
	}

	public void clear() {
		map.clear();
		list.clear();
	}

	public void remove(K key) {
		map.remove(key);
		list.remove(key);
	}

	public boolean containsKey(String key) {
		return map.containsKey(key) & list.contains(key);
	}

	public int size() {
		return map.size();
	}

}
