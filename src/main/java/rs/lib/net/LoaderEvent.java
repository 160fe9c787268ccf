/*
 * Event sent by LoaderTask that carries either download progress (bytes loaded and total) or an
 * RsError; fields that a constructor doesn't set stay 0 or null.
 */
package rs.lib.net;

import rs.lib.RsError;
import rs.lib.event.Event;

public class LoaderEvent extends Event {
	private int loaded;
	private int total;
	private RsError error;

	public LoaderEvent(String type) {
		super(type);
	}

	public LoaderEvent(String type, int loaded, int total) {
		super(type);
		this.loaded = loaded;
		this.total = total;
	}

	public LoaderEvent (String type, RsError error) {
		super(type);
		this.error = error;
	}

	public RsError getError() {
		return error;
	}
	public int getTotal() {
		return total;
	}
	public int getLoaded() {
		return loaded;
	}
}
