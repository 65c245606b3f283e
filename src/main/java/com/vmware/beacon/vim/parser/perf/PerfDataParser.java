/*
 * Turns a performance query response into rows of ContentValues, one per sample of each counter,
 * grouped by counter id. The constructor maps each metric's numeric counter key to its
 * PerfMetricType. parseContent then records the sampleInfo timestamps in document order and hands
 * each value element to parseValues, which pairs the n-th sample value with the n-th timestamp.
 * Every row carries the sync time and item id given to the constructor, and getValuesMap returns
 * the result after parsing.
 */
package com.vmware.beacon.vim.parser.perf;

import android.content.ContentValues;

import com.vmware.beacon.model.perf.PerfMetricType;
import com.vmware.beacon.vim.parser.SoapParser;
import com.vmware.mobile.share.Logger;
import com.vmware.mobile.share.base.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PerfDataParser extends SoapParser {

	private static final String _DEF_TAG_CONTENT = "QueryPerfResponse";

	private static Logger _Logger = Logger.getLogger(PerfDataParser.class);

	private static final String _TAG_SAMPLE = "sampleInfo";
	private static final String _TAG_TIME = "timestamp";

	private static final String _TAG_COUNTER = "counterId";
	private static final String _TAG_VALUE = "value";

	private Map<Integer, List<ContentValues>> _ValuesMap;
	private List<Long> _SampleTimes;
	private Map<Integer, PerfMetricType> _MetricTypeMap;
	private long _TimeSync;
	private long _ItemId;

	public PerfDataParser(long itemId, List<PerfMetricParser.PerfMetric> metrics, long timeSync) {
		super(_DEF_TAG_CONTENT);

		_ItemId = itemId;
		_TimeSync = timeSync;
		_ValuesMap = new HashMap<>();
		_SampleTimes = new ArrayList<>();
		_MetricTypeMap = new HashMap<>();
		for (PerfMetricParser.PerfMetric metric : metrics) {
			// A key that is not a number maps under -1, so several such keys share one entry and
			// the last one wins.
			_MetricTypeMap.put(StringUtil.toInteger(metric._Key, -1), PerfMetricType.find(metric._Type, metric._Unit, metric._Category));
		}
	}

	@Override
	public void parseContent(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType;

		String tagContent = getTagContent();

		// All timestamps must be read before the value elements, since parseValues looks them up
		// by position; a value whose index has no timestamp is logged and skipped.
		while (true) {
			eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(tagContent)) {
				break;
			}

			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if (name.equalsIgnoreCase(_TAG_SAMPLE)) {
					String strTime = getChildValue(xpp, name, _TAG_TIME);
					long sampleTime = parseDateTimeToMillis(strTime);
					_SampleTimes.add(sampleTime);
				} else if (name.equalsIgnoreCase(_TAG_VALUE)) {
					parseValues(xpp);
				}
			}
		}
	}

	public void parseValues(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType;
		int counterId = -1;
		int index = 0;
		List<ContentValues> values = new ArrayList<>();

		while (true) {
			eventType = xpp.next();
			String name = xpp.getName();
			// The outer value element holds inner value elements, and nextText in parseValue
			// consumes each inner end tag, so the first value end tag seen here closes the outer
			// element.
			if (eventType == XmlPullParser.END_TAG && name.equals(_TAG_VALUE)) {
				break;
			}

			if (eventType == XmlPullParser.START_TAG) {
				if (name.equalsIgnoreCase(_TAG_COUNTER)) {
					counterId = StringUtil.toInteger(xpp.nextText(), -1);
				} else if (name.equalsIgnoreCase(_TAG_VALUE)) {
					long value = parseValue(xpp);
					// An unknown counter id, or one whose metric type lookup gave null, produces
					// no rows but still advances the index.
					PerfMetricType metricType = _MetricTypeMap.get(counterId);
					if (metricType == null) {
						_Logger.warn("Unable to find metric type, counter=" + counterId);
					} else if (index < _SampleTimes.size()) {
						ContentValues cv = new ContentValues();
						cv.put("timeSync", _TimeSync);
						cv.put("counterId", counterId);
						cv.put("itemId", _ItemId);
						cv.put("sampleTime", _SampleTimes.get(index));
						cv.put("value", value);
						cv.put("mtype", metricType.ordinal());

						values.add(cv);
					} else {
						_Logger.warn("SampleTimes array is too short, size=" + _SampleTimes.size() + ", index=" + index);
					}

					// The index grows for every inner value, including skipped ones, so positions
					// stay aligned with the timestamps: the third value always pairs with the
					// third sampleInfo.
					++index;
				}
			}
		}

		// Values for a counter whose id is missing or not a number are discarded, and a repeated
		// id replaces the earlier list.
		if (counterId >= 0) {
			_ValuesMap.put(counterId, values);
		}
	}

	public long parseValue(XmlPullParser xpp) throws XmlPullParserException, IOException {
		String text = xpp.nextText();
		// Text that is not a number is stored as 0.
		long value = StringUtil.toLong(text, 0L);
		return value;
	}

	public Map<Integer, List<ContentValues>> getValuesMap() {
		return _ValuesMap;
	}

}
