/*
 * Defines the contract for sensor-health parsers: parse reads a stream, and getSensorObjects
 * returns the resulting flat list of sensor records. SensorObject adds a JSON map of extra
 * readings to the property object. SensorWrapper turns one record into ContentValues for a row of
 * type 1004. Records link into a tree through data2, which holds the parent id, and a record is a
 * group when its data6 equals its data1.
 */
package com.vmware.beacon.vim.parser.cim;

import android.content.ContentValues;

import com.vmware.beacon.vim.parser.PropertyParser;
import com.vmware.mobile.share.base.Util;

import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public interface CIMParser {
    public static class SensorObject extends PropertyParser.PropObject {
        /**
         * Holds extra readings keyed by element name; createCV stores this map, serialized to a
         * string, in the data3 column.
         */
        private JSONObject _DataMap = new JSONObject();

        public JSONObject getDataMap() {
            return _DataMap;
        }

        /**
         * Any exception from JSONObject.put is swallowed, so a rejected pair is silently dropped.
         */
        public void putData(final String name, final String value) {
            try {
                _DataMap.put(name, value);
            } catch (Exception ignored) {
            }
        }
    }

    public static class SensorWrapper {
        SensorObject _Obj;

        public SensorWrapper(final SensorObject obj) {
            _Obj = obj;
        }

        /**
         * When forUpdate is true, the identity columns (syncId, type, typeName, itemId) are left
         * out so an existing row keeps them. Every other column is rewritten, and absent
         * properties are written as null.
         */
        public ContentValues createCV(final long entityId, long timeSync, final boolean forUpdate) {
            ContentValues cv = new ContentValues();
            if (!forUpdate) {
                cv.put("syncId", _Obj.getServerId());
                cv.put("type", 1004);
                cv.put("typeName", "SensorData");
                cv.put("itemId", entityId);
            }
            cv.put("timeSync", timeSync);
            cv.put("fullName",
                    Util.getStringProperty(_Obj, "fullName", null));
            cv.put("data4", Util.getStringProperty(_Obj, "data4", null));
            cv.put("data1", Util.getStringProperty(_Obj, "data1", null));

            // A zero or missing sensor time falls back to timeSync, so a record parsed without any
            // timestamp gets cpuSize equal to timeSync.
            long sensorTime = Util.getLongProperty(_Obj, "cpuSize", 0L);
            if (sensorTime == 0) {
                sensorTime = timeSync;
            }

            cv.put("cpuSize", sensorTime);
            cv.put("data2", Util.getStringProperty(_Obj, "data2", null));
            cv.put("data6", Util.getStringProperty(_Obj, "data6", null));
            String health = Util.getStringProperty(_Obj, "state", null);
            cv.put("state", health);
            cv.put("data5", Util.getStringProperty(_Obj, "data5", null));

            String dataMapStr = _Obj.getDataMap().toString();
            cv.put("data3", dataMapStr);

            return cv;
        }

        /**
         * True only when data6 is non-null and equals data1, as on group records; for example a
         * group "Processor" has both set to "Processor", while its sensors carry their own tag in
         * data1.
         */
        public boolean isGroup() {
            String sensorType = Util.getStringProperty(_Obj, "data1", null);
            String group = Util.getStringProperty(_Obj, "data6", null);
            return group != null && group.equals(sensorType);
        }

        public String getParentServerId() {
            return Util.getStringProperty(_Obj, "data2", null);
        }
    }

    void parse(final InputStream is) throws Exception;

    List<SensorObject> getSensorObjects();
}
