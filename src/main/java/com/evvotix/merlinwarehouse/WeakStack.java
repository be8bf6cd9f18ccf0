package com.evvotix.merlinwarehouse;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A stack that holds its elements by weak reference, so that a finished activity can be collected.
 * Cleared references are dropped as the stack is read; iteration gives the live elements, oldest first.
 */
public class WeakStack<T> extends AbstractCollection<T> {
	private final List<WeakReference<T>> items = new ArrayList<WeakReference<T>>();

	@Override
	public boolean add(T item) {
		return items.add(new WeakReference<T>(item));
	}

	/** The newest live element, or null when there is none. */
	public T peek() {
		prune();
		return items.isEmpty() ? null : items.get(items.size() - 1).get();
	}

	@Override
	public boolean remove(Object item) {
		for (int i = items.size() - 1; i >= 0; i--) {
			T t = items.get(i).get();
			if (t != null && t.equals(item)) {
				items.remove(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public int size() {
		prune();
		return items.size();
	}

	@Override
	public Iterator<T> iterator() {
		prune();
		List<T> live = new ArrayList<T>();
		for (WeakReference<T> ref : items) {
			T t = ref.get();
			if (t != null) live.add(t);
		}
		return live.iterator();
	}

	private void prune() {
		for (int i = items.size() - 1; i >= 0; i--)
			if (items.get(i).get() == null) items.remove(i);
	}
}
