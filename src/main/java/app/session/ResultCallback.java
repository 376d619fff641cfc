/*
 * Receives a result code with response lines, or notice that the cache is full.
 */
package app.session;

import java.util.List;

public interface ResultCallback
{
  void onResult(int code, List<String> response);

  void onCacheFull();
}
