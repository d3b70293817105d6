package com.selvotra.knightmare;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void starts() {
        KnightmareShell shell = Robolectric.buildActivity(KnightmareShell.class).setup().get();
        assertNotNull(shell.findViewById(R.id.itemList));
    }
}
