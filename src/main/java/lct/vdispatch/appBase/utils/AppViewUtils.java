/*
 * Types text into a TextView one character at a time through a Handler on the calling thread's
 * looper, then runs the optional callback. It must be called on a thread with a looper, normally
 * the main thread.
 */
package lct.vdispatch.appBase.utils;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;

public class AppViewUtils {

	public static void setTextAnimation(final TextView textView, final String text, final int delaysPerCharacterMillis, final Runnable callback) {
		// The view is cleared first, so the animation and the empty-text case both start from
		// blank.
		textView.setText(null);

		if (TextUtils.isEmpty(text)) {
			if (callback != null) {
				callback.run();
      }
			return;
    }

		final StringBuilder stringBuilder = new StringBuilder();

		final Handler h = new Handler();
		// If the Handler will not accept the post (its looper is quitting), the full text is shown
		// and the callback runs at once.
		if (!h.postDelayed(new Runnable() {
			private int mIndex;

			@Override
			public void run() {
				// mIndex counts the characters already shown; after the last one, the callback
				// runs one delay later, so "ab" at 100 ms finishes after about 300 ms.
				if (mIndex >= text.length()) {
					if (callback != null) {
						callback.run();
          }
					return;
        }

				stringBuilder.append(text.charAt(mIndex));
				textView.setText(stringBuilder.toString());

				if (!h.postDelayed(this, delaysPerCharacterMillis)) {
					textView.setText(text);
					if (callback != null) {
						callback.run();
          }
					return;
        }

				mIndex++;
      }
    }, delaysPerCharacterMillis)) {
			textView.setText(text);

			if (callback != null) {
				callback.run();
      }
			return;
    }
  }
}
