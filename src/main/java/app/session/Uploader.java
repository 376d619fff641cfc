/*
 * Start/stop lifecycle for a component that reports outcomes through a ResultCallback.
 */
package app.session;

public interface Uploader
{
  public void start();

  public void stop();

  public void setCallback(ResultCallback callback);
}
