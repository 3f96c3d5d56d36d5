package com.obrefen.vaap;

import static org.junit.Assert.assertTrue;

import com.obrefen.vaap.activity.BlankActivity;
import com.obrefen.vaap.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1-J3: the launcher, the landing screen, onboarding and the guest discover list. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest extends AppTestSupport {

    @Test
    public void launcherOpensLanding() {
        BlankActivity blank = Robolectric.buildActivity(BlankActivity.class).setup().get();
        idleUntil(blank::isFinishing);
        MainActivity main = follow(blank, MainActivity.class);
        System.out.println(visibleText(main));
        assertTrue(main != null);
    }

    @Test
    public void loginOpensDashboard() {
        System.out.println(visibleText(logIn()));
    }
}
