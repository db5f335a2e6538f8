package de.pridavan.diabetes2go.view;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Host behaviour, not app code: a device gives an app targeting SDK 28 the framework's text toast
 * view (a LinearLayout whose first child is the message), where Robolectric's toast has none.
 */
@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		toast.setView(ToastPresenter.getTextToastView(context, text));
		return toast;
	}
}
