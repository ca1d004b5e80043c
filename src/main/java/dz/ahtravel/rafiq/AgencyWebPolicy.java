/*
 * Stateless checks used when loading web content. page and resource decide which URLs may be
 * opened as pages or loaded as subresources. sameDocument tells whether two page URLs share a path
 * and query. cookie picks the rafiq_v2 session value out of a Cookie header, and filename, mime
 * and MAX_EXPORT bound exported files.
 */
package dz.ahtravel.rafiq;

import java.net.URI;
import java.util.Objects;

/** Navigation and cookie policy. */
final class AgencyWebPolicy {
    static boolean page(String url) {
        // A URL must pass AppContract.trusted and must not be an API path, the /download path or
        // an .apk file.
        if (!AppContract.trusted(url)) return false;
        try {
            String path = new URI(url).getPath();
            return path != null && !path.startsWith("/api/")
                    && !path.equals("/download") && !path.endsWith(".apk");
        } catch (Exception ignored) { return false; }
    }

    static boolean resource(String url) {
        try {
            URI u = new URI(url);
            // Allows https without user info, data: URLs, and blob: URLs from the one listed
            // origin; anything that fails to parse is refused.
            return ("https".equalsIgnoreCase(u.getScheme()) && u.getUserInfo() == null)
                    || "data".equals(u.getScheme())
                    || url.startsWith("blob:https://app.example/");
        } catch (Exception ignored) { return false; }
    }

    static boolean sameDocument(String oldUrl, String newUrl) {
        if (!page(oldUrl) || !page(newUrl)) return false;
        try {
            URI a = new URI(oldUrl), b = new URI(newUrl);
            // Only raw path and query are compared, so URLs that differ just in their fragment
            // count as the same document.
            return Objects.equals(a.getRawPath(), b.getRawPath())
                    && Objects.equals(a.getRawQuery(), b.getRawQuery());
        } catch (Exception ignored) { return false; }
    }

    static String cookie(String header) {
        if (header == null) return "";
        for (String part : header.split(";")) {
            String clean = part.trim();
            // Returns the first segment of the form rafiq_v2=token with 16 to 200 URL-safe
            // characters, or an empty string if none matches.
            if (clean.matches("rafiq_v2=[A-Za-z0-9_-]{16,200}")) return clean;
        }
        return "";
    }

    static String filename(String value) {
        // Slashes, backslashes and control characters become underscores, blank results become
        // "document", and names are cut to 150 characters.
        String name = value == null ? "document" : value.replaceAll("[\\\\/\\x00-\\x1f]", "_").trim();
        return name.isEmpty() ? "document" : name.substring(0, Math.min(name.length(), 150));
    }

    static String mime(String value) {
        // Types outside the listed PDF, JSON, ZIP, PNG, JPEG, plain text and CSV set fall back to
        // application/octet-stream.
        return value != null && value.matches("(application/(pdf|json|zip|octet-stream)|image/(png|jpeg)|text/(plain|csv))")
                ? value : "application/octet-stream";
    }

    /**
     * 16 MiB, that is 16,777,216 bytes.
     */
    static final int MAX_EXPORT = 16 * 1024 * 1024;
    private AgencyWebPolicy() {}
}
