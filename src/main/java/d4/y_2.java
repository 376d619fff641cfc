package d4;

import android.net.Uri;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads bytes from a local file, from the start offset in the spec up to a byte count, or up to
 * the end of the file.
 */
public final class y_2 extends g_2 {

  public static class b_2 extends m_2 {

    public b_2(Throwable cause, int reason) {
      super(cause, reason);
    }

    public b_2(String message, Throwable cause, int reason) {
      super(message, cause, reason);
    }
  }

  private static final class a_2 {
    // True when the cause is a "permission denied" error from the OS.
    private static boolean b(Throwable cause) {
      return cause instanceof ErrnoException
          && ((ErrnoException) cause).errno == OsConstants.EACCES;
    }
  }

  private RandomAccessFile e;
  private Uri f;
  private long g;
  private boolean h;

  public y_2() {
    super(false);
  }

  @Override
  public long i(p_2 spec) throws b_2 {
    f = spec.a;

    s(spec);

    e = u(f);

    try {
      e.seek(spec.g);
      long length = spec.h == -1L ? e.length() - spec.g
          : spec.h;
      g = length;
    } catch (IOException ex) {
      throw new b_2(ex, 2000);
    }

    // An offset past the end gives a negative count: a 100-byte file opened at 150 gives -50,
    // which is rejected with 2008.
    if (g < 0L) {
      throw new b_2(null, null, 2008);
    }

    // Set only once opening has succeeded, so close() calls r() only for a source that was opened.
    h = true;
    t(spec);

    return g;
  }


private static RandomAccessFile u(Uri uri) throws b_2 {
  try {
    return new RandomAccessFile(e4.a_2.e(uri.getPath()), "r");
  } catch (FileNotFoundException e) {
    // Only the path is opened, so a query or fragment points at a different file than intended;
    // this case gets its own code, 1004.
    if (!TextUtils.isEmpty(uri.getQuery()) || !TextUtils.isEmpty(uri.getFragment())) {
      throw new b_2(
        String.format(
          "uri has query and/or fragment, which are not supported. Did you call Uri.parse() on a string containing '?' or '#'?"
              + " Use Uri.fromFile(new File(path)) to avoid this. path=%s,query=%s,fragment=%s",
            uri.getPath(), uri.getQuery(), uri.getFragment()),
            e,
        1004);
    }
    // A permission-denied cause gets its own error code on API 21 and above.
    throw new b_2(
        e,
        e4.o0_2.a < 21 || !a_2.b(e.getCause())
          ? 2005
          : 2006);
  } catch (SecurityException e) {
    throw new b_2(e, 2006);
  } catch (RuntimeException e) {
    throw new b_2(e, 2000);
  }
}

  @Override
  public int c(byte[] buffer, int offset, int readLength) throws b_2 {
    // A zero-length request returns 0 before the end check, so asking for nothing never reports
    // -1.
    if (readLength == 0) {
      return 0;
    } else if (g == 0L) {
      return -1;
    }

    int bytesRead;
    try {
      // The read is capped at the remaining count, so it stops at spec.h bytes even if the file is
      // longer. The min is at most readLength, so the cast fits.
      bytesRead = e4.o0_2.j(e).read(buffer, offset,
          (int) Math.min(g, readLength));
    } catch (IOException ex) {
      throw new b_2(ex, 2000);
    }

    // A -1 from the file is passed through without touching g.
    if (bytesRead > 0) {
      g -= bytesRead;
      q(bytesRead);
    }

    return bytesRead;
  }

  @Override
  public Uri o() {
    return f;
  }

  @Override
  public void close() throws b_2 {
    // The finally block clears e and resets h before r() even if close throws, so a second close
    // does not call r() again.
    f = null;
    try {
      if (e != null) {
        e.close();
      }
    } catch (IOException ex) {
      throw new b_2(ex, 2000);
    } finally {
      e = null;
      if (h) {
        h = false;
        r();
      }
    }
  }

}
