/*
 * Keeps an in-memory list of published device descriptions and answers searches from it. The list
 * is filled once from infrastructure.properties when the single instance is created. Additions and
 * removals change the list and then notify observers through the inherited fireEvent, while
 * searches notify observers with an ANSWER_DEVICE event for each match. Devices added at run time
 * live only in the list and are not written to the file.
 */
package de.milaro.core.config;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.util.infrastructure.Infrastructure;
import de.milaro.core.sexpression.util.infrastructure.InfrastructureEvent;
import de.milaro.core.sexpression.util.infrastructure.InfrastructureException;
import de.milaro.core.sexpression.util.infrastructure.PublishedDeviceDescription;
import de.milaro.core.sexpression.util.infrastructure.PublishedDeviceDescription.PublishType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Implementation of a static infrastructure, initially filled from a
 * properties file.
 * 
 * Devices are stored as properties in a properties file, located in this
 * class's package directory and named infrastructure.properties.
 */
public class StaticInfrastructure extends AbstractObservable<InfrastructureEvent> implements Infrastructure {
    
    /**
     * A list of all devices.
     */
    ArrayList<PublishedDeviceDescription> devices = new ArrayList<PublishedDeviceDescription>();
    
    /**
     * The singelton instance.
     */
    private static StaticInfrastructure instance = null;
    
    /**
     * Returns the singleton instance.
     * @return singleton instance
     */
    public static StaticInfrastructure getInstance() {
        // The instance, and with it the file read, is created on the first call; later calls
        // return the same object and its list.
        if (instance == null) {
            instance = new StaticInfrastructure();
        }
        return instance;
    }

    /**
     * Constructs a StaticInfrastructure and loads all static data.
     */
    private StaticInfrastructure() {
        // A missing or unreadable file is printed rather than thrown, leaving an instance with an
        // empty device list.
        loadStaticData();
    }

    /**
     * Load data from the infrastructure properties file.
     */
    private void loadStaticData() {
        // read properties file
        Properties prop = new Properties();
        try (InputStream in = this.getClass().getResourceAsStream("infrastructure.properties")) {
            prop.load(in);
        } catch (Exception e) {
            System.err.println("FATAL ERROR while reading infrastructure.properties file:");
            e.printStackTrace();
            return;
        }
        // generate PublishedDeviceDescriptions from properties
        String[] devicePropertyNames = prop.stringPropertyNames().toArray(new String[0]);
        // sort aphabetically
        Arrays.sort(devicePropertyNames);
        // Sorting makes the device list, and so the order in which searches report matches, follow
        // the alphabetical order of the keys.
        for (String key : devicePropertyNames) {
            // Only .ID keys start a description, and the other properties are read through the
            // name derived from them. For key beamer1.ID the name is beamer1 (the length minus 3
            // for ".ID"), and its settings come from beamer1.publishtype, .host, .devicehost,
            // .port and .interfaces.
            if (!key.endsWith(".ID")) {
                continue;
            }
            // name of description = Substring without .ID at the end
            String name = key.substring(0, key.length() - 3);
            // parse ID
            String idString = prop.getProperty(name + ".ID");
            SExpression id;
            try {
                id = SExpressionParser.parseUTF8(idString);
            } catch (SExpressionParser.SExpressionParserException parseException) {
                System.err.println("ERROR reading infrastructure.properties: id of \""
                        + name + "\" cannot be parsed as S-Expression:");
                parseException.printStackTrace();
                // An id that does not parse drops the whole description, and loading moves on to
                // the next key.
                continue;
            }

            // parse publishtype
            PublishType type = null;
            // An absent publishtype means SOCKET. Names are compared case-sensitively, so only the
            // exact upper-case spellings match, and any other value drops the description.
            String typeName = prop.getProperty(name + ".publishtype", "SOCKET");
            if ("SOCKET".equals(typeName)) {
                type = PublishType.SOCKET;
            } else if ("TUPLESPACE".equals(typeName)) {
                type = PublishType.TUPLESPACE;
            } else if ("HTTP".equals(typeName)) {
                type = PublishType.HTTP;
            } else if ("TELNET".equals(typeName)) {
                type = PublishType.TELNET;
            } else {
                System.err.println("ERROR reading infrastructure.properties: description \""
                        + name + "\" has unknown type \"" + typeName + "\"");
                continue;
            }
            // the host where this static service is running.
            String host = prop.getProperty(name + ".host", "localhost");
            // the hostname of the device, if not set: same as the service host.
            String devicehost = prop.getProperty(name + ".devicehost", host);
            // parse port
            int port = Integer.parseInt(prop.getProperty(name + ".port"));
            // parse interfaces
            String interfacesString = prop.getProperty(name + ".interfaces");
            // Every description needs .port and .interfaces. A missing or non-numeric port makes
            // parseInt throw NumberFormatException, a missing interfaces value makes split fail,
            // and neither is caught here.
            String[] interfaceStrings = interfacesString.split(",");
            ArrayList<Class<?>> interfaces = new ArrayList<Class<?>>();
            // Entries are trimmed and blank ones skipped, so "a.B, ,c.D" tries two class names. A
            // name that cannot be loaded is reported and left out, and the description is still
            // added with the rest.
            for (String s : interfaceStrings) {
                s = s.trim();
                if (s.length() > 0) {
                    try {
                        interfaces.add(Class.forName(s));
                    } catch (ClassNotFoundException e) {
                        System.err.println("ERROR reading infrastructure.properties: interface \""
                                + s + "\" not found:");
                        e.printStackTrace();
                    }
                }
            }
            // Create and store description
            devices.add(new PublishedDeviceDescription(id, interfaces, devicehost, type, host, port));
        }
    }

