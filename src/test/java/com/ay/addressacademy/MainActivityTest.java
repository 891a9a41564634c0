package com.ay.addressacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainActivityTest extends AppTestSupport {

    @Test
    public void startsOnHomePageInBasicMode() {
        launch();
        assertEquals(HOME, loadedUrl());
        assertTrue(header(), header().startsWith("🕒 Basic Mode\nLast download: Not saved yet"));
    }
}
