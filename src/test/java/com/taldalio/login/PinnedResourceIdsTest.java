package com.taldalio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The code inlines the ids of the hand-written R: each resource the app defines must have that id in the
 * generated R and at run time.
 */
@RunWith(RobolectricTestRunner.class)
public class PinnedResourceIdsTest {

    @Test
    public void everyDefinedResourceHasTheIdOfTheHandWrittenR() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getClasses()) {
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field field : type.getFields()) {
                Field twin;
                try {
                    twin = Class.forName("com.taldalio.hvmi.R$" + type.getSimpleName()).getField(field.getName());
                } catch (ClassNotFoundException | NoSuchFieldException notDefined) {
                    continue;
                }
                int id = field.getInt(null);
                assertEquals(field.getName(), id, twin.getInt(null));
                assertEquals(type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(field.getName(), res.getResourceEntryName(id).replace('.', '_'));
                checked++;
            }
        }
        assertTrue("no pinned resource checked", checked > 0);
    }
}
