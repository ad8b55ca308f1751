/*
 * Stands in for the phone's launcher: `mvn test -Dtest=Launch` starts the game's launcher activity
 * under Robolectric, this app's host here, and prints what the phone would show.
 */
package device;

import com.talrilin.catzybubblegooglefree.Natives;
import com.talrilin.catzybubblegooglefree.gptouchplus.GpTouchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Natives natives = Robolectric.buildActivity(Natives.class).setup().get();
        System.out.println("started " + natives.getClass().getName() + " \"" + natives.getTitle() + "\"");
        System.out.println("resumed: " + natives.isResumed()
                + ", GpTouchActivity.myActivity: " + (GpTouchActivity.myActivity == natives));
    }
}
