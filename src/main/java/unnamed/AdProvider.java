/*
 * Common base for ad providers: it holds the context and a weakly held failure listener, and
 * declares the lifecycle each provider implements.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * 广告视图
 *
 */
public abstract class AdProvider {
  protected final Context context;
  /**
   * Held weakly so the provider does not keep its listener alive; callers check both the reference
   * and its referent.
   */
  protected WeakReference<AdProvider.ProviderListener> listener;

  public interface ProviderListener {
    void onFailed();
  }

  public AdProvider(Context context) {
    this.context = context;
    // Runs the subclass's init before that subclass's field initializers have run.
    this.init();
  }

  public final void setListener(AdProvider.ProviderListener listener) {
    this.listener = new WeakReference<AdProvider.ProviderListener>(listener);
  }

  public abstract View getView(final Activity userActivity);

  public abstract void setSize(int width, int height);

  protected abstract void init();
  public abstract void load();
  public abstract boolean isReady();
  public abstract boolean isNativeAd();
  public abstract void onResume();
  public abstract void onPause();
  public abstract void destroy();

  protected static void setTextOrHide(TextView text, String value) {
    // Null or empty hides the view; otherwise the text is set and visibility is left as it was.
    if (value == null || value.isEmpty())
      text.setVisibility(View.GONE);
    else
      text.setText(value);
  }
}
