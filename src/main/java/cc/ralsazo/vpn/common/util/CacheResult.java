/*
 * Outcome of a cache lookup. NOT_IN_CACHE means the external API must be asked.
 */
package cc.ralsazo.vpn.common.util;

enum CacheResult {
    VPN_BLOCKED,
    GEO_BLOCKED,
    NOT_BLOCKED,
    NOT_IN_CACHE;
}
