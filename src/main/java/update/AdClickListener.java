/*
 * Answers a tap on the update notice's ad by starting a view intent for the layout's toUrl from
 * the layout's activity; toUrl must be set before the tap.
 */
package update;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the update's page (the layout's toUrl) when the ad is tapped.
 */
public class AdClickListener implements View.OnClickListener {
    private final UpdateNoticeLayout layout;

    public AdClickListener(UpdateNoticeLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(layout.toUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        layout.activity.startActivity(intent);
    }
}
