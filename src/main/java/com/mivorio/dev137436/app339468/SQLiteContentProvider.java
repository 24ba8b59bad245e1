/*
 * Abstract ContentProvider base holding one per-thread Boolean, which starts as null on each
 * thread.
 */
package com.mivorio.dev137436.app339468;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
	private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
