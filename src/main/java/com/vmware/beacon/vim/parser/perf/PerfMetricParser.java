/*
 * Reads the available-metrics response for an entity and turns each returnval into a PerfMetric,
 * copying group, unit and name from the matching counter that PerfCounterParser produced. The
 * constructor indexes those counters by key. parseContent looks up each parsed metric's counter id
 * in that index and keeps only metrics whose counter is known, so the list from getMetrics is
 * already limited to the filtered counters. These entries are the input that PerfDataParser's
 * constructor takes.
 */
package com.vmware.beacon.vim.parser.perf;

import com.vmware.beacon.vim.parser.SoapParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PerfMetricParser extends SoapParser {

	public static class PerfMetric extends PerfCounterParser.PerfCounter {

		public String _Instance;

		@Override
		public String toString() {
			return super.toString() + ":instance=" + _Instance;
		}
	}

	private static final String _DEF_TAG_CONTENT = "QueryAvailablePerfMetricResponse";

	private static final String _TAG_METRIC = "returnval";
	private static final String _TAG_COUNTER = "counterId";
	private static final String _TAG_INSTANCE = "instance";

	private List<PerfMetric> _Metrics;
	private Map<String, PerfCounterParser.PerfCounter> _Counters;

	public PerfMetricParser(List<PerfCounterParser.PerfCounter> counters) {
		super(_DEF_TAG_CONTENT);

		_Metrics = new ArrayList<PerfMetric>();
		_Counters = new HashMap<String, PerfCounterParser.PerfCounter>();
		for (PerfCounterParser.PerfCounter counter : counters) {
			// A duplicate key keeps the last counter.
			_Counters.put(counter._Key, counter);
		}
	}

	@Override
	public void parseContent(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType;

		String tagContent = getTagContent();

		PerfMetric metric = null;
		while (true) {
			eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(tagContent)) {
				break;
			}

			if (eventType == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase(_TAG_METRIC)) {
				// A metric is kept only when its counter id matches a counter key, and each
				// instance of the same counter yields its own entry.
				metric = parseMetric(xpp);
				PerfCounterParser.PerfCounter counter = _Counters.get(metric._Key);
				if (counter != null) {
					metric._Category = counter._Category;
					metric._Type = counter._Type;
					metric._Unit = counter._Unit;

					_Metrics.add(metric);
				}
			}
		}
	}

	public PerfMetric parseMetric(XmlPullParser xpp) throws XmlPullParserException, IOException {
		int eventType;
		PerfMetric metric = new PerfMetric();

		while (true) {
			eventType = xpp.next();
			if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(_TAG_METRIC)) {
				break;
			}

			if (eventType == XmlPullParser.START_TAG) {
				String name = xpp.getName();
				if (name.equalsIgnoreCase(_TAG_COUNTER)) {
					metric._Key = xpp.nextText();
				} else if (name.equalsIgnoreCase(_TAG_INSTANCE)) {
					metric._Instance = xpp.nextText();
				}
			}
		}

		return metric;
	}

	public List<PerfMetric> getMetrics() {
		return _Metrics;
	}

}
