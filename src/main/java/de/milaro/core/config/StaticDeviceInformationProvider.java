/*
 * Answers per-device queries from devices.properties, which the constructor loads once from this
 * class's package on the classpath. Each lookup builds a key from the device id's string form plus
 * a suffix such as ".name", ".class" or ".position.x". The two component-list methods instead
 * reread their own properties file on every call. They return that file's values ordered by sorted
 * key.
 */
package de.milaro.core.config;

import de.milaro.core.base.Position;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.util.DeviceInformationProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * This generates a mock device information provider which retrieves all static
 * information from devices.properties.
 */
public class StaticDeviceInformationProvider implements DeviceInformationProvider {

    private Properties                deviceProperties = new Properties();

    public StaticDeviceInformationProvider() {
        // A relative resource name resolves against this class's package. If the file is absent
        // the stream is null and load throws; the catch then leaves deviceProperties empty, so
        // later lookups return null or the position defaults.
        try (InputStream in = getClass().getResourceAsStream("devices.properties")) {
            deviceProperties.load(in);
        } catch (Exception e) {
            System.err.println("FATAL ERROR while reading devices.properties file:");
            e.printStackTrace();
        }
    }

    @Override
    public String getDisplayName(SExpression id) {
        // The key is the id's string form followed by ".name", and an absent key yields null.
        return deviceProperties.getProperty(id + ".name");
    }

    @Override
    public SExpression getLocalInstanceSExpression(SExpression id) {
        try {
            // A parse error is printed to stderr and turned into a null return, so callers must
            // handle null.
            return SExpressionParser.parseUTF8(deviceProperties.getProperty(id + ".localinstance"));
        } catch (SExpressionParser.SExpressionParserException e) {
            System.err.println("ERROR reading devices.properties file: parsing localinstance failed for "
                    + id);
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Position getPosition(SExpression id) {
        // Each missing coordinate defaults to 0, so a device with only .position.x = 2.5 is placed
        // at (2.5, 0, 0). A present but non-numeric value throws NumberFormatException out of this
        // method.
        double x = Double.parseDouble(deviceProperties.getProperty(id + ".position.x", "0"));
        double y = Double.parseDouble(deviceProperties.getProperty(id + ".position.y", "0"));
        double z = Double.parseDouble(deviceProperties.getProperty(id + ".position.z", "0"));
        return new Position(x, y, z);
    }

    @Override
    public String getDeviceClassName(SExpression id) {
        // Returns the class name as stored, or null when the id has no ".class" entry.
        return deviceProperties.getProperty(id + ".class");
    }

    @Override
    public String[] getControlComponentClassNames() {
        ArrayList<String> ret = new ArrayList<String>();
        Properties controlComponentProperties = new Properties();
        try (InputStream in = getClass().getResourceAsStream("controlcomponents.properties")) {
            controlComponentProperties.load(in);
        } catch (Exception e) {
            System.err.println("FATAL ERROR: cannot load controlcomponents.properties file:");
            e.printStackTrace();
            // Null, not an empty array, signals that the file could not be loaded.
            return null;
        }
        // Keys are sorted as plain strings, so the returned class names follow key order rather
        // than file order. For example, keys "10" and "2" put the value of "10" first.
        String[] controlPropertyNames = controlComponentProperties.stringPropertyNames().toArray(new String[0]);
        // sort aphabetically
        Arrays.sort(controlPropertyNames);
        for (String key : controlPropertyNames) {
            ret.add(controlComponentProperties.getProperty(key));
        }
        return ret.toArray(new String[ret.size()]);
    }

    @Override
    public String[] getRepresentationComponentClassNames() {
        ArrayList<String> ret = new ArrayList<String>();
        Properties representationComponentProperties = new Properties();
        // Same scheme as the control component list, but for representationcomponents.properties:
        // the file is reread on each call, null is returned on load failure, and values come in
        // sorted-key order.
        try (InputStream in = getClass().getResourceAsStream("representationcomponents.properties")) {
            representationComponentProperties.load(in);
        } catch (Exception e) {
            System.err.println("FATAL ERROR: cannot load representationcomponents.properties file:");
            e.printStackTrace();
            return null;
        }
        String[] representationPropertyNames = representationComponentProperties.stringPropertyNames().toArray(new String[0]);
        // sort aphabetically
        Arrays.sort(representationPropertyNames);
        for (String key : representationPropertyNames) {
            ret.add(representationComponentProperties.getProperty(key));
        }
        return ret.toArray(new String[ret.size()]);
    }
}
