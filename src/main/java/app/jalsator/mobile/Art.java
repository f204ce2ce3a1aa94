/*
 * Fetches a remote image by URL and hands it to a WebView as WebP bytes, keeping re-encoded
 * results in a byte-bounded LRU cache keyed by the URL string. image() checks the cache, takes one
 * of three semaphore permits, rechecks the cache and only then calls load(), so at most three
 * downloads run at once. load() follows up to four redirect hops itself and checks the scheme,
 * host and every resolved address on each hop. It then reads a size-capped body, picks a
 * power-of-two sample size from the decoded bounds and compresses the bitmap.
 */
package app.jalsator.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Image proxy: rejects loopback, link-local, multicast and wildcard hosts and
 *  HTTPS-to-HTTP redirects, downloads a bounded body, and re-encodes the
 *  artwork as a downscaled WebP. */
final class Art {
  /**
   * Caps both the declared Content-Length and the bytes actually read, at 4 MiB.
   */
  private static final int SOURCE_LIMIT = 4 * 1024 * 1024;
  /**
   * Together with HEIGHT_LIMIT, this bounds the decoded bitmap, which is halved until it fits
   * within 480 by 720.
   */
  private static final int WIDTH_LIMIT = 480;
  private static final int HEIGHT_LIMIT = 720;
  static final LruCache<String, byte[]> cache =
      new LruCache<String, byte[]>(8 * 1024 * 1024) {
        // Sizing entries by byte length makes the 8 MiB limit count encoded WebP bytes rather than
        // entries.
        @Override protected int sizeOf(String key, byte[] image) { return image.length; }
      };
  static final Semaphore slots = new Semaphore(3);

  static WebResourceResponse image(String value) throws Exception {
    // Rejects null or over-long values before they reach the cache or the URL parser.
    if (value == null || value.length() > 4096) throw new IOException();
    byte[] body = cache.get(value);
    if (body == null) {
      // Waits at most 4 s for a permit and fails rather than blocking the caller indefinitely.
      if (!slots.tryAcquire(4, TimeUnit.SECONDS)) throw new IOException();
      try {
        // Another thread holding a permit may have stored this key while this one waited.
        body = cache.get(value);
        // A failing load throws before put, so failures are never cached and are retried on the
        // next request.
        if (body == null) { body = load(value); cache.put(value, body); }
      } finally { slots.release(); }
    }
    return new WebResourceResponse("image/webp", null,
        new ByteArrayInputStream(body));
  }

  static byte[] load(String value) throws Exception {
    URL target = new URL(value);
    // Each pass is one request; a redirect continues the loop, and a fifth consecutive redirect
    // falls through to the final throw.
    for (int step = 0; step < 5; step++) {
      String scheme = target.getProtocol();
      if (!"http".equals(scheme) && !"https".equals(scheme)
          || target.getUserInfo() != null || target.getHost().isEmpty())
        throw new IOException();
      // One disallowed address among all those resolved rejects the whole host.
      for (InetAddress address : InetAddress.getAllByName(target.getHost())) {
        if (address.isLoopbackAddress() || address.isLinkLocalAddress()
            || address.isMulticastAddress() || address.isAnyLocalAddress())
          throw new IOException();
      }
      HttpURLConnection connection =
          (HttpURLConnection) target.openConnection();
      connection.setConnectTimeout(5_000);
      connection.setReadTimeout(6_500);
      connection.setUseCaches(false);
      // Redirects are handled by hand so that each Location target goes through the checks at the
      // top of the loop.
      connection.setInstanceFollowRedirects(false);
      try {
        int status = connection.getResponseCode();
        if (status >= 300 && status < 400) {
          // Location is resolved against the current URL, so relative redirects work.
          target = new URL(target, connection.getHeaderField("Location"));
          // A move from https to any other scheme is refused, while http to https is allowed.
          if (scheme.equals("https") && !target.getProtocol().equals("https"))
            throw new IOException();
          continue;
        }
        // An unknown length (-1) passes here, and the read loop below enforces the cap instead.
        if (status != 200 || connection.getContentLengthLong() > SOURCE_LIMIT)
          throw new IOException();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream source = connection.getInputStream()) {
          byte[] buffer = new byte[16 * 1024];
          int read;
          while ((read = source.read(buffer)) != -1) {
            // The check runs before the write, so the buffered body never exceeds SOURCE_LIMIT.
            if (body.size() + read > SOURCE_LIMIT) throw new IOException();
            body.write(buffer, 0, read);
          }
        }
        byte[] source = body.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reading bounds only gets the dimensions without allocating pixels; undecodable data
        // leaves them below 1 and is rejected next.
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth < 1 || bounds.outHeight < 1
            || bounds.outWidth > 16_000 || bounds.outHeight > 16_000)
          throw new IOException();
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // Example: for 2000x3000, sizes 1, 2 and 4 still leave a width above 480, and 8 gives
        // 250x375, which fits.
        while (bounds.outWidth / bounds.inSampleSize > WIDTH_LIMIT
            || bounds.outHeight / bounds.inSampleSize > HEIGHT_LIMIT)
          bounds.inSampleSize *= 2;
        Bitmap image = BitmapFactory.decodeByteArray(
            source, 0, source.length, bounds);
        if (image == null) throw new IOException();
        // The same stream is reused to collect the WebP output.
        body.reset();
        // The bitmap is recycled and the connection disconnected on every path, including the
        // redirect continue.
        try {
          if (!image.compress(Bitmap.CompressFormat.WEBP, 84, body))
            throw new IOException();
          return body.toByteArray();
        } finally { image.recycle(); }
      } finally { connection.disconnect(); }
    }
    throw new IOException();
  }
}
