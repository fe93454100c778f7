/*
 * Stand-in for Google sign-in (Play services' GoogleAuthUtil) and Google's tokeninfo endpoint,
 * neither of which can be had here. It issues random tokens to the device's "com.google"
 * accounts, and answers https://www.googleapis.com/oauth2/v1/tokeninfo?access_token=T in this
 * process through a URL stream handler for https, installed once.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleAuthUtil {
    /** How long a token lives, in seconds. */
    public static long lifetimeSeconds = 3600;

    private static final Map<String, String> tokenOfAccount = new HashMap<>();
    private static final Map<String, String> accountOfToken = new HashMap<>();
    private static final Map<String, Long> issuedAt = new HashMap<>();

    static {
        try {
            // made before the factory is set, so it keeps the real https handler for other addresses
            final URL network = new URL("https://www.googleapis.com/");
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if ("www.googleapis.com".equals(url.getHost()) && "/oauth2/v1/tokeninfo".equals(url.getPath())) {
                        return new TokenInfo(url);
                    }
                    return new URL(network, url.toExternalForm()).openConnection();
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The scope argument is ignored in this stub, unlike Play services, where it decides what the
     * token grants.
     */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws AuthenticatorException {
        boolean found = false;
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            found |= account.name.equals(accountName);
        }
        if (!found) {
            throw new AuthenticatorException("No Google account " + accountName);
        }
        String token = tokenOfAccount.get(accountName);
        if (token == null) {
            token = UUID.randomUUID().toString();
            tokenOfAccount.put(accountName, token);
            accountOfToken.put(token, accountName);
            issuedAt.put(token, System.currentTimeMillis());
        }
        return token;
    }

    public static synchronized void clearToken(Context context, String token) {
        tokenOfAccount.remove(accountOfToken.remove(token));
        issuedAt.remove(token);
    }

    /** The tokeninfo body for a live token, or null for a cleared, expired or unknown one. */
    private static synchronized String tokenInfo(String token) {
        Long issued = issuedAt.get(token);
        long millisLeft = issued == null ? 0 : issued + lifetimeSeconds * 1000 - System.currentTimeMillis();
        if (millisLeft <= 0) {
            return null;
        }
        // each account's user_id is a number made from its name, the same each time
        long userId = accountOfToken.get(token).hashCode() & Integer.MAX_VALUE;
        // The body here carries only user_id and expires_in, unlike Google's tokeninfo, which also
        // gives fields such as scope and audience.
        return "{\"user_id\": \"" + userId + "\", \"expires_in\": " + (millisLeft + 999) / 1000 + "}";
    }

    private static class TokenInfo extends HttpURLConnection {
        private String body;

        TokenInfo(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            if (!connected) {
                body = tokenInfo(Uri.parse(url.toString()).getQueryParameter("access_token"));
                responseCode = body == null ? HTTP_UNAUTHORIZED : HTTP_OK;
                connected = true;
            }
        }

        @Override
        public int getResponseCode() {
            connect();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            if (getResponseCode() != HTTP_OK) {
                throw new IOException("Server returned HTTP response code: " + responseCode);
            }
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InputStream getErrorStream() {
            return getResponseCode() == HTTP_OK ? null
                    : new ByteArrayInputStream("{\"error\": \"invalid_token\"}".getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
