/*
 * Appends a name=token query parameter to an HTTPS URL whose host equals the authenticated URL's
 * host or is a subdomain of it. The URL comes back unchanged when the host differs, when it fails
 * to parse, when the parameter is already present, or when name is empty.
 */
package com.torbetro.paddock;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Locale;

/** Signs only manifests on the provider host that was actually authenticated. */
final class StreamUrls {
    static String withToken(String candidate, String authenticated, String name, String token) {
        if (name.isEmpty()) return candidate;
        try {
            URI resource = new URI(candidate);
            String host = resource.getHost();
            String trusted = new URI(authenticated).getHost();
            if (!"https".equalsIgnoreCase(resource.getScheme()) || host == null || trusted == null) return candidate;
            host = host.toLowerCase(Locale.ROOT);
            trusted = trusted.toLowerCase(Locale.ROOT);
            // The leading dot stops look-alike hosts: against "b.c", the host "a.b.c" is signed
            // but "xb.c" is not.
            if (!host.equals(trusted) && !host.endsWith("." + trusted)) return candidate;
            String query = resource.getRawQuery();
            if (query != null) for (String pair : query.split("&")) if (URLDecoder.decode(pair.split("=", 2)[0], "UTF-8").equals(name)) return candidate;
            int fragment = candidate.indexOf('#');
            String without = fragment < 0 ? candidate : candidate.substring(0, fragment);
            String suffix = fragment < 0 ? "" : candidate.substring(fragment);
            // A query that is present but empty means the URL already ends in "?", so no separator
            // is added. The fragment is reattached after the new parameter.
            String separator = query == null ? "?" : query.isEmpty() ? "" : "&";
            return without + separator + URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8") + suffix;
        } catch (Exception invalid) { return candidate; }
    }
}
