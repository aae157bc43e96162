/*
 * Checks under Robolectric that each static int in each nested class of R equals the id the built
 * resource table gives the same name, so hand-kept numbers cannot drift from the resources. A
 * failure names the type and field. At least 801 entries must match, so a lookup that resolves
 * nothing cannot pass by skipping every field.
 */
package com.fentevan.electronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-written R.java keeps its numbers: each resource the app defines has its R.java id. */
@RunWith(RobolectricTestRunner.class)
public class RTableTest {

    @Test
    public void handWrittenRMatchesResourceTable() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field f : type.getDeclaredFields()) {
                // Only static int fields are compared; int[] fields and any other member are
                // passed over.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                // Style names use dots in resources but underscores in Java, so a field such as
                // Theme_App is looked up as Theme.App.
                String name = type == R.style.class ? f.getName().replace('_', '.') : f.getName();
                // The nested class's simple name, such as id, string or style, is the resource
                // type getIdentifier expects.
                int built = res.getIdentifier(name, type.getSimpleName(), pkg);
                if (built == 0) continue; // an R.java entry that no screen uses has no resource
                assertEquals(type.getSimpleName() + "." + f.getName(), f.getInt(null), built);
                checked++;
            }
        }
        // Without this floor, a table where every lookup returned 0 would skip every field and
        // still pass.
        assertTrue(checked > 800);
    }
}
