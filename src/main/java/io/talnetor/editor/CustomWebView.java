package io.talnetor.editor;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

/**
 * The editor's WebView. In the "basic" IME mode the keyboard sends plain key events to the page
 * instead of composing text in it; "code" keeps the WebView's own input connection.
 */
public class CustomWebView extends WebView {

    private String imeMode = "code";

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImeMode(String mode) {
        imeMode = mode;

        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null) {
            inputMethodManager.restartInput(this);
        }
    }

    public String getImeMode() {
        return imeMode;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        if ("basic".equals(imeMode)) {
            outAttrs.inputType = InputType.TYPE_NULL;

            return new BaseInputConnection(this, false);
        }

        return super.onCreateInputConnection(outAttrs);
    }
}
