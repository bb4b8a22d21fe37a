/*
 * Shares the provider authority, read from ProviderUris, alongside BaseColumns' column names.
 */
package app.tv;

import android.provider.BaseColumns;

import api.ProviderUris;

public interface EpgColumns extends BaseColumns {

    String authority = ProviderUris.getAuthority();
}
