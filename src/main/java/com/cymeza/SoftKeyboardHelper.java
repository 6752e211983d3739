/*
 * Shows a one-line text input with optional buttons in a separate application window pinned to the
 * bottom of the screen, and reports the typed text back to Unity through named callbacks on a
 * receiver object. Unity first configures the receiver, the callback names, the limits and the
 * per-button labels, then calls Open, which builds the window on the UI thread and starts a
 * background task that waits for the keyboard to settle before reporting where the window sits.
 * Back, a button press or a touch on the layout sends the text to the matching callback and then
 * tears the window down through CloseWindow, which re-enables Open.
 */
package com.cymeza;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.cymeza.unity.UnityCallable;
import com.cymeza.unity.UnityMessage;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SoftKeyboardHelper {
	private CustomCymezaNativeActivity mCurrentActivity;

	private WindowManager mWindowManager;
	private ViewGroup mWindowLayout;
	private ExtendedEditText mTextInput;
	private String mReceiver = null;
	private String mOnScreenCallback = null;
	private String mOnCloseKeyboardCallback = null;
	private String mOnSizeChangeCallback = null;

	/**
	 * Holds at most one entry per button id, because SetButtonParams updates an existing entry
	 * instead of adding a second one.
	 */
	private ArrayList<ButtonSettings> mButtonsSettings = new ArrayList<ButtonSettings>();
	private Button mLastButton;

	private boolean mCanGetKeyboardHeight = true;
	/**
	 * Cleared by Open on the calling thread and set again by CloseWindow on the UI thread, so a
	 * second Open before the window is closed does nothing.
	 */
	private volatile boolean mCanShowKeyboard = true;
	/**
	 * Smallest button y position reported so far. Nothing here resets it, so later opens only
	 * report a position higher on screen than any earlier report.
	 */
	private volatile int oldKeyboardSize = Integer.MAX_VALUE;

	private int mMaxLines = 5;
	private int mMaxLength = 140;

	/**
	 * Values Unity passes as the type argument of Open. SetInputType maps them to Android input
	 * types.
	 */
	private static final int SingleLineType = 1;
	private static final int MultiLineType = 2;
	private static final int PasswordType = 3;
	private static final int NumberType = 4;

	/**
	 * Bit flags combined in the buttons argument of Open. For example, 5 means the OK and Copy
	 * buttons.
	 */
	private static final int OkButton = 1;
	private static final int CancelButton = 2;
	private static final int CopyButton = 4;

	private static final String DefaultButtonName = "Button";

	/**
	 * Milliseconds CloseWindow waits before asking the activity to refresh its system UI. The
	 * single worker thread is static, so every helper instance shares it.
	 */
	private int mUpdateUIDelay = 1500;
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	public SoftKeyboardHelper(CustomCymezaNativeActivity activity) {
		mCurrentActivity = activity;
	}

	/**
	 * Builds the window on the UI thread. The keyboard-size task starts only after the window is
	 * added, because the task loops only while mWindowLayout is non-null.
	 */
	@UnityCallable
	public void Open(final String currentMessage, final int buttons, final int type) {
		if (mCanShowKeyboard) {
			mCanShowKeyboard = false;
			mCurrentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShowWindow(mCurrentActivity, currentMessage, buttons, type);

					if (mCanGetKeyboardHeight) {
						new GetKeyboardSizeTask().execute();
					}
				}
			});
		}
	}

	/**
	 * Reached from the back key. It sends the current text to the close callback before
	 * CloseWindow removes the view, while the text is still readable.
	 */
	public void Close() {
		if ((mOnCloseKeyboardCallback != null) && (mReceiver != null) && (mTextInput != null)) {
			UnityMessage msg = new UnityMessage(mReceiver, mOnCloseKeyboardCallback);
			msg.sendString(mTextInput.getText().toString());
		}

		CloseWindow();
	}

	@UnityCallable
	public void SetReceiver(String gameObjectName) {
		mReceiver = gameObjectName;
	}

	@UnityCallable
	public void SetScreenClickCallback(String callbackName) {
		mOnScreenCallback = callbackName;
	}

	@UnityCallable
	public void SetCloseKeyboardCallback(String callbackName) {
		mOnCloseKeyboardCallback = callbackName;
	}

	@UnityCallable
	public void SetOnSizeChangeCallback(String callbackName) {
		mOnSizeChangeCallback = callbackName;
	}

	/**
	 * Negative counts are clamped to 0. The line filter reads this value on every edit, so a
	 * change applies even to an open window. A value of n allows n-1 newlines, and a value of 0 or
	 * 1 allows none.
	 */
	@UnityCallable
	public void SetMaxLines(int count) {
		mMaxLines = Math.max(0, count);
	}

	/**
	 * The length filter copies this value when the window opens, so a change takes effect only on
	 * the next Open.
	 */
	@UnityCallable
	public void SetMaxLength(int length) {
		mMaxLength = Math.max(0, length);
	}

	/**
	 * Adds settings for a new id or replaces the label and callback of an existing one. Buttons
	 * are only built in ShowWindow, so this affects the next Open.
	 */
	@UnityCallable
	public void SetButtonParams(int buttonId, String buttonText, String buttonCallback) {
		if (mButtonsSettings == null)
			mButtonsSettings = new ArrayList<ButtonSettings>();

		int buttonsIndex = FindButtonIndex(buttonId);
		if (buttonsIndex == -1) {
			mButtonsSettings.add(new ButtonSettings(buttonId, buttonText, buttonCallback));
		} else {
			mButtonsSettings.get(buttonsIndex).ChangeSettings(buttonText, buttonCallback);
		}
	}

	@UnityCallable
	public void ClearButtonsSettings() {
		if (mButtonsSettings == null)
			mButtonsSettings = new ArrayList<ButtonSettings>();
		else
			mButtonsSettings.clear();
	}

	/**
	 * Linear search by id. Returns -1 when no settings exist for that id.
	 */
	private int FindButtonIndex(int id) {
		for (int i = 0; i < mButtonsSettings.size(); i++) {
			if (mButtonsSettings.get(i).Id == id)
				return i;
		}
		return -1;
	}

	/**
	 * Creates the layout (text field first, then any configured buttons), wires the key and touch
	 * handlers, and adds it to the window manager. Must run on the UI thread.
	 */
	private void ShowWindow(Context context, String currentMessage, int buttons, int type) {
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_SPLIT_TOUCH, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.BOTTOM;
		// Asks the system to show the soft keyboard as soon as this window takes focus.
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setLayoutParams(
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mTextInput = new ExtendedEditText(context);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

		mTextInput.setLayoutParams(layoutParams);

		SetInputType(mTextInput, type);

		if (currentMessage != null) {
			mTextInput.setText(currentMessage);
			mTextInput.setSelection(currentMessage.length());
		}

		SetCustomFilters(mTextInput);

		layout.addView(mTextInput);
		mLastButton = null;

		// Buttons are added left to right in OK, Cancel, Copy order. A set bit with no matching
		// SetButtonParams entry adds nothing, so mLastButton ends as the rightmost button actually
		// added, or null.
		if ((buttons & OkButton) == OkButton) {
			AddButton(OkButton, layout, context);
		}

		if ((buttons & CancelButton) == CancelButton) {
			AddButton(CancelButton, layout, context);
		}

		if ((buttons & CopyButton) == CopyButton) {
			AddButton(CopyButton, layout, context);
		}

		mWindowLayout = layout;

		// Catches back events that reach the field after the keyboard has passed them on.
		// ExtendedEditText catches them before the keyboard does.
		mTextInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((mWindowLayout != null) && (keyCode == KeyEvent.KEYCODE_BACK)) {
					Close();

					return true;
				}

				return false;
			}
		});

		// A touch that lands on the layout outside its children reports the text to the
		// screen-click callback and closes the window. Returning true consumes the touch.
		mWindowLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((mOnScreenCallback != null) && (mReceiver != null) && (mTextInput != null)) {
					UnityMessage msg = new UnityMessage(mReceiver, mOnScreenCallback);
					msg.sendString(mTextInput.getText().toString());

				}

				CloseWindow();

				return true;
			}
		});

		mWindowManager.addView(mWindowLayout, params);
	}

	/**
	 * Unknown type values fall through to plain text, the same result as the single-line type.
	 */
	private void SetInputType(EditText editText, int type) {
		int androidType = InputType.TYPE_CLASS_TEXT;
		switch (type) {
			case SingleLineType: {
				androidType = InputType.TYPE_CLASS_TEXT;
				break;
			}
			case MultiLineType: {
				androidType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;

				break;
			}
			case PasswordType: {
				androidType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

				break;
			}
			case NumberType: {
				androidType = InputType.TYPE_CLASS_NUMBER;

				break;
			}
		}

		editText.setInputType(androidType);
	}

	/**
	 * Replaces any existing filters. Length is limited first, and the line filter then sees the
	 * already-shortened text.
	 */
	private void SetCustomFilters(final EditText editText) {
		InputFilter[] filters = new InputFilter[2];

		// Ограничение на кол-во символов
		filters[0] = new InputFilter.LengthFilter(mMaxLength);

		// Ограничение на кол-во строк
		filters[1] = new InputFilter() {
			private int GetNewLineAtString(CharSequence text) {
				int count = 0;
				for (int i = 0; i < text.length(); i++) {
					if (text.charAt(i) == '\n')
						count++;
				}

				return count;
			}

			@Override
			public CharSequence filter(final CharSequence src, final int start, final int end, final Spanned dst,
					final int dstart, final int dend) {
				// The count covers newlines already in the text, less those being replaced, plus
				// those being inserted. With mMaxLines 5 and 3 existing newlines, a pasted pair keeps
				// the first newline (count 4) and turns the second into a space (count 5).
				int newLineCount = GetNewLineAtString(editText.getText()) - GetNewLineAtString(dst.subSequence(dstart, dend));

				// Each source character maps to exactly one output character, since excess
				// newlines become spaces rather than being dropped.
				StringBuilder builder = new StringBuilder(end - start);

				for (int i = start; i < end; i++) {
					char c = src.charAt(i);

					if (c == '\n') {
						newLineCount++;

						if (newLineCount >= mMaxLines) {
							builder.append(' ');
						} else {
							builder.append(c);
						}
					} else {
						builder.append(c);
					}
				}

				// Spans from a styled source are carried onto the rebuilt text. Returning a
				// non-null value always replaces the inserted text with the builder's copy.
				CharSequence result;
				if (src instanceof Spanned) {
					SpannableString sp = new SpannableString(builder);
					TextUtils.copySpansFrom((Spanned) src, start, builder.length(), null, sp, 0);
					result = sp;
				} else {
					result = builder;
				}

				return result;
			}
		};

		editText.setFilters(filters);
	}

	private void AddButton(int id, LinearLayout layout, Context context) {
		if (mButtonsSettings == null)
			return;

		int buttonIndex = FindButtonIndex(id);
		if (buttonIndex == -1)
			return;

		final ButtonSettings settings = mButtonsSettings.get(buttonIndex);

		Button button = new Button(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.BOTTOM;
		button.setLayoutParams(layoutParams);

		button.setText(settings.Text == null ? DefaultButtonName : settings.Text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ((settings.Callback != null) && (mReceiver != null) && (mTextInput != null)) {
					UnityMessage msg = new UnityMessage(mReceiver, settings.Callback);
					msg.sendString(mTextInput.getText().toString());

				}

				CloseWindow();
			}
		});

		layout.addView(button);

		mLastButton = button;
	}

	/**
	 * All view work is posted to the UI thread, so this can be called from any thread. When the
	 * window is already gone, it still schedules the UI refresh and re-enables Open.
	 */
	private void CloseWindow() {
		mCurrentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mWindowLayout != null) {
					mTextInput.setFocusable(false);
					mTextInput.setFocusableInTouchMode(false);

					InputMethodManager imm = (InputMethodManager) mCurrentActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);

					mWindowManager.removeView(mWindowLayout);
					mWindowLayout = null;
				}

				// Update the system UI after a delay, only if the window stays closed
				worker.schedule(new Runnable() {
					@Override
					public void run() {
						if (mWindowLayout == null) {
							mCurrentActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mCurrentActivity.updateSystemUI();
								}
							});
						}
					}
				}, mUpdateUIDelay, TimeUnit.MILLISECONDS);

				// Set only after the view is removed, so a pending Open cannot add a second window
				// on top of the first.
				mCanShowKeyboard = true;
			}
		});
	}

	/**
	 * Intercepts Back in onKeyPreIme, which runs before the keyboard handles the key, so Back
	 * closes the whole window rather than just hiding the keyboard.
	 */
	private class ExtendedEditText extends EditText {
		public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public ExtendedEditText(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public ExtendedEditText(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				Close();
				return true;
			}

			return super.onKeyPreIme(keyCode, event);
		}

	}

	/**
	 * Mutable per-button label and Unity callback name. A null label is shown as the default name,
	 * and a null callback only closes the window.
	 */
	private class ButtonSettings {
		public int Id;
		public String Text;
		public String Callback;

		public ButtonSettings(int id, String text, String callback) {
			Id = id;
			ChangeSettings(text, callback);
		}

		public void ChangeSettings(String text, String callback) {
			Text = text;
			Callback = callback;
		}
	}

	/**
	 * Polls the visible display height every 50 ms until it settles, then reports the last
	 * button's screen position as the keyboard-size value.
	 */
	private class GetKeyboardSizeTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {
			int oldYPosition = -1;
			Rect rect = new Rect();

			int infiniteLoopProtection = 10;
			while (mWindowLayout != null) {
				if (mCurrentActivity == null)
					return -1;

				mCurrentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
				int yPosition = rect.height();

				// The counter drops only on a repeated height and is never reset, so the loop
				// breaks on the eleventh matching reading, at least about 550 ms after start. It
				// also ends as soon as the window closes.
				if (yPosition == oldYPosition && infiniteLoopProtection-- <= 0)
					break;
				else
					oldYPosition = yPosition;

				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return oldYPosition;
		}

		/**
		 * The measured height only acts as a gate (a negative value skips the report). The value
		 * sent is the last button's top y on screen, and nothing is sent when no button was added.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			if (mWindowLayout == null || result < 0)
				return;

			if ((mReceiver != null) && (mOnSizeChangeCallback != null)) {
				if (mLastButton != null) {
					int[] location = new int[2];
					mLastButton.getLocationOnScreen(location);

					int yPos = location[1];

					// Reports only when the button sits higher than before. For example, readings
					// of 900 then 620 send both values, but a later 700 sends nothing.
					if (yPos < oldKeyboardSize) {
						oldKeyboardSize = yPos;

						UnityMessage msg = new UnityMessage(mReceiver, mOnSizeChangeCallback);
						msg.sendString(Integer.toString(yPos));
					}
				}
			}
		}
	}
}
