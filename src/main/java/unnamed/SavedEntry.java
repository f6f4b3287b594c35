/*
 * Holds an index, a count and an enabled flag, built either directly or from a JSON array.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Entry that can also be read from a JSON array
 */

public final class SavedEntry {
	public final int index;
	final int count;
	public boolean enabled;

	public SavedEntry(int index, int count, boolean enabled){
		this.index = index;
		this.count = count;
		this.enabled = enabled;
	}

	public SavedEntry(int index, int count){
		this.index = index;
		this.count = count;
		// The two-argument form defaults to enabled.
		this.enabled = true;
	}

	public SavedEntry(JSONArray array) throws JSONException {
		// Expects index, count and flag at positions 0, 1 and 2; a missing or mistyped element
		// throws JSONException.
		index = array.getInt(0);
		count = array.getInt(1);
		enabled = array.getBoolean(2);
	}
}
