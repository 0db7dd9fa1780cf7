/*
 * An EditText that keeps its own list of PLEditTextWatcher listeners. After a cut, paste, undo,
 * redo, plain-text paste or replace from the context menu, it tells each of them the menu item id,
 * on top of their normal TextWatcher callbacks.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.innovattic.font.FontEditText;

import java.util.ArrayList;
import java.util.List;

public class PLEditText extends FontEditText {

	private List<PLEditTextWatcher> mListeners;

	public PLEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public PLEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PLEditText(Context context) {
		super(context);
	}

	/**
	 * A watcher added here gets the normal text callbacks and the menu callbacks; the list is
	 * created on first use.
	 */
	public void addTextChangedListener(PLEditTextWatcher listener) {
		super.addTextChangedListener(listener);
		if (mListeners == null) {
			mListeners = new ArrayList<PLEditTextWatcher>();
		}
		mListeners.add(listener);
	}

	@Override
	public boolean onTextContextMenuItem(int id) {
		// The base class handles the item first, so listeners see the text after the action; other
		// ids notify no one.
		boolean result = super.onTextContextMenuItem(id);
		switch (id) {
			case android.R.id.cut:
			case android.R.id.paste:
			case android.R.id.redo:
			case android.R.id.undo:
			case android.R.id.pasteAsPlainText:
			case android.R.id.replaceText:
				sendOnTextContextMenuItem(id);
		}
		return result;
	}

	/**
	 * Removes the watcher from both places; a watcher added through the base method is only in the
	 * base class.
	 */
	public void removeTextChangedListener(PLEditTextWatcher listener) {
		super.removeTextChangedListener(listener);
		if (mListeners != null) {
			mListeners.remove(listener);
		}
	}

	private void sendOnTextContextMenuItem(int id) {
		if (mListeners != null) {
			int size = mListeners.size();
			for (int i = 0; i < size; i++) {
				mListeners.get(i).onTextContextMenuItem(this, id);
			}
		}
	}

	public interface PLEditTextWatcher extends TextWatcher {

		public void onTextContextMenuItem(EditText target, int textMenuItem);
	}
}
