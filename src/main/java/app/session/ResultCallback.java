package app.session;

import java.util.List;

public interface ResultCallback
{
  void onResponse(int code, List<String> response);

  void onComplete();
}
