/*
 * Takes the overlay off the screen through the layout's own windowManager field when clicked, so
 * that field must be set before any click arrives.
 */
package update;

import android.view.View;

/**
 * Takes the update overlay off the screen when the close button is tapped.
 */
public class CloseClickListener implements View.OnClickListener {
    private final UpdateNoticeLayout layout;

    public CloseClickListener(UpdateNoticeLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        layout.windowManager.removeView(layout);
    }
}
