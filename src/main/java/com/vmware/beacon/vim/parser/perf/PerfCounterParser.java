/*
 * Reads a property set of performance counter descriptions from a pull parser and keeps only those
 * whose combined name is in a chosen set of metric types. parseProperties walks the propSet and
 * remembers the last name element, so the val element after it is routed through parseValue. Only
 * the perfCounter property reaches parseCounters, which builds the list one PerfCounterInfo
 * element at a time through parseCounter. The filtered list is stored for getCounters, which
 * returns null before parseProperties runs and also when no counter was found.
 */
package com.vmware.beacon.vim.parser.perf;

import com.vmware.beacon.model.perf.PerfMetricType;
import com.vmware.beacon.vim.parser.PropertyParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PerfCounterParser extends PropertyParser {

	public static class PerfCounter {

		public String _Category;
		public String _Key;
		public String _Type;
		public String _Unit;

		@Override
		public String toString() {
			return _Key + ":" + _Type + ":" + _Unit;
		}

		/**
		 * Joins group, unit and name in that order with no separator, so the result can be
		 * lowercased and compared against PerfMetricType names; for example, group cpu, unit
		 * percent and name usage give cpupercentusage.
		 */
		public String getFullName() {
			return _Type + _Unit + _Category;
		}

	}

	private List<PerfCounter> _Counters;

	private String _PROP_PERF_COUNTERS = "perfCounter";
	private String _TAG_COUNTER = "PerfCounterInfo";
	private String _TAG_KEY = "key";

	private String _TAG_NAME_INFO = "nameInfo";
	private String _TAG_GROUP_INFO = "groupInfo";
	private String _TAG_UNIT_INFO = "unitInfo";

	private Set<String> _Metrics = new HashSet<String>();

	/**
	 * The lowercased enum names form the filter, so an empty list lets no counter through.
	 */
	public PerfCounterParser(List<PerfMetricType> metrics) {
		for (PerfMetricType pm : metrics) {
			_Metrics.add(pm.name().toLowerCase());
		}
	}

	@Override
	public void parseProperties(XmlPullParser xpp, PropObject po) throws XmlPullParserException, IOException {
		String propName = null;
		Object value = null;

		int eventType;
		while (true) {
			eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("propSet")) {
				break;
			}

			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if (name.equalsIgnoreCase("name")) {
					// The name has to be read before its val, because parseValue picks its branch
					// from propName.
					propName = xpp.nextText();
				} else if (name.equalsIgnoreCase("val")) {
					value = parseValue(xpp, propName);
				}
			}
		}

		// A later val overwrites an earlier one, and a property other than perfCounter leaves null
		// here.
		_Counters = (List<PerfCounter>) value;
	}

	protected Object parseValue(XmlPullParser xpp, String propName) throws XmlPullParserException, IOException {
		Object value = null;

		if (propName.equalsIgnoreCase(_PROP_PERF_COUNTERS)) {
			value = parseCounters(xpp);
		}

		return value;
	}

	public Object parseCounters(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType;
		List<PerfCounter> counters = null;

		while (true) {
			eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG && xpp.getName().equals("val")) {
				break;
			}

			// counter
			if (eventType == XmlPullParser.START_TAG && xpp.getName().equals(_TAG_COUNTER)) {
				// The list is created lazily, so a val with no PerfCounterInfo element gives null
				// rather than an empty list.
				if (counters == null) {
					counters = new ArrayList<PerfCounter>();
				}
				parseCounter(xpp, counters);
			}
		}

		return counters;
	}

	public void parseCounter(XmlPullParser xpp, List<PerfCounter> data) throws XmlPullParserException, IOException {
		int eventType;
		boolean hasKey = false;
		PerfCounter counter = new PerfCounter();

		while (true) {
			eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_COUNTER)) {
				break;
			}

			// counter
			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if (name.equalsIgnoreCase(_TAG_KEY)) {
					counter._Key = xpp.nextText();
					hasKey = true;
				} else if (name.equalsIgnoreCase(_TAG_NAME_INFO)) {
					// Only the key child of each info element is kept.
					counter._Category = getChildValue(xpp, name, _TAG_KEY);
				} else if (name.equalsIgnoreCase(_TAG_GROUP_INFO)) {
					counter._Type = getChildValue(xpp, name, _TAG_KEY);
				} else if (name.equalsIgnoreCase(_TAG_UNIT_INFO)) {
					counter._Unit = getChildValue(xpp, name, _TAG_KEY);
				}
			}
		}

		// Counters without a key element are dropped, as are counters whose full name is not in
		// the filter.
		if (hasKey) {
			String metric = counter.getFullName();
			if (_Metrics == null || _Metrics.contains(metric.toLowerCase())) {
				data.add(counter);
			}
		}
	}

	public List<PerfCounter> getCounters() {
		return _Counters;
	}

}
