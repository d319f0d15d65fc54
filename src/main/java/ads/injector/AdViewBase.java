/*
 * Ad holders implement this to bind an inflated view and expose it again.
 */
package ads.injector;

import android.view.View;

public interface AdViewBase {

	public View getView();
	void attachView(View v);
}
