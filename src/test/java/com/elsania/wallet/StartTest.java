/*
 * Starts MainActivity under Robolectric and checks that the pass stack's background was created
 * from the no_cards drawable resource.
 */
package com.elsania.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.elsania.wallet.Views.PassStack.PassStack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsToMainScreenWithEmptyWalletPicture() {
        MainActivity main = AppLauncher.startMain();
        PassStack stack = main.findViewById(R.id.passStack);
        assertEquals(R.drawable.no_cards, shadowOf(stack.getBackground()).getCreatedFromResId());
    }
}
