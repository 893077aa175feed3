// Stands in for the Getui push SDK's store task (com.igexin.push.b.d): a task that writes values by id into the store.
package com.igexin.push.b;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class d {
	/** The SDK's values by id, shared by all tasks. */
	public static final Map<Integer, Object> STORE = Collections.synchronizedMap(new HashMap<Integer, Object>());
	protected Map<Integer, Object> d = STORE;

	public abstract void a();
}
