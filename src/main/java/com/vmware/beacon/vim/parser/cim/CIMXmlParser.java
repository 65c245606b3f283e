/*
 * Reads a plain XML health document in which a val element holds a host element with group
 * elements, and inside each group one element per sensor. From it this parser builds the same kind
 * of flat SensorObject tree as the SOAP variant. XmlParser.parse finds each val element and calls
 * parseContent, which parses only the first host. parseHost makes the root and tracks the
 * timestamp, parseGroup makes a group record, and parseSensor turns each child of a group into a
 * sensor record. Each id is the parent id, a hyphen, and the group's name attribute or the
 * sensor's key attribute.
 */
package com.vmware.beacon.vim.parser.cim;

import com.vmware.beacon.contracts.VIMClientContract;
import com.vmware.beacon.vim.parser.SoapParser;
import com.vmware.beacon.vim.parser.XmlParser;
import com.vmware.mobile.share.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CIMXmlParser extends XmlParser implements CIMParser {
    private static final String _TAG_CONTENT = "val";
    private static final String _TAG_HOST = "host";
    private static final String _TAG_NAME = "name";
    private static final String _TAG_GROUP = "group";
    private static final String _TAG_TIME = "timestamp";

    private static final String _ATTRIB_NAME = "name";
    private static final String _ATTRIB_HEALTH_STATE = "HealthState";
    private static final String _ATTRIB_KEY = "key";

    private static final String _TAG_ELEMENT_NAME = "ElementName";
    private static final String _TAG_HEALTH_STATE = "HealthState";
    private static final String _TAG_CURRENT_STATE = "CurrentState";

    private static Logger _Logger = Logger.getLogger(CIMParser.class);

    private List<SensorObject> _Objects = new ArrayList<SensorObject>();
    private String _ItemSyncId;
    /**
     * These child tags are kept out of the data map because their values go into fullName and
     * state.
     */
    private Set<String> _SkipSet;

    public CIMXmlParser(final String itemSyncId) {
        super(_TAG_CONTENT);
        _ItemSyncId = itemSyncId;
        _SkipSet = new HashSet<String>();
        _SkipSet.add(_TAG_ELEMENT_NAME);
        _SkipSet.add(_TAG_HEALTH_STATE);
    }

    @Override
    public void parseContent(final XmlPullParser xpp) throws XmlPullParserException, IOException {
        do {
            int type = xpp.next();
            if (type == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_CONTENT)) {
                return;
            }
            if (type == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase(_TAG_HOST)
                    && _Objects.size() == 0) {
                parseHost(xpp);
            }
        } while (true);
    }

    public void parseHost(final XmlPullParser xpp) throws XmlPullParserException, IOException {
        Map<String, String> attribs = getAttributes(xpp);
        SensorObject root = new SensorObject();
        // The root id comes from the contract helper, not from hyphen joining. State is the host's
        // HealthState attribute, which is null when absent.
        String moId = _ItemSyncId;
        String serverId = VIMClientContract.ZSensorData.getSensorServerId(moId);
        root.setServerId(serverId);
        root.put("fullName", "HostSystem");
        root.put("data1", _TAG_HOST);
        root.put("state", attribs.get(_ATTRIB_HEALTH_STATE));
        _Objects.add(root);
        // Starts at 0, and the value is passed to each group when that group is parsed. Groups
        // before the timestamp element keep 0, which createCV later replaces with the sync time.
        long sensorTime = 0;
        do {
            int type = xpp.next();
            if (type == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_HOST)) {
                return;
            }
            if (type == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equalsIgnoreCase(_TAG_GROUP)) {
                    parseGroup(xpp, serverId, sensorTime);
                } else if (tag.equalsIgnoreCase(_TAG_TIME)) {
                    String value = xpp.nextText();
                    sensorTime = SoapParser.parseDateTimeToMillis(value);
                    root.put("cpuSize", sensorTime);
                }
            }
        } while (true);
    }

    public void parseGroup(final XmlPullParser xpp, final String parentId, final long sensorTime)
            throws XmlPullParserException, IOException {
        // The group id is the parent id, a hyphen and the name attribute; for example root id R
        // and name "Fan" give "R-Fan". data1 and data6 both hold the name, so isGroup is true.
        Map<String, String> attribs = getAttributes(xpp);
        SensorObject sensor = new SensorObject();
        String name = attribs.get(_ATTRIB_NAME);
        String serverId = parentId + "-" + name;
        sensor.setServerId(serverId);
        sensor.put("fullName", name);
        sensor.put("data1", name);
        sensor.put("cpuSize", sensorTime);
        sensor.put("data2", parentId);
        sensor.put("data6", name); // Group
        sensor.put("state", attribs.get(_ATTRIB_HEALTH_STATE));
        _Objects.add(sensor);
        // Every child start tag is taken as a sensor, and its element name serves as the sensor's
        // type.
        do {
            int type = xpp.next();
            if (type == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_GROUP)) {
                return;
            }
            if (type == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                parseSensor(xpp, tag, serverId, name, sensorTime);
            }
        } while (true);
    }

    public void parseSensor(final XmlPullParser xpp, final String sensorTag, final String parentId,
            final String group, final long sensorTime) throws XmlPullParserException, IOException {
        Map<String, String> attribs = getAttributes(xpp);
        SensorObject sensor = new SensorObject();
        String key = attribs.get(_ATTRIB_KEY);
        // For example, group "R-Fan" and key "3" give "R-Fan-3".
        sensor.setServerId(parentId + "-" + key);
        sensor.put("fullName", sensorTag);
        sensor.put("data1", sensorTag);
        sensor.put("cpuSize", sensorTime);
        sensor.put("data2", parentId);
        sensor.put("data6", group); // Group
        // The sensor is appended only at its closing tag, after its group. Each child's text is
        // read with nextText, so children must hold only text.
        do {
            int type = xpp.next();
            if (type == XmlPullParser.END_TAG && xpp.getName().equals(sensorTag)) {
                _Objects.add(sensor);
                return;
            }
            if (type == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                String value = xpp.nextText();
                // ElementName and HealthState go only to fullName and state. CurrentState and name
                // are stored in the data map and also in data5 and data4.
                if (!_SkipSet.contains(name)) {
                    sensor.putData(name, value);
                }
                if (name.equalsIgnoreCase(_TAG_HEALTH_STATE)) {
                    sensor.put("state", value);
                } else if (name.equalsIgnoreCase(_TAG_CURRENT_STATE)) {
                    sensor.put("data5", value);
                } else if (name.equalsIgnoreCase(_TAG_ELEMENT_NAME)) {
                    sensor.put("fullName", value);
                } else if (name.equalsIgnoreCase(_TAG_NAME)) {
                    sensor.put("data4", value);
                }
            }
        } while (true);
    }

    @Override
    public List<CIMParser.SensorObject> getSensorObjects() {
        return _Objects;
    }
}
