package com.google.android.exoplayer2.upstream;

import android.net.Uri;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.text.TextUtils;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads bytes from a local file, from the start offset in the spec up to a byte count, or up to
 * the end of the file.
 */
public final class FileDataSource extends BaseDataSource {

  public static class FileDataSourceException extends DataSourceException {

    public FileDataSourceException(Throwable cause, int reason) {
      super(cause, reason);
    }

    public FileDataSourceException(String message, Throwable cause, int reason) {
      super(message, cause, reason);
    }
  }

  private static final class Api21 {
    // True when the cause is a "permission denied" error from the OS.
    private static boolean isPermissionError(Throwable cause) {
      return cause instanceof ErrnoException
          && ((ErrnoException) cause).errno == OsConstants.EACCES;
    }
  }

  private RandomAccessFile file;
  private Uri uri;
  private long bytesRemaining;
  private boolean opened;

  public FileDataSource() {
    super(false);
  }

  @Override
  public long open(DataSpec spec) throws FileDataSourceException {
    uri = spec.uri;

    transferInitializing(spec);

    file = openLocalFile(uri);

    try {
      file.seek(spec.position);
      bytesRemaining = spec.length == -1L ? file.length() - spec.position
          : spec.length;
    } catch (IOException ex) {
      throw new FileDataSourceException(ex, 2000);
    }

    // An offset past the end gives a negative count: a 100-byte file opened at 150 gives -50,
    // which is rejected with 2008.
    if (bytesRemaining < 0L) {
      throw new FileDataSourceException(null, null, 2008);
    }

    // Set only once opening has succeeded, so close() calls transferEnded() only for a source that
    // was opened.
    opened = true;
    transferStarted(spec);

    return bytesRemaining;
  }


private static RandomAccessFile openLocalFile(Uri uri) throws FileDataSourceException {
  try {
    return new RandomAccessFile(Assertions.checkNotNull(uri.getPath()), "r");
  } catch (FileNotFoundException e) {
    // Only the path is opened, so a query or fragment points at a different file than intended;
    // this case gets its own code, 1004.
    if (!TextUtils.isEmpty(uri.getQuery()) || !TextUtils.isEmpty(uri.getFragment())) {
      throw new FileDataSourceException(
        String.format(
          "uri has query and/or fragment, which are not supported. Did you call Uri.parse() on a string containing '?' or '#'?"
              + " Use Uri.fromFile(new File(path)) to avoid this. path=%s,query=%s,fragment=%s",
            uri.getPath(), uri.getQuery(), uri.getFragment()),
            e,
        1004);
    }
    // A permission-denied cause gets its own error code on API 21 and above.
    throw new FileDataSourceException(
        e,
        Util.SDK_INT < 21 || !Api21.isPermissionError(e.getCause())
          ? 2005
          : 2006);
  } catch (SecurityException e) {
    throw new FileDataSourceException(e, 2006);
  } catch (RuntimeException e) {
    throw new FileDataSourceException(e, 2000);
  }
}

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
    // A zero-length request returns 0 before the end check, so asking for nothing never reports
    // -1.
    if (readLength == 0) {
      return 0;
    } else if (bytesRemaining == 0L) {
      return -1;
    }

    int bytesRead;
    try {
      // The read is capped at the remaining count, so it stops at spec.length bytes even if the
      // file is longer. The min is at most readLength, so the cast fits.
      bytesRead = Util.castNonNull(file).read(buffer, offset,
          (int) Math.min(bytesRemaining, readLength));
    } catch (IOException ex) {
      throw new FileDataSourceException(ex, 2000);
    }

    // A -1 from the file is passed through without touching bytesRemaining.
    if (bytesRead > 0) {
      bytesRemaining -= bytesRead;
      bytesTransferred(bytesRead);
    }

    return bytesRead;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() throws FileDataSourceException {
    // The finally block clears file and resets opened before transferEnded() even if close throws,
    // so a second close does not call transferEnded() again.
    uri = null;
    try {
      if (file != null) {
        file.close();
      }
    } catch (IOException ex) {
      throw new FileDataSourceException(ex, 2000);
    } finally {
      file = null;
      if (opened) {
        opened = false;
        transferEnded();
      }
    }
  }

}
