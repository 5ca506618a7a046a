/*
 * Checks that JsonResponseParser turns division JSON into Division objects, both as a single
 * object and as a nested province, city and district list.
 */
package app.velvora.com.rangecontrol.model;

import app.velvora.com.rangecontrol.acitvity.SettingsActivity;

import java.lang.reflect.Type;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JsonResponseParserTest {
    private static final String DISTRICT = "{\"id\":\"130102\",\"name\":\"长安区\",\"appServer\":\"http://changan.example/\","
            + "\"appLogin\":\"login.html\",\"appHome\":\"home.html\",\"trackServer\":\"127.0.0.1\",\"trackPort\":\"9101\"}";

    @Test
    @SuppressWarnings("unchecked")
    public void parsesListOfDivisionsWithChildren() throws Throwable {
        // Borrows the generic type of SettingsActivity's provinces field, so the parser gets the
        // full List element type the activity parses into rather than only List.class.
        Type listOfDivisions = SettingsActivity.class.getDeclaredField("provinces").getGenericType();
        List<Division> result = (List<Division>) new JsonResponseParser().parse(listOfDivisions, List.class,
                "[{\"name\":\"河北省\",\"children\":[{\"name\":\"石家庄市\",\"children\":[" + DISTRICT + "]}]}]");
        Division district = result.get(0).getChildren().get(0).getChildren().get(0);
        // A Division's toString gives its name, and trackPort stays the string it was in the JSON.
        assertEquals("长安区", district.toString());
        assertEquals("9101", district.getTrackPort());
    }

    @Test
    public void parsesSingleDivision() throws Throwable {
        Division district = (Division) new JsonResponseParser().parse(Division.class, Division.class, DISTRICT);
        assertEquals("http://changan.example/", district.getAppServer());
        assertEquals("home.html", district.getAppHome());
    }
}
