/*
 * Stand-in for FloatingActionButton of Android's design support library, which no reachable
 * registry serves. The app inflates it from activity_main, tints it and listens for clicks; a
 * plain Button does all three and shows the word its layout gives it.
 */
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Shows its layout's text, unlike the library's ImageButton.
 */
public class FloatingActionButton extends Button {

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
