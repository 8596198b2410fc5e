/*
 * Checks that the locale maps are built on first use and written to three JSON files in the app's
 * files directory. It then checks that a later start reads them back from those files without
 * rebuilding them. It compares language names, continents and the three-letter country lookup
 * between the built and the read instance.
 */
package locale;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import state.GlobalState;

@RunWith(RobolectricTestRunner.class)
public class LocaleMapsTest {
    private final GlobalState app = (GlobalState) RuntimeEnvironment.getApplication();

    @Test
    public void mapsAreBuiltSavedAndReadFromTheFilesOnTheNextStart() {
        LocaleMaps built = new LocaleMaps(app);
        assertEquals("us", built.getCountryCode("usa"));
        assertEquals("en", built.languageNames.get("eng"));
        assertEquals("eu", built.continents.get("de"));

        // a new process: the maps come from the files, which a rebuild would write again
        String[] names = {"langLocaleMap.json", "cntryLocaleMap.json", "cntryContinentMap.json"};
        // Setting each file's time to 1000 and finding it unchanged afterwards shows the second
        // construction read the files without writing them again.
        for (String name : names) new File(app.getFilesDir(), name).setLastModified(1000);
        // Clearing the maps cached on the application makes the next LocaleMaps load them, as a
        // new process would.
        app.langLocaleMap = app.cntryLocaleMap = app.cntryContinentMap = null;
        LocaleMaps read = new LocaleMaps(app);
        for (String name : names) assertEquals(1000, new File(app.getFilesDir(), name).lastModified());
        assertEquals(built.languageNames, read.languageNames);
        assertEquals(built.continents, read.continents);
        assertEquals("us", read.getCountryCode("usa"));
    }
}
