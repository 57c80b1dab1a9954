package com.synovia.notify;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void freshInstallShowsVersionWarningsAndEmptyLog() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Version 1.0.2", text(a, R.id.version));
        int warn = ContextCompat.getColor(a, R.color.warn);
        for (int id : new int[] {R.id.accessStatus, R.id.posStatus, R.id.batteryStatus}) {
            assertEquals(warn, ((TextView) a.findViewById(id)).getCurrentTextColor());
        }
        assertEquals("இன்னும் எதுவும் இல்லை.", text(a, R.id.log));
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
