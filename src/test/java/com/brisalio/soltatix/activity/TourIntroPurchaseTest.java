package com.brisalio.soltatix.activity;

import com.brisalio.autour.AppHost;
import com.brisalio.autour.AutourApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertTrue;

/**
 * The treasure room is locked by a ticket code and sold as a product. A wrong code is
 * refused, the right one unlocks it; the purchase then meets the billing stand-in's unpaid
 * answer: the tour stays for sale. A phone's screen, tall enough to show the intro's buttons.
 */
@RunWith(AppHost.NewProcess.class)
@Config(application = AutourApplication.class, qualifiers = "w360dp-h740dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TourIntroPurchaseTest {
    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Taps the title if shown and waits for the intro, or else swipes. Because of the &&, a failed
     * tap skips the wait. After seven swipes the assert below fails.
     */
    private void openTheTreasureRoom() throws Exception {
        host = new AppHost();
        assertTrue(host.enterHome());
        // swipes through the tour cards until the treasure room's, in front, opens
        for (int card = 0; card < 7 && !(host.tap("Treasure room")
                && host.runUntil(() -> host.top() instanceof TourIntroActivity, 60000)); card++) {
            host.drag("spinner", -250, 0);
        }
        assertTrue(host.runUntil(() -> host.texts().contains("Unlock this tour"), 60000));
        // Lets the intro settle before its buttons are tapped.
        host.settle(500);
    }

    private void unlockWith(String code) throws Exception {
        assertTrue(host.tap("Unlock this tour"));
        // The code is typed only once the unlock dialog is showing.
        assertTrue(host.runUntil(() -> host.find("Unlock content") != null, 60000));
        assertTrue(host.type(code));
        assertTrue(host.tap("OK"));
    }

    @Test
    public void aWrongCodeIsRefusedTheRightOneUnlocksAndThePurchaseStaysUnpaid() throws Exception {
        openTheTreasureRoom();
        unlockWith("1234");
        // A wrong code brings a message that OK dismisses, and the tour stays locked.
        assertTrue(host.runUntil(() -> host.find("Wrong code. Please try again.") != null, 60000));
        assertTrue(host.tap("OK"));
        // The first text is the main button's label: "Unlock" while locked, "Purchase" once the
        // right code is in.
        assertTrue(host.runUntil(() -> host.texts().get(0).equals("Unlock"), 60000));

        unlockWith("1947");
        assertTrue(host.runUntil(() -> host.texts().get(0).equals("Purchase"), 60000));
        assertTrue(host.tap("container"));
        assertTrue(host.runUntil(() -> host.find("Purchases are unavailable.") != null, 60000));
        host.back();
        host.settle(500);
        // After the refused purchase the tour is still for sale and its content is not shown. On
        // failure the message lists the texts.
        assertTrue(host.texts().toString(), host.texts().get(0).equals("Purchase") && host.find("The gold coin") == null);
    }
}
