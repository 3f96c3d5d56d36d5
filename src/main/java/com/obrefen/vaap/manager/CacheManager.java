/*
 * Holds three string-valued two-level (RAM and disk) caches behind a lazily created singleton:
 * credentials, general data and social-link data. Other managers reach them through getInstance()
 * and the getters. Building the singleton also invalidates caches that were stored under earlier
 * names, so constructing it clears that old data.
 */
package com.obrefen.vaap.manager;

import com.vincentbrison.openlibraries.android.dualcache.lib.DualCache;
import com.vincentbrison.openlibraries.android.dualcache.lib.DualCacheBuilder;

public class CacheManager {

    /**
     * Created on the first getInstance() call and then reused.
     */
    private static CacheManager instance = null;

    /**
     * ProfileChecker reads the login status from here under "cache_login_status" and passes the
     * value through EncryptedCache.decrypt.
     */
    private DualCache<String> credentialCache;
    /**
     * ProfileChecker stores "cache_profile_update_time" here as epoch milliseconds in string form.
     */
    private DualCache<String> cache;
    /**
     * SocialLinkManager keeps "cache_facebook_user_data" and "cache_social_link_mediacode" here.
     */
    private DualCache<String> socialLinkCache;

    public static CacheManager getInstance() {
        if(instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public CacheManager() {
        // The three live caches share the same RAM and disk size arguments and differ only in name
        // and in the integer passed after the name.
        credentialCache = new DualCacheBuilder<String>("Vaap-CredentialCache-04122017", 3, String.class)
                .useDefaultSerializerInRam(160 * 1000)
                .useDefaultSerializerInDisk(6400000, true);

        cache = new DualCacheBuilder<String>("Vaap-Cache-04122017",4, String.class)
                .useDefaultSerializerInRam(160 * 1000)
                .useDefaultSerializerInDisk(6400000, true);
        socialLinkCache = new DualCacheBuilder<String>("Vaap-SocialLink",3, String.class)
                .useDefaultSerializerInRam(160 * 1000)
                .useDefaultSerializerInDisk(6400000, true);

        // Caches stored under the earlier names
        new DualCacheBuilder<String>("Vaap-CredentialCache", 3, String.class)
                .useDefaultSerializerInRam(160 * 1000)
                .useDefaultSerializerInDisk(6400000, true).invalidate();
        // As with the builder above, this one is thrown away right after invalidate(), and nothing from it
        // is kept.
        new DualCacheBuilder<String>("Vaap-Cache", 4, String.class)
                .useDefaultSerializerInRam(160 * 1000)
                .useDefaultSerializerInDisk(6400000, true).invalidate();
    }

    public DualCache<String> getSocialLinkCache() {
        return socialLinkCache;
    }

    public DualCache<String> getCache() {
        return cache;
    }

    public DualCache<String> getCredentialCache() {
        return credentialCache;
    }
}
