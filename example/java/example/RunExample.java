/*
 * Runs GameActivity under Robolectric against local billboard and update servers and a registered
 * billing binder. It then reports what the marquee showed, what the servers received, whether the
 * update overlay appeared, and the billing answers. The server addresses go into GameActivity's
 * statics before the activity is built, because onCreate reads them. The loop alternates real
 * sleeps, which give server threads time to answer, with advances of the main looper's clock,
 * which run the posted UI work.
 */
package example;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.tapsdk.billboard.R;
import com.tapsdk.billboard.ui.MarqueeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.billing.RemoteBinder;
import stubs.billing.UnpaidBillingService;
import stubs.server.BillboardServer;
import stubs.server.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part: Robolectric runs the game's activity with the billboard and update server
 * replacements on 127.0.0.1 and the billing stand-in answering the bind, then prints what each
 * part did. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        BillboardServer billboard = new BillboardServer(BillboardServer.DATA_FILE, 0);
        UpdateServer update = new UpdateServer(UpdateServer.DATA_FILE, 0);
        GameActivity.billboardServer = billboard.url();
        GameActivity.updateServer = update.url();
        // Makes the activity's bindService connect to this binder under the given component name.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("example.store", "example.store.BillingService"), new RemoteBinder(new UnpaidBillingService()));

        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        GameActivity game = controller.get();
        List<String> shown = new ArrayList<>();
        boolean overlayShown = false;
        // 20 s of the main looper's clock, in steps that leave the servers time to answer.
        for (int step = 0; step < 200; step++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            MarqueeDialog dialog = (MarqueeDialog) game.getFragmentManager().findFragmentByTag("MarqueeDialog");
            if (dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing()) {
                String text = ((TextView) dialog.getDialog().findViewById(R.id.mtv_marquee)).getText().toString().trim();
                // Only a change from the last recorded text is kept, so a banner seen on many
                // steps counts once; A, A, B, A gives [A, B, A].
                if (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1))) {
                    shown.add(text);
                }
            }
            ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
            // The |= keeps true once the notice has been seen, even if it is removed later.
            overlayShown |= windows.getViews().contains(game.updateNotice);
        }

        System.out.println("== marquee: banner texts in the order shown: " + shown);
        System.out.println("== marquee: reads recorded by the server: " + billboard.reads("demo-client", "example-device"));
        System.out.println("== marquee: track events received: " + billboard.events());
        System.out.println("== update notice: overlay shown: " + overlayShown + ", ad opens " + game.updateNotice.toUrl);
        for (String answer : game.billingAnswers) {
            System.out.println("== billing: " + answer);
        }
        // The activity is destroyed first, so its onDestroy stops the marquee fetch and unbinds
        // before the servers stop.
        controller.pause().stop().destroy();
        billboard.stop();
        update.stop();
    }
}
