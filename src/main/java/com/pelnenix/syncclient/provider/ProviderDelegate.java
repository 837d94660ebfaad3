package com.pelnenix.syncclient.provider;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Supplies the encrypted database to providers.
 **/
public interface ProviderDelegate {
	 /**
	  * Every provider operation fetches the database through this call, so it must not return null
	  * once the provider is in use.
	  */
	 SQLiteDatabase getWritableDb();
}
