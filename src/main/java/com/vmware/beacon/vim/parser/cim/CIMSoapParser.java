/*
 * Turns a SOAP property-set response about host hardware health into a flat list of SensorObjects
 * that form a tree: one root, group records beneath it, and sensor records beneath the groups. The
 * constructor seeds the root plus the Processor and Memory groups. parseProperties then walks the
 * propSet: cpuStatusInfo and memoryStatusInfo elements go to parseStatusInfo, and
 * numericSensorInfo elements go to parseSensor, which creates further groups on demand from the
 * sensorType text. _ParentMap resolves both group names and status tags to the same group record,
 * and each finished sensor folds its health into its group through fixParentSensor. Ids join the
 * parent id and a name with a hyphen.
 */
package com.vmware.beacon.vim.parser.cim;

import com.vmware.beacon.model.EnumHelper;
import com.vmware.beacon.vim.parser.PropertyParser;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CIMSoapParser extends PropertyParser implements CIMParser {
    private static final String _TAG_SENSOR = "numericSensorInfo";
    private static final String _TAG_SUMMARY = "summary";
    private static final String _TAG_MEM_STATUS = "memoryStatusInfo";
    private static final String _TAG_CPU_STATUS = "cpuStatusInfo";
    private static final String _TAG_SENSOR_TYPE = "sensorType";
    private static final String _TAG_HEALTH_LABEL = "label";
    private static final String _TAG_NAME = "name";
    private static final String _TAG_HEALTH_STATE = "healthState";
    private static final String _TAG_HEALTH_KEY = "key";

    private static final String _GROUP_MEM = "Memory";
    private static final String _GROUP_CPU = "Processor";

    private static final String _KEY_CURRENT_STATE = "Current State";

    private static Logger _Logger = Logger.getLogger(CIMSoapParser.class);

    /**
     * Numeric health codes, stored as strings in the state property; NotInitialized marks a group
     * that no child has reported to yet.
     */
    private enum HealthKey {
        Unknown(0),
        Green(5),
        Yellow(10),
        Red(20),
        NotInitialized(-1);

        private HealthKey(final int state) {
            _State = state;
        }

        private int _State;

        private int getState() {
            return _State;
        }
    }

    /**
     * Records in creation order. Groups are appended when created and sensors only at their
     * closing tag, so a parent always comes before its children.
     */
    private List<SensorObject> _Objects = new ArrayList<SensorObject>();
    /**
     * Maps a group name and a status tag to the same group record; for example both "Processor"
     * and "cpuStatusInfo" lead to one record.
     */
    private Map<String, SensorObject> _ParentMap = new HashMap<String, SensorObject>();
    private String _ItemSyncId;
    private SensorObject _Root;
    /**
     * Child tags that parseSensor must not copy into the data map.
     */
    private Set<String> _SkipSet;

    public CIMSoapParser(final String itemSyncId) {
        _ItemSyncId = itemSyncId;
        _SkipSet = new HashSet<String>();
        _SkipSet.add(_TAG_HEALTH_STATE);
        _SkipSet.add(_TAG_HEALTH_KEY);
        // Must run before createGroup, which reads the root's server id.
        createRoot();
        createGroup(_TAG_CPU_STATUS, _GROUP_CPU);
        createGroup(_TAG_MEM_STATUS, _GROUP_MEM);
    }

    @Override
    public void parseProperties(final XmlPullParser xpp, final PropObject obj)
            throws XmlPullParserException, IOException {
        // Reads until the closing propSet tag. Start tags of other elements are passed over, and
        // their contents are walked through event by event.
        do {
            int type = xpp.next();
            if (type == XmlPullParser.END_TAG && xpp.getName().equals("propSet")) {
                return;
            }
            if (type == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equalsIgnoreCase(_TAG_CPU_STATUS) || tag.equalsIgnoreCase(_TAG_MEM_STATUS)) {
                    parseStatusInfo(xpp, tag);
                } else if (tag.equalsIgnoreCase(_TAG_SENSOR)) {
                    parseSensor(xpp);
                }
                continue;
            }
        } while (true);
    }

    private void parseStatusInfo(final XmlPullParser xpp, final String statusTag)
            throws XmlPullParserException, IOException {
        // The lookup uses the tag exactly as read. A tag with no registered group is logged, and
        // its element is skipped.
        SensorObject parentSensor = _ParentMap.get(statusTag);
        if (parentSensor != null) {
            String parentId = parentSensor.getServerId();
            SensorObject sensor = new SensorObject();
            sensor.put("data2", parentId);
            sensor.put("data6", parentSensor.get("data6")); // Group
            sensor.put("data1", statusTag);
            // The record's id is set only once a name element appears; the record and the parent's
            // health are committed at the closing status tag.
            do {
                int type = xpp.next();
                if (type == XmlPullParser.END_TAG && xpp.getName().equals(statusTag)) {
                    fixParentSensor(parentSensor, sensor);
                    _Objects.add(sensor);
                    return;
                }
                if (type == XmlPullParser.START_TAG) {
                    String tag = xpp.getName();
                    if (tag.equalsIgnoreCase(_TAG_NAME)) {
                        String name = xpp.nextText();
                        sensor.put("fullName", name);
                        // For example, parent "X-sensor-Processor" and name "CPU1" give
                        // "X-sensor-Processor-CPU1".
                        String serverId = generateId(parentId, name);
                        sensor.setServerId(serverId);
                    } else if (tag.equalsIgnoreCase(_TAG_HEALTH_LABEL)) {
                        parseHealth(xpp, sensor);
                    }
                }
            } while (true);
        }
        _Logger.warn("Unknown group tag=" + statusTag);
        skipTag(xpp, statusTag);
    }

    private void parseSensor(final XmlPullParser xpp) throws XmlPullParserException, IOException {
        SensorObject sensor = new SensorObject();
        String name = null;
        SensorObject parentSensor = null;
        // Children can arrive in any order, so the id and parent link are computed only at the
        // closing tag, once name and sensorType have both been seen.
        do {
            int type = xpp.next();
            if (type == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_SENSOR)) {
                // A sensor with no sensorType element has no parent and is dropped with a warning.
                if (parentSensor != null) {
                    String parentId = parentSensor.getServerId();
                    String serverId = generateId(parentId, name);
                    sensor.setServerId(serverId);
                    sensor.put("data2", parentId);
                    sensor.put("data1", _TAG_SENSOR);
                    fixParentSensor(parentSensor, sensor);
                    _Objects.add(sensor);
                } else {
                    _Logger.warn("Unable to find parent for sensor=" + name);
                }
                return;
            }
            if (type == XmlPullParser.START_TAG) {
                String tag = xpp.getName();
                if (tag.equalsIgnoreCase(_TAG_NAME)) {
                    name = fixSensorName(sensor, xpp.nextText());
                    sensor.put("fullName", name);
                } else if (tag.equalsIgnoreCase(_TAG_HEALTH_LABEL)) {
                    parseHealth(xpp, sensor);
                } else if (tag.equals(_TAG_SENSOR_TYPE)) {
                    // The normalized name becomes the group key, for example "fan" becomes "Fan".
                    // The first time a name is seen, a new group is created under the root.
                    String group = fixGroupName(xpp.nextText());
                    parentSensor = _ParentMap.get(group);
                    if (parentSensor == null) {
                        parentSensor = createGroup(group, group);
                    }
                    sensor.put("data6", group);
                } else if (!_SkipSet.contains(tag)) {
                    sensor.putData(tag, xpp.nextText());
                }
                continue;
            }
        } while (true);
    }

    /**
     * The root id is the item sync id plus "-sensor". The root has no state and is not in
     * _ParentMap, so no sensor rolls its health up into it.
     */
    private void createRoot() {
        _Root = new SensorObject();
        String serverId = generateId(_ItemSyncId, "sensor");
        _Root.setServerId(serverId);
        _Root.put("fullName", "HostSystem");
        String group = "host";
        _Root.put("data1", group);
        _Root.put("data6", group);
        _Objects.add(_Root);
    }

    /**
     * Groups start at NotInitialized (-1) so that the first reporting child sets their health
     * outright.
     */
    private SensorObject createGroup(final String groupTag, final String group) {
        String parentId = _Root.getServerId();
        String groupId = generateId(parentId, group);
        SensorObject sensor = new SensorObject();
        sensor.setServerId(groupId);
        sensor.put("fullName", group);
        sensor.put("data1", group);
        sensor.put("data2", parentId);
        sensor.put("data6", group); // Group
        sensor.put("state", String.valueOf(HealthKey.NotInitialized.getState()));
        _Objects.add(sensor);
        _ParentMap.put(group, sensor);
        _ParentMap.put(groupTag, sensor);
        return sensor;
    }

    private void parseHealth(final XmlPullParser xpp, final SensorObject sensor)
            throws XmlPullParserException, IOException {
        // The label text is resolved through EnumHelper with Unknown as the fallback, and stored
        // as the numeric code string, for example "20" for Red.
        String value = xpp.nextText();
        sensor.put("state", String.valueOf(((HealthKey) EnumHelper.valueOf(HealthKey.class, value,
                HealthKey.Unknown)).getState()));
    }

    /**
     * States are read with Unknown (0) passed as the fallback. A NotInitialized or Green parent
     * takes the child's value; otherwise only a non-Green child replaces it. For example, a Yellow
     * (10) parent with a Green (5) child stays 10, and with a Red (20) child it becomes 20.
     */
    private void fixParentSensor(final SensorObject parentSensor, final SensorObject sensor) {
        int parentHealth = StringUtil.toInteger((String) parentSensor.get("state"),
                HealthKey.Unknown.getState());
        int health = StringUtil.toInteger((String) sensor.get("state"),
                HealthKey.Unknown.getState());
        if (parentHealth == HealthKey.NotInitialized.getState()
                || parentHealth == HealthKey.Green.getState()) {
            parentHealth = health;
        } else {
            if (health != HealthKey.Green.getState()) {
                parentHealth = health;
            }
        }
        parentSensor.put("state", String.valueOf(parentHealth));
    }

    private String fixGroupName(final String group) {
        // "Processors" maps to the Processor group made by the constructor, so those sensors join
        // that group instead of a new one.
        if (group.equals("Processors")) {
            return _GROUP_CPU;
        }
        // Other names get an upper-case first letter; names of length 0 or 1 are returned
        // unchanged.
        return group.length() <= 1 ? group : Character.toUpperCase(group.charAt(0))
                + group.substring(1);
    }

    /**
     * Splits "CPU1 Temp - Ok" at " -". The part after the separator, with hyphens removed and then
     * trimmed, is "Ok"; it goes to data5 and to the data map under Current State, and "CPU1 Temp"
     * is returned. A separator that is absent or at index 0 leaves the name unchanged.
     */
    private String fixSensorName(final SensorObject sensor, String name) {
        String sep = " -";
        int index = name.indexOf(sep);
        if (index > 0) {
            String currentState = name.substring(index + sep.length()).replace("-",
                    new String()).trim();
            name = name.substring(0, index);
            sensor.put("data5", currentState);
            sensor.putData(_KEY_CURRENT_STATE, currentState);
        }
        return name;
    }

    private String generateId(final String parentId, final String name) {
        String sid = parentId + "-" + name;
        return sid;
    }

    @Override
    public List<com.vmware.beacon.vim.parser.cim.CIMParser.SensorObject> getSensorObjects() {
        return _Objects;
    }
}
