package cc.ralsazo.vpn.common.util;

import cc.ralsazo.vpn.common.VPNDatabaseManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import lombok.NonNull;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VPNUtil {


    public static CompletableFuture<Boolean> isException(String uuidOrIP) {
        return CompletableFuture.supplyAsync(() -> {

            try (PreparedStatement selectExceptionStatement = VPNDatabaseManager.getConnection().prepareStatement("SELECT id FROM watchdog_exception_list WHERE id=?;")) {

                selectExceptionStatement.setString(1, uuidOrIP);

                final ResultSet selectedExceptionResult = selectExceptionStatement.executeQuery();

                if (selectedExceptionResult.next()) {
                    // uuid or ip is registered
                    return true;
                }

                return false;

            } catch (SQLException e) {
                VPNDatabaseManager.getLogger().info("Could not execute 'SELECT' statement for 'watchdog_exception_list'.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                return false;
            }
        });
    }

    public static CompletableFuture<Void> addException(String uuidOrIP) {
        return CompletableFuture.supplyAsync(() -> {

            try (PreparedStatement insertExceptionStatement = VPNDatabaseManager.getConnection().prepareStatement("INSERT INTO watchdog_exception_list (id) VALUES (?);")) {

                insertExceptionStatement.setString(1, uuidOrIP);

                insertExceptionStatement.execute();
                return null;

            } catch (SQLException e) {
                VPNDatabaseManager.getLogger().info("Could not execute 'INSERT' statement for 'watchdog_exception_list'.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                throw new CompletionException(e);
            }
        });
    }

    public static CompletableFuture<Void> removeException(String uuidOrIP) {
        return CompletableFuture.supplyAsync(() -> {

            try (PreparedStatement deleteExceptionStatement = VPNDatabaseManager.getConnection().prepareStatement("DELETE FROM watchdog_exception_list WHERE id=?;")) {

                deleteExceptionStatement.setString(1, uuidOrIP);

                deleteExceptionStatement.execute();
                return null;

            } catch (SQLException e) {
                VPNDatabaseManager.getLogger().info("Could not execute 'INSERT' statement for 'watchdog_exception_list'.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                throw new CompletionException(e);
            }
        });
    }

    public static CompletableFuture<Boolean> isVPN(@NonNull String ipAddress) {
        if (ipAddress.equalsIgnoreCase("localhost") || ipAddress.equalsIgnoreCase("127.0.0.1")) {
            VPNDatabaseManager.getLogger().info("Local connections won't be checked against the database.");
            return CompletableFuture.completedFuture(false);
        }

        return CompletableFuture.supplyAsync(() -> {


            // check if the address is already present in 'watchdog_ip_list'
            try (PreparedStatement selectVPNAddressesStatement = VPNDatabaseManager.getConnection().prepareStatement("SELECT allowed, cachedOn FROM watchdog_ip_list WHERE address=?;")) {

                selectVPNAddressesStatement.setString(1, ipAddress);

                final ResultSet selectedVPNAddressesResult = selectVPNAddressesStatement.executeQuery();

                if (selectedVPNAddressesResult.next()) {
                    // ip address is registered, retrieve whether or not this address is a vpn
                    final boolean allowed = selectedVPNAddressesResult.getBoolean("allowed");
                    final long cachedOn = selectedVPNAddressesResult.getLong("cachedOn");

                    if (new Date().getTime() - VPNDatabaseManager.getVpnCacheDuration().toMillis() > cachedOn) {
                        // if the ip address has been in the cache for longer than vpnCacheDuration, we remove it from the cache and handle it like the client has no entry in the ip check database
                        try (PreparedStatement deleteCacheEntryStatement = VPNDatabaseManager.getConnection().prepareStatement("DELETE FROM watchdog_ip_list WHERE address=?;")) {

                            deleteCacheEntryStatement.setString(1, ipAddress);

                            deleteCacheEntryStatement.execute();
                        }
                    } else {
                        return allowed;
                    }
                }
            } catch (SQLException e) {
                VPNDatabaseManager.getLogger().info("Could not execute 'SELECT' or 'DELETE' statement for 'watchdog_ip_list'.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                return false;
            }

            // access the proxycheck api if the address isn't known in the database
            final OkHttpClient httpClient = new OkHttpClient();
            final Request request = new Request.Builder().url(VPNDatabaseManager.getApiUrl() + ipAddress + "?key=" + VPNDatabaseManager.getApiKey() + "&vpn=1").build();

            final Response response;
            try {
                response = httpClient.newCall(request).execute();
            } catch (IOException e) {
                // the api key is left out of the logged url
                VPNDatabaseManager.getLogger().info("Could not execute 'GET " + request.url().newBuilder().removeAllQueryParameters("key").build() + "'.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                return false;
            }

            JsonParser parser = new JsonParser();
            JsonElement rootElement = null;
            try {
                rootElement = parser.parse(response.body().string());
            } catch (IOException e) {
                VPNDatabaseManager.getLogger().info("Could not parse response from ProxyCheck-API into a json object.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                return false;
            }

            if (rootElement.getAsJsonObject().get("status").getAsString().equalsIgnoreCase("denied")) {
                String denialReason = rootElement.getAsJsonObject().get("message").getAsString();
                String status = rootElement.getAsJsonObject().get("status").getAsString();

                VPNDatabaseManager.getLogger().info("ProxyCheck-API denied the request with status '" + status + "' and the message '" + denialReason + "'.");
                return false;
            }

            if (rootElement.getAsJsonObject().get("status").getAsString().equalsIgnoreCase("error")) {
                String message = rootElement.getAsJsonObject().get("message").getAsString();
                String status = rootElement.getAsJsonObject().get("status").getAsString();

                VPNDatabaseManager.getLogger().info("ProxyCheck-API returned an error with status '" + status + "' and the message '" + message + "'.");
                return false;
            }

            if (rootElement.getAsJsonObject().get("status").getAsString().equalsIgnoreCase("warning")) {
                String message = rootElement.getAsJsonObject().get("message").getAsString();
                String status = rootElement.getAsJsonObject().get("status").getAsString();

                VPNDatabaseManager.getLogger().info("ProxyCheck-API returned a warning with status '" + status + "' and the message '" + message + "'.");
            }

            try (PreparedStatement insertAddressCacheStatement = VPNDatabaseManager.getConnection().prepareStatement("INSERT INTO watchdog_ip_list (address, allowed, cachedOn) VALUES (?, ?, ?);")) {

                insertAddressCacheStatement.setString(1, ipAddress);
                insertAddressCacheStatement.setLong(3, new Date().getTime());

                final String isProxy = rootElement.getAsJsonObject().get(ipAddress).getAsJsonObject().get("proxy").getAsString();

                if (isProxy.equalsIgnoreCase("yes")) {
                    // the address is a proxy / vpn, which is stored as 'allowed' = true
                    insertAddressCacheStatement.setBoolean(2, true);
                    insertAddressCacheStatement.execute();

                    return true;
                }

                // 'yes' wasn't found, meaning the ip address isnt a vpn
                insertAddressCacheStatement.setBoolean(2, false);
                insertAddressCacheStatement.execute();
                return false;

            } catch (SQLException e) {
                VPNDatabaseManager.getLogger().info("Could not execute 'INSERT' statement for 'watchdog_ip_list'.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                return false;
            }
        });
    }

    public static CompletableFuture<BlockReason> isVPNorGeoBlock(@NonNull String ipAddress) {
        if (ipAddress.equalsIgnoreCase("localhost") || ipAddress.equalsIgnoreCase("127.0.0.1")) {
            VPNDatabaseManager.getLogger().info("Local connections won't be checked against the database.");
            return CompletableFuture.completedFuture(BlockReason.NONE);
        }

        return CompletableFuture.supplyAsync(() -> {

            final CacheResult cacheResult;

            try {
                cacheResult = isAddressCached(ipAddress).get();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            }

            if (cacheResult == CacheResult.VPN_BLOCKED) {
                return BlockReason.VPN_USE;
            }

            if (cacheResult == CacheResult.GEO_BLOCKED) {
                return BlockReason.GEO_BLOCK;
            }

            if (cacheResult == CacheResult.NOT_BLOCKED) {
                return BlockReason.NONE;
            }


                // the address hasn't been checked or isn't cached or isn't cached anymore
                // access the proxycheck api if the address isn't known in the database
                final OkHttpClient httpClient = new OkHttpClient();
                final Request request = new Request.Builder().url(VPNDatabaseManager.getApiUrl() + ipAddress + "?key=" + VPNDatabaseManager.getApiKey() + "&vpn=1&asn=1").build();

                final Response response;
                try {
                    response = httpClient.newCall(request).execute();
                } catch (IOException e) {
                    // the api key is left out of the logged url
                    VPNDatabaseManager.getLogger().info("Could not execute 'GET " + request.url().newBuilder().removeAllQueryParameters("key").build() + "'.");
                    VPNDatabaseManager.getLogger().info(e.getMessage());
                    return BlockReason.NONE;
                }

                JsonParser parser = new JsonParser();
                JsonElement rootElement = null;
                try {
                    rootElement = parser.parse(response.body().string());
                } catch (IOException e) {
                    VPNDatabaseManager.getLogger().info("Could not parse response from ProxyCheck-API into a json object.");
                    VPNDatabaseManager.getLogger().info(e.getMessage());
                    return BlockReason.NONE;
                }

                if (rootElement.getAsJsonObject().get("status").getAsString().equalsIgnoreCase("denied")) {
                    String denialReason = rootElement.getAsJsonObject().get("message").getAsString();
                    String status = rootElement.getAsJsonObject().get("status").getAsString();

                    VPNDatabaseManager.getLogger().info("ProxyCheck-API denied the request with status '" + status + "' and the message '" + denialReason + "'.");
                    return BlockReason.NONE;
                }

                if (rootElement.getAsJsonObject().get("status").getAsString().equalsIgnoreCase("error")) {
                    String message = rootElement.getAsJsonObject().get("message").getAsString();
                    String status = rootElement.getAsJsonObject().get("status").getAsString();

                    VPNDatabaseManager.getLogger().info("ProxyCheck-API returned an error with status '" + status + "' and the message '" + message + "'.");
                    return BlockReason.NONE;
                }

                if (rootElement.getAsJsonObject().get("status").getAsString().equalsIgnoreCase("warning")) {
                    String message = rootElement.getAsJsonObject().get("message").getAsString();
                    String status = rootElement.getAsJsonObject().get("status").getAsString();

                    VPNDatabaseManager.getLogger().info("ProxyCheck-API returned a warning with status '" + status + "' and the message '" + message + "'.");
                }

                try (PreparedStatement insertAddressCacheStatement = VPNDatabaseManager.getConnection().prepareStatement("INSERT INTO watchdog_ip_list (address, allowed, cachedOn) VALUES (?, ?, ?);");
                     PreparedStatement deleteAddressCacheStatement = VPNDatabaseManager.getConnection().prepareStatement("DELETE FROM watchdog_ip_list WHERE address=?;")) {

                    insertAddressCacheStatement.setString(1, ipAddress);

                    final String isProxy = rootElement.getAsJsonObject().get(ipAddress).getAsJsonObject().get("proxy").getAsString();
                    final String countryName = rootElement.getAsJsonObject().get(ipAddress).getAsJsonObject().get("country").getAsString();

                    // an address can still have a valid entry in one of the caches, which the new answer replaces
                    deleteAddressCacheStatement.setString(1, ipAddress);
                    deleteAddressCacheStatement.execute();

                    if (isProxy.equalsIgnoreCase("yes")) {
                        // the address is a proxy / vpn, which is stored as 'allowed' = true
                        insertAddressCacheStatement.setBoolean(2, true);
                        insertAddressCacheStatement.setLong(3, new Date().getTime());
                        insertAddressCacheStatement.execute();

                        return BlockReason.VPN_USE;
                    }

                    // 'yes' wasn't found, meaning the ip address isnt a vpn
                    insertAddressCacheStatement.setBoolean(2, false);
                    insertAddressCacheStatement.setLong(3, new Date().getTime());

                    insertAddressCacheStatement.execute();

                    try (PreparedStatement insertGeoCacheStatement = VPNDatabaseManager.getConnection().prepareStatement("INSERT INTO watchdog_geo_list (address, allowed, cachedOn) VALUES (?, ?, ?)");
                         PreparedStatement deleteGeoCacheStatement = VPNDatabaseManager.getConnection().prepareStatement("DELETE FROM watchdog_geo_list WHERE address=?;")) {
                        deleteGeoCacheStatement.setString(1, ipAddress);
                        deleteGeoCacheStatement.execute();

                        insertGeoCacheStatement.setString(1, ipAddress);
                        insertGeoCacheStatement.setLong(3, new Date().getTime());

                        if (VPNDatabaseManager.getGeoBlockingList().contains(countryName)) {
                            insertGeoCacheStatement.setBoolean(2, true);
                            insertGeoCacheStatement.execute();

                            return BlockReason.GEO_BLOCK;
                        }

                        insertGeoCacheStatement.setBoolean(2, false);

                        insertGeoCacheStatement.execute();

                        return BlockReason.NONE;
                    }


                } catch (SQLException e) {
                    VPNDatabaseManager.getLogger().info("Could not execute 'INSERT' statement for 'watchdog_ip_list'.");
                    VPNDatabaseManager.getLogger().info(e.getMessage());
                    return BlockReason.NONE;
                }




        });
    }

    private static CompletableFuture<CacheResult> isAddressCached(String ipAddress) {
        return CompletableFuture.supplyAsync(() -> {

            boolean isInVPNCache = false; // whether the address has a valid entry in the vpn cache
            boolean isVPN = false; // whether the cached entry marks the address as a vpn

            // we will assume the ip address is not in the cache / does not use a VPN

            boolean isInGeoCache = false; // whether the address has a valid entry in the geo cache
            boolean isGeoBlocked = false; // whether the cached entry marks the address's country as blocked

            // we will assume the ip address is not in the cache / not geo blocked

            // check if the address is already present in 'watchdog_ip_list'
            try (PreparedStatement selectVPNCacheStatement = VPNDatabaseManager.getConnection().prepareStatement("SELECT allowed, cachedOn FROM watchdog_ip_list WHERE address=?;")) {

                selectVPNCacheStatement.setString(1, ipAddress);

                final ResultSet selectVPNResult = selectVPNCacheStatement.executeQuery();

                if (selectVPNResult.next()) {
                    // ip address is registered, retrieve whether or not this address is a vpn
                    isInVPNCache = true;
                    final boolean allowed = selectVPNResult.getBoolean("allowed");
                    final long cachedOn = selectVPNResult.getLong("cachedOn");

                    if (new Date().getTime() - VPNDatabaseManager.getVpnCacheDuration().toMillis() < cachedOn) {
                        // ip address is still cached so we use the cached 'allowed' value
                        if (!allowed) {
                            isVPN = false;
                        } else {
                            isVPN = true;
                        }
                    } else {
                        // if the ip address has been in the cache for longer than vpnCacheDuration, we remove it from the cache and handle it like the client has no entry in the ip check database
                        try (PreparedStatement deleteCacheEntryStatement = VPNDatabaseManager.getConnection().prepareStatement("DELETE FROM watchdog_ip_list WHERE address=?;")) {

                            deleteCacheEntryStatement.setString(1, ipAddress);

                            deleteCacheEntryStatement.execute();
                        }

                        // the entry is expired, so the address counts as not cached
                        isVPN = false;
                        isInVPNCache = false;
                    }
                } else {
                    isInVPNCache = false;
                }
                
            } catch (SQLException e) {
                VPNDatabaseManager.getLogger().info("Could not execute 'SELECT' or 'DELETE' statement for 'watchdog_ip_list'.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                isInVPNCache = false;
            }


            try (PreparedStatement selectGeoCacheStatement = VPNDatabaseManager.getConnection().prepareStatement("SELECT allowed, cachedOn FROM watchdog_geo_list WHERE address=?;")) {

                selectGeoCacheStatement.setString(1, ipAddress);

                final ResultSet selectGeoResult = selectGeoCacheStatement.executeQuery();

                if (selectGeoResult.next()) {
                    // ip address is registered, retrieve whether or not this address is geo blocked
                    isInGeoCache = true;
                    final boolean allowed = selectGeoResult.getBoolean("allowed");
                    final long cachedOn = selectGeoResult.getLong("cachedOn");

                    if (new Date().getTime() - VPNDatabaseManager.getGeoCacheDuration().toMillis() < cachedOn) {
                        // ip address is still cached so we use the cached 'allowed' value
                        if (!allowed) {
                            isGeoBlocked = false;
                        } else {
                            isGeoBlocked = true;
                        }
                    } else {
                        // if the ip address has been in the cache for longer than geoCacheDuration, we remove it from the cache and handle it like the client has no entry in the ip check database
                        try (PreparedStatement deleteCacheEntryStatement = VPNDatabaseManager.getConnection().prepareStatement("DELETE FROM watchdog_geo_list WHERE address=?;")) {

                            deleteCacheEntryStatement.setString(1, ipAddress);

                            deleteCacheEntryStatement.execute();
                        }

                        // the entry is expired, so the address counts as not cached
                        isInGeoCache = false;
                    }
                }

                else {
                    isInGeoCache = false;
                }

            } catch (SQLException e) {
                VPNDatabaseManager.getLogger().info("Could not execute 'SELECT' or 'DELETE' statement for 'watchdog_geo_list'.");
                VPNDatabaseManager.getLogger().info(e.getMessage());
                isInGeoCache = false;
            }

            if (isInVPNCache && isVPN) {
                // address is blocked because it uses a vpn
                return CacheResult.VPN_BLOCKED;
            }

            if (isInGeoCache && isGeoBlocked) {
                // address is blocked because its country is blocked
                return CacheResult.GEO_BLOCKED;
            }

            if (isInGeoCache && isInVPNCache) {
                // address is not blocked because it is cached in both databases and is not blocked in both of them
                return CacheResult.NOT_BLOCKED;
            }

            return CacheResult.NOT_IN_CACHE;
        });


    }

}