    @Override
    public void addDevice(PublishedDeviceDescription device) throws InfrastructureException {
        // Duplicates are not checked, so adding the same description twice lists it twice and
        // fires two events.
        devices.add(device);
        InfrastructureEvent event = new InfrastructureEvent(InfrastructureEvent.InfrastructureEventType.NEW_DEVICE);
        event.device = device;
        fireEvent(event);
    }

    @Override
    public void removeDevice(PublishedDeviceDescription device) throws InfrastructureException {
        // ArrayList.remove drops only the first equal element, and DEVICE_REMOVED is fired even
        // when nothing matched.
        devices.remove(device);
        InfrastructureEvent event = new InfrastructureEvent(InfrastructureEvent.InfrastructureEventType.DEVICE_REMOVED);
        event.device = device;
        fireEvent(event);
    }

    @Override
    public void searchDevice(PublishedDeviceDescription pattern) throws InfrastructureException {
        // Fires one ANSWER_DEVICE event per matching description in list order. It prints "s" for
        // each candidate and "m" for each match to standard output, and fires nothing when there
        // is no match.
        for (PublishedDeviceDescription device : devices) {
            System.out.println("s");
            if (device.matches(pattern)) {
                System.out.println("m");
                InfrastructureEvent event = new InfrastructureEvent(InfrastructureEvent.InfrastructureEventType.ANSWER_DEVICE);
                event.device = device;
                fireEvent(event);
            }
        }
    }

    @Override
    public PublishedDeviceDescription searchSingleDevice(PublishedDeviceDescription pattern, int timeout) throws InfrastructureException {
        // Returns the first match in list order after firing a single ANSWER_DEVICE event for it.
        // When nothing matches it returns null without firing any event.
        for (PublishedDeviceDescription device : devices) {
            if (device.matches(pattern)) {
                InfrastructureEvent event = new InfrastructureEvent(InfrastructureEvent.InfrastructureEventType.ANSWER_DEVICE);
                event.device = device;
                fireEvent(event);
                return device;
            }
        }
        return null;
    }

    @Override
    public void stop() {
        // do nothing. A static infrastructure has nothing to do here. :)
    }

}
